/*
 * Feeds an expandable list whose groups are the SignContainer entries of a SignContainers
 * collection and whose children are their SignContainerItem signs, each row showing a name, a
 * count and two toggle icons. The bulk methods change the selected or visible flag in memory on
 * every sign and then refresh the list. Tapping a row's icon instead goes through a private toggle
 * that writes the new flag to the signs table, updates the item, refreshes and then notifies the
 * optional StateChangeListener. Containers of type Alone are left out of every visibility check
 * and change, and their rows hide the visibility icon.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignsAdapter
	extends BaseExpandableListAdapter
{
	/**
	 * Told only after a single row's icon toggle has been saved and the list refreshed; the bulk
	 * methods never call it.
	 */
	public interface StateChangeListener
	{
		public void onVisibleChange();
		public void onCheckedChange();
	}

	private Context context;
	private LayoutInflater inflater;
	private SignContainers items;
	/**
	 * Count labels read once at construction: one is shown as is when a count is exactly 1, and
	 * many goes through String.format with the count for every other value, zero included.
	 */
	private String one;
	private String many;

	/**
	 * May stay null; the toggles then skip the notification.
	 */
	private StateChangeListener listener;

	/**
	 * Views of a header row, kept as the row's tag; id is the container type id the row was built
	 * for, so a recycled view can be checked.
	 */
	private class CatHolder
	{
		public long id;
		public TextView text;
		public ImageView imgExpand;
	}

	/**
	 * Views of a sign row; id is the sign id the row was built for, compared when a view is
	 * recycled.
	 */
	private class ItemHolder
	{
		public long id;
		public TextView text;
		public TextView count;
		public ImageView visible;
		public ImageView selected;
	}

	public SignsAdapter(Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		items = new SignContainers();
		one = context.getString(R.string.label_signs_count_one);
		many = context.getString(R.string.label_signs_count_many);
	}

	/**
	 * Returns the live collection, so callers fill or change it directly; the list shows such
	 * changes only after notifyDataSetChanged.
	 */
	public SignContainers getContainers()
	{
		return items;
	}

	public boolean areAllSelected()
	{
		for (SignContainer cat : items) {
			for (SignContainerItem sign : cat.getSigns()) {
				if (sign.isSelected() == false) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean areNoneSelected()
	{
		for (SignContainer cat : items) {
			for (SignContainerItem sign : cat.getSigns()) {
				if (sign.isSelected() == true) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only signs outside Alone containers are checked, so a collection with nothing but Alone
	 * containers reports true here and in areNoneVisible.
	 */
	public boolean areAllVisible()
	{
		for (SignContainer cat : items) {
			if (cat.getType() != SignContainer.ContainerType.Alone) {
				for (SignContainerItem sign : cat.getSigns()) {
					if (sign.isVisible() == false) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean areNoneVisible()
	{
		for (SignContainer cat : items) {
			if (cat.getType() != SignContainer.ContainerType.Alone) {
				for (SignContainerItem sign : cat.getSigns()) {
					if (sign.isVisible() == true) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Bulk changes touch only the in-memory flags; they do not write to the database or call the
	 * listener.
	 */
	public void selectAll()
	{
		for (SignContainer cat : items) {
			for (SignContainerItem sign : cat.getSigns()) {
				sign.setSelected(true);
			}
		}
		super.notifyDataSetChanged();
	}

	public void unSelectAll()
	{
		for (SignContainer cat : items) {
			for (SignContainerItem sign : cat.getSigns()) {
				sign.setSelected(false);
			}
		}
		super.notifyDataSetChanged();
	}

	public void invertSelection()
	{
		for (SignContainer cat : items) {
			for (SignContainerItem sign : cat.getSigns()) {
				sign.setSelected(!sign.isSelected());
			}
		}
		super.notifyDataSetChanged();
	}

	public void showAll()
	{
		for (SignContainer cat : items) {
			if (cat.getType() != SignContainer.ContainerType.Alone) {
				for (SignContainerItem sign : cat.getSigns()) {
					sign.setVisible(true);
				}
			}
		}
		super.notifyDataSetChanged();
	}

	public void hideAll()
	{
		for (SignContainer cat : items) {
			if (cat.getType() != SignContainer.ContainerType.Alone) {
				for (SignContainerItem sign : cat.getSigns()) {
					sign.setVisible(false);
				}
			}
		}
		super.notifyDataSetChanged();
	}

	public void invertVisibility()
	{
		for (SignContainer cat : items) {
			if (cat.getType() != SignContainer.ContainerType.Alone) {
				for (SignContainerItem sign : cat.getSigns()) {
					sign.setVisible(!sign.isVisible());
				}
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount()
	{
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return items.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return items.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return items.get(groupPosition).getType().getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return items.get(groupPosition).get(childPosition).getId();
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Get item
		final SignContainer cat = items.get(groupPosition);

		// Check if view already exists
		CatHolder holderCat = null;
		// A recycled view is kept only when its holder was built for this same container type;
		// otherwise a fresh header is inflated, so the holder never points at another group's
		// views.
		if (convertView != null) {
			holderCat = (CatHolder)convertView.getTag();
			if (holderCat == null || holderCat.id != cat.getType().getId()) {
				convertView = null;
			}
		}

		// Create new view
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_header_poi, null);
			holderCat = new CatHolder();
			holderCat.id = cat.getType().getId();
			holderCat.imgExpand = (ImageView)convertView.findViewById(R.id.imgExpand);
			holderCat.text = (TextView)convertView.findViewById(R.id.txtName);
			convertView.setTag(holderCat);
		}

		// Set value
		holderCat.text.setText(context.getText(cat.getType().getTextId()));
		// The arrow follows the expanded state passed in on each call, reused views included.
		holderCat.imgExpand.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Get item
		final SignContainerItem item = items.get(groupPosition).get(childPosition);

		// Check if view already exists
		ItemHolder holderItem = null;
		// Same reuse rule as the header rows, keyed on the sign id.
		if (convertView != null) {
			holderItem = (ItemHolder)convertView.getTag();
			if (holderItem == null || holderItem.id != item.getId()) {
				convertView = null;
			}
		}

		// Create new view
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_sign_inner, null);
			holderItem = new ItemHolder();
			holderItem.id = item.getId();
			holderItem.text = (TextView)convertView.findViewById(R.id.txtName);
			holderItem.count = (TextView)convertView.findViewById(R.id.txtCount);
			holderItem.visible = (ImageView)convertView.findViewById(R.id.imgView);
			holderItem.selected = (ImageView)convertView.findViewById(R.id.imgChecked);
			convertView.setTag(holderItem);
		}

		// Set values
		holderItem.text.setText(item.getName());
		// Example: a count of 1 shows the one label, while 0 or 5 go through String.format(many,
		// count).
		int count = item.getCount();
		if (count == 1) {
			holderItem.count.setText(one);
		} else {
			holderItem.count.setText(String.format(many, count));
		}
		holderItem.visible.setImageResource(item.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
		holderItem.selected.setImageResource(item.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		// Alone rows hide the visibility icon and get no handler for it; other rows get a new
		// handler bound to this call's item on every bind.
		if (item.getType() == SignContainer.ContainerType.Alone) {
			holderItem.visible.setVisibility(View.GONE);
		} else {
			holderItem.visible.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {toogleVisibility(item);}
			});
		}
		holderItem.selected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {toogleSelected(item);}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Builds an update on the signs table whose where clause matches adv_id for Adventure signs,
	 * track_id for Track signs, and both ids being 0 for any other type, runs it on a writable
	 * connection closed right after, then updates the item, refreshes and calls onVisibleChange.
	 * Example: a visible Track sign with id 7 gives set visible = 0 where track_id = 7.
	 */
	private void toogleVisibility(SignContainerItem sign)
	{
		// Prepare statement
		int newValue = sign.isVisible() ? 0 : 1;
		String sql = "update signs set visible = " + newValue + " where ";
		if (sign.getType() == SignContainer.ContainerType.Adventure) {
			sql += "adv_id = " + sign.getId();
		} else if (sign.getType() == SignContainer.ContainerType.Track) {
			sql += "track_id = " + sign.getId();
		} else {
			sql += "adv_id = 0 and track_id = 0";
		}

		// Execute statement
		SqlDatabase db = Database.openSecondWriteble();
		db.execSQL(sql);
		db.close();

		// Update UI
		sign.setVisible(newValue == 0 ? false : true);
		notifyDataSetChanged();

		// Send event
		if (listener == null) return;
		listener.onVisibleChange();
	}

	/**
	 * Same steps as toogleVisibility for the selected column, ending with onCheckedChange; Alone
	 * signs fall into the last branch and match on adv_id = 0 and track_id = 0.
	 */
	private void toogleSelected(SignContainerItem sign)
	{
		// Prepare statement
		int newValue = sign.isSelected() ? 0 : 1;
		String sql = "update signs set selected = " + newValue + " where ";
		if (sign.getType() == SignContainer.ContainerType.Adventure) {
			sql += "adv_id = " + sign.getId();
		} else if (sign.getType() == SignContainer.ContainerType.Track) {
			sql += "track_id = " + sign.getId();
		} else {
			sql += "adv_id = 0 and track_id = 0";
		}

		// Execute statement
		SqlDatabase db = Database.openSecondWriteble();
		db.execSQL(sql);
		db.close();

		// Update UI
		sign.setSelected(newValue == 0 ? false : true);
		notifyDataSetChanged();

		// Send event
		if (listener == null) return;
		listener.onCheckedChange();
	}

	public void setOnStateChangeListener(StateChangeListener listener)
	{
		this.listener = listener;
	}
}
