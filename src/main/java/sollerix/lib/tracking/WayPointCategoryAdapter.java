/*
 * Feeds an ExpandableListView with waypoint categories as groups and their icons as children,
 * taken from the enabled categories loaded once in the constructor. The icon id given at
 * construction marks one child: getChildView inflates the highlighted layout for it, and
 * selectList expands its group and selects it. Group and child rows are recycled through holder
 * objects kept in the view tag, and a recycled view is reused only when the id in its holder
 * matches the row being drawn. selectList addresses rows by group and child position, so it relies
 * on the list view showing this adapter.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

public class WayPointCategoryAdapter extends BaseExpandableListAdapter {


	private final LayoutInflater inflater;
	private final WayPointCategories categories;
	/**
	 * Id of the icon to highlight; it is compared with WayPointIcon.getId(), not with the drawable
	 * resource from getIcoId().
	 */
	private final int icoId;
	
    /**
     * initialize adapter
     *
     * @param ctx application context
     * @param icoId id of currently selected element
     */
	public WayPointCategoryAdapter(Context ctx, int icoId) {
		super();

		inflater = LayoutInflater.from(ctx);
		this.icoId= icoId;
		// The category list is taken once here, and nothing in this adapter reloads it.
		categories= WayPointCategories.enabled(ctx, true);
	}
	
	/**
	 * Searches every group for the highlighted id; break leaves only the inner loop, so if the id
	 * occurs in several categories each of those groups is expanded and the last match ends up
	 * selected.
	 */
	public void selectList(ExpandableListView listView) {
		for (int n=0; n<categories.size(); n++) {
			WayPointCategory category= categories.get(n);
			for (int i=0; i<category.getWayPointIcons().size(); i++) {
				WayPointIcon wayPointIcon= category.getWayPointIcons().get(i);
				if (wayPointIcon.getId()==icoId) {
					listView.expandGroup(n);
					listView.setSelectedChild(n, i, true);
					break;
				}
			}
		}	
	}
	

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public int getChildrenCount(int group) {
		return categories.get(group).getWayPointIcons().size();
	}

	@Override
	public Object getGroup(int group) {
		return categories.get(group);
	}

	@Override
	public Object getChild(int group, int item) {
		return categories.get(group).getWayPointIcons().get(item);
	}

	@Override
	public long getGroupId(int group) {
		// Group ids are plain positions, which is consistent with hasStableIds returning false.
		return group;
	}

	@Override
	public long getChildId(int group, int item) {
		// Child ids are the icon ids rather than positions.
		return categories.get(group).getWayPointIcons().get(item).getId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View convertView,
			ViewGroup parent) {
		CatHolder holder= null;
		WayPointCategory category= categories.get(group);
		View v;
		
		if (convertView!=null) {
			holder=(CatHolder)(convertView.getTag());
			// holder.id stores the group position, so a recycled header is reused only for the
			// same group; otherwise a fresh view is inflated.
			if (holder==null || holder.id!=group) {
				convertView=null;
			}
		}
		
		if (convertView==null) {
			v= inflater.inflate(R.layout.list_item_header_waypoint, null);
			
			holder= new CatHolder();
			holder.id= group;
			holder.imgExpand= (ImageView)v.findViewById(R.id.imgExpand);
			holder.imgColor= (ImageView)v.findViewById(R.id.imgColor);
			holder.text= (TextView)v.findViewById(R.id.txtName);

			v.setTag(holder);
		}
		else
			v= convertView;
		
		holder.text.setText(category.getName());			
		holder.imgExpand.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);	
		// The colour swatch in the header layout is always hidden for categories.
		holder.imgColor.setVisibility(View.GONE);

		return v;
	}

	@Override
	public View getChildView(int group, int item, boolean isLastChild,
			View convertView, ViewGroup parent) {
		Holder holder= null;
		WayPointIcon wayPointIcon= categories.get(group).getWayPointIcons().get(item);
		View v;
		
		if (convertView!=null) { 
			holder= (Holder)convertView.getTag();
			if (holder.id!=wayPointIcon.getId()) {
				convertView= null;
				holder= null;
			}			
		}
		if (convertView==null) {
			
			// The highlighted layout is chosen only when a view is inflated, so it is fixed for
			// the life of that view.
			v= inflater.inflate(icoId==wayPointIcon.getId() ? R.layout.list_item_point_ico_selected : 
				R.layout.list_item_point_ico, null);
			
			holder= new Holder();
			holder.imgType= (ImageView)v.findViewById(R.id.imgType);
			holder.txtName= (TextView)v.findViewById(R.id.txtName);
			v.setTag(holder);
		}
		else
			v= convertView;			
		
		// An icoId of 0 means no drawable resource, so the row is rendered from the list SVG at
		// the Big size; getSvgListPath falls back to the main SVG path when no list path exists.
		if (wayPointIcon.getIcoId()==0)
		{
			holder.imgType.setImageDrawable(new BitmapDrawable(SvgBitmap.createAdventureAndroidBitmap(wayPointIcon.getSvgListPath(), SvgBitmap.ViewType.Big)));
		}
		else		
			holder.imgType.setImageResource(wayPointIcon.getIcoId());
		holder.txtName.setText(wayPointIcon.getText());			
		
		return v;
		}
	

	@Override
	public boolean isChildSelectable(int group, int item) {
		return true;
	}
	
	private static class Holder {
		public long id;
		public ImageView imgType;
		public TextView  txtName;
	}

	private static class CatHolder {
		long id;
		ImageView imgExpand;
		ImageView imgColor;
		TextView text;
	}
}
