/*
 * Makes menu item icons show in overflow lists in two ways: by drawing the icon into the title
 * text, or by turning on the menu's optional-icons flag through reflection.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Method;

public class MenuTools {

    /**
     * Puts the item's icon in front of its title, so the icon also shows in the overflow list.
     */
    public static void AddIconToItem(Context context, int index, Menu menu) {
        MenuItem item = menu.getItem(index);
        Drawable icon = item.getIcon();
        if (icon == null || item.getTitle() == null) {
            return;
        }
        // Converts 24 dp to pixels; for example, density 3 gives 72 px.
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        icon = icon.mutate();
        icon.setBounds(0, 0, size, size);
        SpannableStringBuilder title = new SpannableStringBuilder("  " + item.getTitle());
        // The two leading spaces give the image span a character to replace (index 0) and leave a
        // gap before the title.
        title.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(title);
    }

    /**
     * Makes the menu show the icons of items listed in the overflow popup.
     */
    public static void ForceShowIconToItem(Menu menu) {
        try {
            // getDeclaredMethod only searches the menu's own class, so a menu class without the
            // method ends in the catch and nothing changes.
            Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(menu, true);
        } catch (Exception e) {
            // a menu without optional icons keeps its look
        }
    }
}
