/*
 * Shows the tags in the shared configuration's selected-tag set as a collapsible list with a count
 * header, and lets the user remove one by tapping it. init inflates the layout and wires its
 * listeners: row taps go to remove, and both the top panel and the arrow image go to
 * toogleVisibility. It then fills the list through refreshApps. A tap opens a yes/no dialog, and
 * only "yes" reaches removeInner, which edits the shared set, rebuilds the list and tells the
 * host. The host is told only if the Context passed at construction implements
 * OnSelectedTagChange.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.utils.DialogHelper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectedAppsControl extends LinearLayout {

	private TextView txt;
	private ListView list;
	private Context context;
	private ImageView btn;
	/**
	 * Set only in init from the constructing Context, so it stays null when that Context does not
	 * implement the interface.
	 */
	private OnSelectedTagChange listener;

	public interface OnSelectedTagChange {
		/**
		 * Called after the tag is already gone from the shared set and the list has been rebuilt.
		 */
		public void onRemoveTag(AdventureTag tag);
	}

	public SelectedAppsControl(Context context) {
		super(context);
		init(context);
	}

	public SelectedAppsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SelectedAppsControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(21)
	public SelectedAppsControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Every constructor funnels here, so the views, listeners and first list exist as soon as the
	 * control is built.
	 */
	private void init(Context context) {
		this.context = context;
		if (context instanceof OnSelectedTagChange) {
			listener = (OnSelectedTagChange) context;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.control_selected_apps, this);

		txt = (TextView) view.findViewById(R.id.txtSelectedApps);
		list = (ListView) view.findViewById(R.id.listSelectedApps);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter set by the latest refreshApps, so it matches
				// the rows the user sees.
				remove(position);
			}
		});

		view.findViewById(R.id.panelTop).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				toogleVisibility();
			}
		});

		btn = (ImageView) view.findViewById(R.id.imgVisibility);
		btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				toogleVisibility();
			}
		});

		refreshApps();
	}

	private void remove(int position) {
		Adapter adapter = (Adapter) list.getAdapter();
		if (adapter == null) {
			return;
		}

		final AdventureTag tag = (AdventureTag) adapter.getItem(position);
		if (tag == null) {
			return;
		}

		// The static application tag cannot be removed while it is the only entry. With two or
		// more tags it can be removed, and so can any other lone tag.
		if (adapter.getCount() == 1) {
			if (tag.getTag().equalsIgnoreCase(Shared.getConfig().applicationStaticTag())) {
				return;
			}
		}

		// Nothing is removed here. The captured tag reaches removeInner only through the positive
		// button, and "no" just closes the dialog.
		View v = DialogHelper.setDialogTitle(LayoutInflater.from(context), R.drawable.ic_launcher, context.getString(R.string.app_name));
		String msg = "\n" + context.getString(R.string.msg_delesect_tag, tag.getName()) + "\n";
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeInner(tag);
			}
		}).setNegativeButton(R.string.label_no, null).setCustomTitle(v).show();

	}

	private void removeInner(AdventureTag tag) {
		// Edits the shared configuration directly, so other readers of selectedTags see the
		// change. refreshApps then rereads it so the header count and the rows agree.
		Shared.getConfig().selectedTags().remove(tag);
		refreshApps();
		if (listener != null) {
			listener.onRemoveTag(tag);
		}
	}

	/**
	 * Collapsing sets the list to GONE and shows the expand image. Any state other than VISIBLE,
	 * INVISIBLE included, counts as collapsed and is expanded.
	 */
	private void toogleVisibility() {
		if (list == null) {
			return;
		}

		if (list.getVisibility() == View.VISIBLE) {
			list.setVisibility(View.GONE);
			btn.setImageResource(R.drawable.ic_btn_expand_black);
		} else {
			list.setVisibility(View.VISIBLE);
			btn.setImageResource(R.drawable.ic_btn_collapse_black);
		}
	}

	/**
	 * Public so a host can resync after changing the selected tags elsewhere. A new Adapter is set
	 * on each call rather than notifying the old one.
	 */
	public void refreshApps() {
		AdventureTag[] tags = Shared.getConfig().selectedTags().tags(true);
		ArrayList<AdventureTag> list = new ArrayList<AdventureTag>();
		for (AdventureTag tag : tags) {
			list.add(tag);
		}

		if (txt != null) {
			// Exactly one tag uses the singular string. Zero or several tags use the plural string
			// formatted with the count, e.g. 0 or 3.
			if (list.size() == 1) {
				txt.setText(R.string.label_selected_apps_one);
			} else {
				txt.setText(context.getString(R.string.label_selected_apps_many, list.size()));
			}
		}

		// The local list shadows the ListView field, hence this.list.
		if (this.list != null) {
			this.list.setAdapter(new Adapter(context, list));
		}
	}

	/**
	 * Works on the ArrayList built in refreshApps, so later edits to the shared set show only
	 * after refreshApps runs again.
	 */
	private static class Adapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final ArrayList<AdventureTag> tags;

		Adapter(Context context, ArrayList<AdventureTag> tags) {
			inflater = LayoutInflater.from(context);
			this.tags = tags;
		}

		public int getCount() {
			return this.tags.size();
		}

		public Object getItem(int position) {
			return this.tags.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AdventureTag tag = this.tags.get(position);

			// A recycled view is kept only if its Holder was made for this same position. For
			// example, a row inflated for position 0 and offered for position 5 is dropped and a
			// new row is inflated.
			Holder holder = null;
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
				if (holder != null) {
					if (holder.id != position) {
						convertView = null;
					}
				}
			}

			if (holder == null || convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.list_selected_app, null);
				holder.id = position;
				holder.txt = (TextView) convertView.findViewById(R.id.txt);

				convertView.setTag(holder);
			}

			holder.txt.setText(tag.getName());

			return convertView;
		}

		private static class Holder {
			int id;
			TextView txt;
		}
	}

	/**
	 * Unlike toogleVisibility, these two use the list without a null check. hide changes only the
	 * list and leaves the arrow image as it was.
	 */
	public boolean isVisible() {
		return list.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		list.setVisibility(View.GONE);
	}
}
