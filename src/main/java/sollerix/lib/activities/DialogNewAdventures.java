/*
 * Shows a list of adventures held in an AdventureTags object under a header message, and opens an
 * adventure's URL in an outside viewer when its row is tapped. setParams must be called before the
 * dialog is created, because onCreateDialog reads the tags for both the header and the list. The
 * inner Adapter sorts that same tags object in place, so the row positions it draws match the
 * indexes openTag reads back. Screen orientation is held while the dialog is up and released in
 * onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.AppsDownloader;
import sollerix.lib.utils.DialogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Diálogo de comprobación de nuevas aventuras
 */
public class DialogNewAdventures extends DialogFragment
{
	/**
	 * Shared with Adapter, which sorts it when built; openTag indexes it after that sort.
	 */
	private AdventureTags tags;
	private Activity activity;

	public void setParams(AdventureTags tags)
	{
		this.tags = tags;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Kept in a field because onDismiss and openTag use it after creation.
		activity = super.getActivity();
		// Paired with orientationReset in onDismiss, so the orientation held here is released when
		// the dialog goes away.
		Shared.orientationPreserve(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.dialog_new_adventures, null);

		TextView lbName = view.findViewById(R.id.lbNname);
		lbName.setText(AppsDownloader.getMessageHeader(activity, tags));
		Adapter adapter = new Adapter(activity, tags);
		ListView list = view.findViewById(R.id.list);

		// Three stops with the same first and last value, drawn right to left across each 1-pixel
		// divider.
		int[] colors = {0xE4465F29, 0xE425311B, 0xE4465F29, }; //$NON-NLS-1$
		GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		list.setDivider(divider);
		list.setDividerHeight(1);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openTag(position);
			}
		});


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton(R.string.label_close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				DialogNewAdventures.this.dismiss();
			}
		});
		// The dialog is neither cancelable nor closed by outside touches, so the Close button is
		// the only way to dismiss it.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name)));

		AlertDialog alertDialog = alertDialogBuilder.create();
		setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		Shared.orientationReset(activity);
		super.onDismiss(dialog);
	}

	private void openTag(int position)
	{
		AdventureTag tag = tags.get(position);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK makes the viewer start in a task of its own rather than on this app's back
		// stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(tag.getUrl()));

		// Whatever activity handles ACTION_VIEW for the URL receives it, and the dialog stays
		// open.
		activity.startActivity(intent);
	}

	private static class Adapter extends BaseAdapter
	{

		private final LayoutInflater inflater;
		private final AdventureTags tags;

		Adapter(Context context, AdventureTags tags)
		{
			this.inflater = LayoutInflater.from(context);
			this.tags = tags;
			// Sorting here reorders the caller's object itself, which is why positions from the
			// list and from openTag agree.
			this.tags.sort();
		}

		public int getCount()
		{
			return tags.size();
		}

		public Object getItem(int position)
		{
			return tags.get(position);
		}

		public long getItemId(int position)
		{
			AdventureTag poi = tags.get(position);
			return poi.getId();
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			AdventureTag poi = tags.get(position);
			Holder holder = null;
			// A recycled row is reused only if its holder was built for the same tag id; otherwise
			// it is dropped and a fresh row is inflated, so holder.id always matches the row's
			// tag.
			if (convertView != null)
			{
				holder = (Holder)convertView.getTag();
				if (holder.id != poi.getId())
					convertView = null;
			}
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_application_tag_short, null); //$NON-NLS-1$
				holder = new Holder();
				holder.id = poi.getId();
				holder.img = convertView.findViewById(R.id.img);
				holder.txt = convertView.findViewById(R.id.txt);
				holder.descr = convertView.findViewById(R.id.descr);
				convertView.setTag(holder);
			}
			// The fields are filled on every call, for reused and new rows alike.
			holder.img.setImageResource(poi.getAppType().getIcon());
			holder.txt.setText(poi.getName());
			holder.descr.setText(poi.getInfo());

			return convertView;
		}

		private static class Holder
		{
			int id;
			ImageView img;
			TextView txt;
			TextView descr;
		}
	}
}
