/*
 * Spinner adapter over every waypoint icon returned by WayPointCategories.all, one row per icon
 * showing its image and label. getView and getDropDownView both delegate to a single builder, and
 * only the drop-down path can use the highlighted layout, for the row at the selected position.
 * Icons without a drawable resource are rendered from their pointer SVG.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class WayPointIconAdapter 
	extends BaseAdapter 
	implements SpinnerAdapter {

	private final LayoutInflater inflater;
	private final WayPointIcons icons;
	/**
	 * Compared with the row position in getView, not with an icon id.
	 */
	private long selected= 0;

    /**
     * initialize adapter
     *
     * @param ctx application context
     * @param colored passed on when loading the icons
     */
	public WayPointIconAdapter(Context ctx, boolean colored) {
		super();

		inflater = LayoutInflater.from(ctx);
		icons= WayPointCategories.all(ctx, colored);
	}
	
	public void setSelected(int selected) {
		this.selected= selected;
	}
	
	/**
	 * Position 0 is remapped to 1 before the lookup, so getSelectedIndex(0) and
	 * getSelectedIndex(1) give the same result.
	 */
	public int getSelectedIndex(int index) {
		if (index==0)
			index= 1;
		return icons.getSelectedIndex(index);
	}

	@Override
	public int getCount() {
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return icons.get(position).getId();
	}
	
	public View getView(int position, View convertView, boolean isDropDownView) {
		Holder holder= null;
		WayPointIcon wayPointIcon= icons.get(position);
		View v;
		
		if (convertView!=null) { 
			holder= (Holder)convertView.getTag();
			if (holder.id!=wayPointIcon.getId()) {
				convertView= null;
				holder= null;
			}			
		}
		if (convertView==null) {
			
			// The highlight is decided only at inflation, and only for drop-down rows whose
			// position equals selected.
			v= inflater.inflate(isDropDownView && selected == position ? R.layout.list_item_point_ico_selected : 
				R.layout.list_item_point_ico, null);
			
			holder= new Holder();
			holder.imgType= (ImageView)v.findViewById(R.id.imgType);
			holder.txtName= (TextView)v.findViewById(R.id.txtName);
			v.setTag(holder);
		}
		else
			v= convertView;			
		
		if (wayPointIcon.getIcoId()==0)
		{
			// Uses the pointer SVG at the default size; getSvgPointerPath returns svgPath when no
			// pointer variant exists.
			holder.imgType.setImageDrawable(new BitmapDrawable(SvgBitmap.createAdventureAndroidBitmap(wayPointIcon.getSvgPointerPath())));
		}
		else		
			holder.imgType.setImageResource(wayPointIcon.getIcoId());
			
		holder.txtName.setText(wayPointIcon.getText());			
		
		return v;
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, true);
	}
	
	private static class Holder {
		public long id;
		public ImageView imgType;
		public TextView  txtName;
	}
	
}
