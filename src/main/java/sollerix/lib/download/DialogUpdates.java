/*
 * Asks the user which pending updates to apply and records the choice on a Version. onCreateDialog
 * builds an Updates list from what the Version needs, shows a single entry as plain text or
 * several entries as a checkable list through UpdateAdapter, and wires Yes and No to ok and
 * cancel. ok copies each entry's checked state back into the Version's update flags before calling
 * the listener. A static instance field keeps at most one such dialog on screen at a time.
 */
package sollerix.lib.download;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DialogUpdates extends DialogFragment{

	/**
	 * May be null, as with the no-argument constructor, so every callback is guarded and the
	 * dialog still closes without one.
	 */
	private ActionListener listener;
	private Version version;

	private Updates updates;

	private boolean force;

    public interface ActionListener {
    	void onOk(Version version);
        void onCancel();
		void onDismiss();
    }

	/**
	 * The dialog built most recently: set at the end of onCreateDialog, cleared in onDismiss, and
	 * used to dismiss an older dialog before a new one is built.
	 */
	private static DialogUpdates instance;

	/**
	 * Used when the system recreates the dialog: it shows the current version's updates without a
	 * listener.
	 */
	public DialogUpdates(){
		this(Version.load(), null, false);
	}

	public DialogUpdates(Version version, ActionListener listener, boolean force){
		this.version = version;
		this.listener = listener;
		this.force = force;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		instance = null;

		if (listener != null){
			listener.onDismiss();
		}

		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A dialog still registered is closed first; any exception from dismissing it is swallowed
		// so the new dialog is still created.
		if (instance != null){
			try{
				instance.dismiss();
			}
			catch (Exception e){
			}
		}

		Activity activity = getActivity();

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_update, null);

		// Kept in a field so that ok validates the same entries the user toggled in the list.
		updates = new Updates(version);

		// A single entry is shown as fixed text with no checkbox, so its flag keeps its default of
		// true and Yes applies it.
		if (updates.size() == 1){
			view.findViewById(R.id.info).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.txtItem)).setText(updates.get(0).text);
			((TextView) view.findViewById(R.id.txtSize)).setText(updates.get(0).size);
			((TextView) view.findViewById(R.id.txtDescription)).setText(R.string.label_updates_found_one);
		}
		else{
			ListView list = view.findViewById(R.id.list);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(new UpdateAdapter(activity, updates));
			TextView txtDesc = view.findViewById(R.id.txtDescription);
			// With several entries, force shows only the second text; otherwise both texts are
			// joined.
			if (force){
				txtDesc.setText(R.string.label_updates_found_many_more);
			}
			else {
				txtDesc.setText(super.getString(R.string.label_updates_found_many) + super.getString(R.string.label_updates_found_many_more));
			}
		}

		String appName;
		if (Shared.getConfig().hasRegions()) {
			appName = Shared.getConfig().selectedTags().applicationShortText(Version.getApplicationTag());
		} else {
			appName = activity.getString(R.string.app_name);
		}

		// The separator is added only for a non-empty name, so a name "X" gives "X: " followed by
		// the updates label.
		if (appName != null && appName.length() > 0){
			appName = appName + ": ";
		}
		appName = appName + activity.getString(R.string.label_updates);

		View customTitleLayout = DialogHelper.setDialogTitle(inflater, appName);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);

		builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ok();
			}
		});

		builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cancel();
			}
		});


		builder.setCustomTitle(customTitleLayout);
		builder.setTitle(null);

		AlertDialog dialog = builder.create();

		// Together with setCanceledOnTouchOutside, this means the dialog closes only through Yes
		// or No, and the back key does not close it.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		instance = this;

		return dialog;
	}

	private void ok() {

		if (listener != null){
			// Runs only with a listener; without one, the Version's update flags are left
			// unchanged.
			updates.validate(version);
			listener.onOk(version);
		}

		super.dismiss();
	}

	private void cancel() {

		if (listener != null){
			listener.onCancel();
		}

		super.dismiss();
	}

	private class UpdateAdapter extends BaseAdapter {

		private final Updates updates;
		private final LayoutInflater inflater;

		private UpdateAdapter(Context context, Updates updates) {
			super();

			this.inflater = LayoutInflater.from(context);
			this.updates = updates;
		}

		@Override
		public int getCount() {
			return updates.size();
		}

		@Override
		public Object getItem(int position) {
			return updates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			final Update item = updates.get(position);

			Holder holder = null;
			View view = convertView;
			if (view != null){
				holder = (Holder)view.getTag();
				// A recycled row is reused only if its holder was built for this same position;
				// otherwise a fresh row is inflated.
				if (holder.id != position){
					view = null;
				}
			}

			if (view == null) {
				view = inflater.inflate(R.layout.list_item_update, null);

				holder = new Holder();
				holder.id = position;
				holder.chk = view.findViewById(R.id.chk);
				holder.txt = view.findViewById(R.id.txt);
				holder.size = view.findViewById(R.id.size);

				view.setTag(holder);
			}

			holder.txt.setText(item.text);
			holder.chk.setChecked(item.update);
			holder.size.setText(item.size);

			final CheckBox chk = holder.chk;

			// A click on the row flips the entry's flag and its checkbox. The entries are the same
			// objects that validate reads later.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.update = !item.update;
					chk.setChecked(item.update);
				}
			});

			return view;
		}
	}

	private class Holder{
		private int id;
		private TextView txt;
		private TextView size;
		private CheckBox chk;
	}

	/**
	 * The constructor adds entries with ids 1 to 4 in that order, each only if the Version needs
	 * it; validate relies on these ids.
	 */
	private class Updates extends ArrayList<Update> {
		private Updates(Version version) {

			if (version.needsBook()){
				super.add(new Update(1, R.string.label_updates_found_1, 0));
			}

			// The data entry is left out while AdventureService runs, and the map entry is left
			// out while TileDownloadService runs.
			if (version.needsData() && ! AdventureService.isRunning()){
				super.add(new Update(2, R.string.label_updates_found_2, 0));
			}

			if (version.needsMap() && ! TileDownloadService.isRunning()){
				super.add(new Update(3, R.string.label_updates_found_3, version.getWeb().getMapLength()));
			}

			if (version.needsHelp()){
				super.add(new Update(4, R.string.label_updates_found_4, 0));
			}
		}

		/**
		 * All four flags are cleared first, so a kind with no entry, or an unchecked entry, ends
		 * up false.
		 */
		private void validate(Version version){

			Version.Update update = version.getUpdate();
			update.setBook(false);
			update.setData(false);
			update.setMap(false);
			update.setHelp(false);

			for (Update item : this) {
				switch (item.id){
					case 1: update.setBook(item.update); break;
					case 2: update.setData(item.update); break;
					case 3: update.setMap(item.update); break;
					case 4: update.setHelp(item.update); break;
				}
			}
		}
	}

	private class Update{
		private int id;
		private int text;
		private String size;
		private boolean update = true;

		/**
		 * A length of 0 gives an empty size text. Otherwise the length is divided by 1024 for MB,
		 * and again for GB above 1024. For example, 2048 gives "2 MB" and 1536000 gives 1500 and
		 * then "1.5 GB", using at most one decimal and the default locale's separator.
		 */
		Update(int id, int text, int length) {
			this.id = id;
			this.text = text;

			if (length == 0){
				this.size = "";
			}
			else{
				float f = length / 1024f;
				String str = " MB";

				if (f > 1024f){
					f = f / 1024f;
					str = " GB";
				}

				NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
				formatter.setMaximumFractionDigits(1);
				formatter.setMinimumFractionDigits(0);

				this.size = formatter.format(f) + str;
			}
		}
	}

}
