/*
 * A collapsible drawer header that hosts a nested ListView of sub-items and shows an expand or
 * collapse arrow. Each menu's expanded state is saved in Preferences under menuID. setSubItems
 * stores the sub-item adapter and click listener, and they are bound again whenever getView builds
 * or reuses the header. Clicking the header flips the list's visibility and saves the new state;
 * non-collapsable menus hide the arrow and get no click handler.
 */
package sollerix.lib.navigation;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ListViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class NavSubMenuItem extends NavDrawerItem {

    /**
     * Layout for the header; getView reuses a view only when the view's id equals this value.
     */
    private int resId = R.layout.list_item_nav_submenu;
    private boolean collapsable = true;
    public boolean isCollapsable() {
        return collapsable;
    }
    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
    }
    private String title	 	= "";

    private TextView	        txtTitle   ;
    private ListView	        listItems  ;
    private ImageView           iconExpand ;
    final   int menuID;

    @Override
    public long getId() {
        // Uses the separator id, like the other non-menu drawer entries.
        return R.id.action_sep;
    }

    public NavSubMenuItem(int titleResId, int menuID) {
        this.menuID = menuID;
        setTitle(titleResId);
    }

    /**
     * Field initialisers run before the constructor body, so the constructor's setTitle(int) can
     * already resolve strings.
     */
    private Context context = AppBase.context();
    @Override
    public View getView(Context context, int position, View view, ViewGroup parent)  {
        this.context = context;
        if(view==null || view.getId()!=resId)	{
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(resId, null);
        }

        iconExpand  = (ImageView)view.findViewById(R.id.icon_expand);

        txtTitle    = (TextView)view.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        listItems = (ListView)view.findViewById(R.id.subItemsList);

        // Binds sub-items that were given before this view existed, or binds them again to the
        // ListView just looked up.
        if(_adapter!=null) {
            setSubItems(_adapter, _listener);
        }

        if(!collapsable) {
            iconExpand.setVisibility(View.GONE);
        } else {
            View headerItem = view.findViewById(R.id.headerItem);
            final NavSubMenuItem item = this;
            headerItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // toggle returns the new expanded state, and that is the value saved.
                    Preferences.instance().setSubmenuExpanded(item.menuID, item.toggle());
                }
            });
        }
        // Each getView toggles once when the menu is not collapsable or is saved as expanded;
        // toggle flips whatever visibility the list currently has.
        if(!collapsable || Preferences.instance().getSubmenuExpanded(menuID))
            toggle();

        return view;
    }
    NavDrawerListAdapter     _adapter ;
    AdapterView.OnItemClickListener _listener;

    public void setSubItems(NavDrawerListAdapter adapter, AdapterView.OnItemClickListener listener) {
        _adapter    = adapter;
        _listener   = listener;

        if(listItems==null)
            return;
        listItems.setOnItemClickListener(listener);
        listItems.setAdapter(adapter);
        // The nested list's height is computed from its items, so this call must come after
        // setAdapter.
        ListViewUtils.setListViewHeightBasedOnItems(listItems);
    }
    public boolean toggle() {
        // Before getView there is no list to flip, so nothing changes and false is returned.
        if(listItems==null)
            return false;
        // Visible means expanded. The list is hidden with a down arrow and false is returned;
        // otherwise it is shown with an up arrow and true is returned.
        if(listItems.getVisibility()==View.VISIBLE)	{
            listItems.setVisibility(View.GONE);
            iconExpand.setImageResource(R.drawable.ic_popup_btn_down);
            return false;
        }	else	{
            listItems.setVisibility(View.VISIBLE);
            iconExpand.setImageResource(R.drawable.ic_popup_btn_up);
            return true;
        }
    }
    public void setTitle(String title) {
        this.title = title==null ? "" : title;
        this.title = this.title.trim();
        if(txtTitle==null)
            return;
        txtTitle.setText(this.title);
    }
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

}
