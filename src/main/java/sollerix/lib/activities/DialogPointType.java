/*
 * Lets the user pick a waypoint icon from categories in an expandable list and passes the chosen
 * WayPointIcon to the listener. WayPointCategoryAdapter supplies the groups and children, starting
 * from the icon id given in setParams. Tapping a child calls ok, which looks the item up in that
 * adapter and dismisses. When fromInstance is set, an extra button calls onEdit instead.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.tracking.WayPointCategoryAdapter;
import sollerix.lib.tracking.WayPointIcon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Cuadro de diálogo para selección del tipo de punto
 */
public class DialogPointType extends DialogFragment
{
	private int icoId;
	private WayPointCategoryAdapter adapter;
	private DialodPointListener listener;
	/**
	 * Controls whether the edit-list button is added.
	 */
	private boolean fromInstance;

	public void setParams(int icoId, boolean fromInstance, DialodPointListener listener)
	{
		this.icoId = icoId;
		this.listener = listener;
		this.fromInstance = fromInstance;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		FragmentActivity activity = super.getActivity();

		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_waypoint_type, null);
		final ExpandableListView list = view.findViewById(R.id.list);

		adapter = new WayPointCategoryAdapter(activity, icoId);
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// Returning false lets the list do its default expand or collapse when a group is
				// tapped.
				return false;
			}
		});
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				ok(groupPosition, childPosition);
				return true;
			}
		});
		// Solo un grupo expandido a la vez
		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			// The group expanded before the current one; it is -1 until the first expansion.
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition)
			{
				// Collapsing the previous group keeps one group open at a time; for example,
				// expanding 2 after 0 collapses 0.
				if (groupPosition != previousGroup)
					list.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});
		list.setAdapter(adapter);
		// Runs after setAdapter, so the list already holds the adapter's groups.
		adapter.selectList(list);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				DialogPointType.this.dismiss();
			}
		});
		if (fromInstance)
			builder.setNeutralButton(R.string.label_edit_waypoints_list, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					edit();
				}
			});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);

		// Keeps the soft keyboard hidden when the dialog window appears.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return alertDialog;
	}

	private void edit()
	{
		if (listener != null)
			listener.onEdit();
		super.dismiss();
	}

	private void ok(int groupPosition, int childPosition)
	{
		// The listener is told before dismiss; with no listener, the tap just closes the dialog.
		if (listener != null)
		{
			WayPointIcon item = (WayPointIcon)adapter.getChild(groupPosition, childPosition);
			listener.onWayPointIcon(item);
		}
		super.dismiss();
	}

	public interface DialodPointListener
	{
		void onEdit();

		void onWayPointIcon(WayPointIcon item);
	}
}
