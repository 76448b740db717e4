/*
 * List of menu rows with lookups by tag. validate attaches a SKU to the first row whose tag
 * matches its product, ignoring case. getTags collects the non-empty tags in list order, and
 * getItem finds a row by exact tag.
 */
package sollerix.topoguide.greece.menu;

import sollerix.lib.store.data.Sku;

import java.util.ArrayList;

public class NavigationMenuItems  extends ArrayList<NavigationMenuItem>
{
    public void validate(Sku sku)
    {
        for(NavigationMenuItem item : this)
        {
            String tag = item.getTag();
            if (tag == null || tag.length() == 0)
                continue;
            if (!tag.equalsIgnoreCase(sku.getProduct()))
                continue;
            
            item.setSku(sku);
            break;
        }
    }

    public String[] getTags()
    {
        ArrayList<String> list = new ArrayList<String>();
        for(NavigationMenuItem item : this)
        {
            String tag = item.getTag();
            if (tag != null)
               if (tag.length() > 0)
                   list.add(tag);
        }

        String[] array = new String[list.size()];
        for(int index = 0; index < array.length; index++)
            array[index] = list.get(index);
        return array;
    }

    /**
     * Exact, case-sensitive match, unlike validate; tag must not be null.
     */
    public NavigationMenuItem getItem(String tag)
    {
        for(NavigationMenuItem item : this)
            if (tag.equals(item.getTag()))
                return item;
        return null;
    }
}
