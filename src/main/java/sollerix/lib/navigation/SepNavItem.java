/*
 * A titled separator row in the navigation drawer. The title is trimmed and stored, then written
 * into the text view each time getView binds it. The resource-id overload resolves text with the
 * application context until getView supplies one.
 */
package sollerix.lib.navigation;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SepNavItem extends NavDrawerItem {

    private final int resId = R.layout.list_item_nav_sep;
    private String title	 	= "";

    private TextView	        txtTitle;

    /**
     * Initialised before the constructor body runs, so the constructor's setTitle(int) can resolve
     * the string.
     */
    private Context context = AppBase.context();

    public SepNavItem(int titleResID) {
        setTitle(titleResID);
    }
    @Override public long getId() {
        return R.id.action_sep;
    }

    @Override
    public View getView(Context context, int position, View view, ViewGroup parent)  {
        this.context = context;
        // A view is reused only when its id equals the layout resource id; otherwise a new one is
        // inflated.
        if(view==null || view.getId()!=resId)	{
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(resId, null);
        }
        txtTitle     = (TextView)view.findViewById(R.id.txtTitle);
        // Applying the stored title again fills the text view that was just looked up.
        setTitle(title);
        return view;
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
