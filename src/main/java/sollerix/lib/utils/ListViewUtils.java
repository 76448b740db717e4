/*
 * Measures every adapter row outside the layout pass, writes the summed height into the list's
 * layout params and asks for a new layout.
 */
package sollerix.lib.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

    /**
     * Sets the list's height to the total height of its items and dividers, so a list nested in
     * another scrolling view shows all its rows.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Once the list has a width, rows wrap to it (AT_MOST). Before the first layout the width
        // is 0, so rows are measured with no width limit.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A fresh view is made for each row, with no recycled view passed, so the cost grows
            // with the number of items.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // Dividers sit only between rows. For example, 3 rows of 40 px with a 2 px divider give
        // 120 + 4 = 124.
        height += listView.getDividerHeight() * Math.max(0, count - 1);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
