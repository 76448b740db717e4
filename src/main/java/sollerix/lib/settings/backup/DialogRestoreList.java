/*
 * Lists backup archives through an adapter given by the caller and reports which row was picked.
 * setParams must be called before the dialog is created, because onCreateDialog attaches that
 * adapter to the list. A tap passes the row position to the listener and closes the dialog. Cancel
 * closes it with no callback, and onDismiss releases the orientation lock taken at creation.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class DialogRestoreList extends DialogFragment {

	private OnRestoreListener listener;
	private RestoreAdapter adapter;
	
	public interface OnRestoreListener {
		/**
		 * The argument is the tapped row's position, an index into the adapter's items, not a
		 * stored id.
		 */
		public void onRestore(int id);
	}
	
	public void setParams(RestoreAdapter adapter, OnRestoreListener listener){
		this.adapter = adapter;
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity act = super.getActivity();
		Shared.orientationPreserve(act);
		LayoutInflater inflater = LayoutInflater.from(act);
		View v = inflater.inflate(R.layout.dialog_list, null);
		
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View item, int position, long id) {
				// The position argument is passed on rather than the id; with RestoreAdapter the
				// two are equal.
				DialogRestoreList.this.restore(position);
			}
		});
		list.setAdapter(this.adapter);
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	DialogRestoreList.this.dismiss();
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setView(v);
		builder.setNegativeButton(R.string.label_cancel, cancelListener);
		builder.setCancelable(false);
		builder.setCustomTitle(DialogHelper.setDialogTitle(
				inflater,
				R.drawable.ic_launcher,
				super.getString(R.string.prefs_herrco_database_restore)
				));

		AlertDialog d = builder.create();
		super.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		return d;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.orientationReset(super.getActivity());
		super.onDismiss(dialog);
	}
	
	private void restore(int id){
		OnRestoreListener l = this.listener;
		if (l != null){
			l.onRestore(id);
		}
		super.dismiss();
	}
}
