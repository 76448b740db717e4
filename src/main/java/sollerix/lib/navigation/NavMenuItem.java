/*
 * A drawer menu row with an optional icon, a trimmed title, and a description line that is hidden
 * when empty. Each setter stores its value and also updates the bound widget once a view has been
 * built, so setters work both before and after getView. The resource-id overloads resolve text
 * through a stored Context: first the application one from AppBase, then the one passed to
 * getView. The colour and layout setters return this for chaining.
 */
package sollerix.lib.navigation;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NavMenuItem extends NavDrawerItem {

    /**
     * The layout that getView inflates; the three-argument constructor replaces it.
     */
    private int resId = R.layout.list_item_nav_menu;
    private int    imgResId 	= 0;
    private String title	 	= "";
    private String description		= "";

    private ImageView	        imgMenu      ;
    private TextView	        txtTitle     ;
    private TextView	        txtDescription;
    private final int           id  		 ;
    private int layoutId     = resId;
    /**
     * Integer.MAX_VALUE marks that no custom colour is set, so the layout's own colour is kept.
     */
    private int textColor    = Integer.MAX_VALUE;
    private int descriptionColor = Integer.MAX_VALUE;
    private Context context;

    public NavMenuItem(int id, int titleResID, int descriptionResID, int imageResId) {
        // Must be assigned before the calls below, because setTitle(int) and setDescription(int)
        // resolve strings through it.
        context = AppBase.context();
        this.id = id;

        // No views exist yet, so these calls only store the values.
        setImgRes(imageResId);
        setTitle(titleResID);
        setDescription(descriptionResID);
    }
    public NavMenuItem(int id, int titleResID, int descriptionResID) {
        this(id, titleResID, descriptionResID, 0);
    }
    /**
     * Takes the title text directly along with a layout resource; the image and description stay
     * empty.
     */
    public NavMenuItem(int id, String title, int resId) {
        this.id = id;
        this.title = title==null ? "" : title;
        this.resId = resId;
    }
    @Override public long getId() {
        return id;
    }
    @Override
    public View getView(Context context, int position, View view, ViewGroup parent)  {

        this.context = context;
        // Widgets are looked up and filled only when a new view is inflated. A reused view with a
        // matching id is returned unchanged, and the setters keep it current.
        if(view==null || view.getId()!=resId)	{
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(resId, null);
            view.setBackgroundResource(R.drawable.listview_selector);

            imgMenu      = (ImageView)view.findViewById(R.id.imgMenu);
            // An image id of 0 means no image, so the layout's own drawable stays.
            if(imgResId!=0)
                imgMenu.setImageResource(imgResId);

            txtTitle     = (TextView)view.findViewById(R.id.txtTitle);
            txtTitle.setText(title);
            txtDescription = (TextView)view.findViewById(R.id.txtDescription);

            if(textColor != Integer.MAX_VALUE)
                txtTitle.setTextColor(textColor);
            if(descriptionColor != Integer.MAX_VALUE)
                txtDescription.setTextColor(descriptionColor);

            // Applies the stored description, hiding the line when it is empty.
            setDesrciption();
        }
        return view;
    }

    public void setImgRes(int resId) {
        this.imgResId = resId;
        if(imgMenu==null)
            return;

        imgMenu.setImageResource(resId);
    }
    public void setTitle(String title) {
        this.title = title==null ? "" : title;
        // Null becomes empty and surrounding whitespace is trimmed, so "  Home " is shown as
        // "Home".
        this.title = this.title.trim();
        if(txtTitle==null)
            return;
        txtTitle.setText(this.title);
    }
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    public void setDescription(String descr) {
        this.description = descr==null ? "" : descr;
        this.description = this.description.trim();
        setDesrciption();
    }
    public void setDescription(int resId) {
        // A resource id of 0 clears the stored description without touching the view. A non-zero
        // id goes through the String setter, which also updates visibility.
        if(resId==0)
            description = "";
        else
            setDescription(context.getString(resId));
    }
    private void setDesrciption() {
        if(txtDescription == null)
            return;
        // An empty description collapses the line with GONE so that it takes no space.
        if(description.length()==0)
            txtDescription.setVisibility(View.GONE);
        else {
            txtDescription.setText(description);
            txtDescription.setVisibility(View.VISIBLE);
        }
    }

    public int getLayoutId() {
        return layoutId;
    }
    public NavMenuItem setLayoutId(int layoutId) {
        // Only stored and returned; getView inflates resId, not this value.
        this.layoutId = layoutId;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }
    public NavMenuItem setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }
    public int getDescriptionColor() {
        return descriptionColor;
    }
    public NavMenuItem setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
        return this;
    }
}
