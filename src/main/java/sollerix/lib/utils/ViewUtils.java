package sollerix.lib.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

	/**
	 * modifies listView height based on content
	 * @param listView listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		setListViewHeightBasedOnChildren(listView, -1);
	}
	
	/**
	 * modifies listView height based on content
	 * @param listView listView
	 * @param maxCount max count of listView's items
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, int maxCount) {
	    ListAdapter mAdapter = listView.getAdapter();
	    if (mAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    // AT_MOST caps each row at the list's current width. A list that has not been laid out yet
	    // has width 0, which squeezes the rows.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    
	    // A maxCount of zero or less means there is no limit and every item is measured.
	    int count = maxCount > 0 ? Math.min(mAdapter.getCount(), maxCount) : mAdapter.getCount(); 
	    for (int i = 0; i < count; i++) {
	        // Each row is inflated fresh with no recycled view, so the cost grows with count.
	        View mView = mAdapter.getView(i, null, listView);

	        mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

	        totalHeight += mView.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers only go between rows. With count 0 no divider height is added.
	    params.height = totalHeight + (listView.getDividerHeight() * Math.max(count - 1, 0)) + 
	    		listView.getPaddingTop() + listView.getPaddingBottom();
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
}
