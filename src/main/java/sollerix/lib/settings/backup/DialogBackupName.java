/*
 * Asks for a backup file name and hands the resulting .zip file in the backup folder to the
 * listener. onCreateDialog builds the dialog and puts a time-stamped name in the hint. onStart
 * replaces the OK button's click handling so that ok() can read the input, hide the keyboard and
 * build the file before the dialog closes. The activity captured at creation is used again by ok()
 * and by onDismiss, which releases the orientation lock taken in onCreateDialog.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DialogBackupName extends DialogFragment {
	
	private static final String FILE_FORMAT = "yyyy_MM_dd_HH_mm";
	private static final String extension = ".zip";
	
	private OnBackupListener listener;
	
	private Activity act;
	private EditText txtName;
	
	public interface OnBackupListener {
		public void onBackup(File file);
	}
	
	public void setParams(OnBackupListener listener){
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.act = super.getActivity();
		Shared.orientationPreserve(this.act);
		LayoutInflater inflater = LayoutInflater.from(this.act);
		View v = inflater.inflate(R.layout.dialog_name, null);
		
		this.txtName = (EditText) v.findViewById(R.id.txtName);
		
		// A fixed English locale keeps the timestamp digits the same whatever the device language,
		// giving a hint of the form yyyy_MM_dd_HH_mm followed by .zip.
		Locale loc = Locale.ENGLISH;
		DateTime now = new DateTime();
		String date = new SimpleDateFormat(FILE_FORMAT, loc).format(now.getTime());
		this.txtName.setHint(date + extension);
		
		// No listener is given here; the OK button gets its handler in onStart instead.
		DialogInterface.OnClickListener okListener = null;
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	DialogBackupName.this.dismiss();
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.act);
		builder.setView(v);
		builder.setPositiveButton(R.string.label_ok, okListener);
		builder.setNegativeButton(R.string.label_cancel, cancelListener);
		builder.setCancelable(false);
		builder.setCustomTitle(DialogHelper.setDialogTitle(
				inflater,
				R.drawable.ic_launcher,
				super.getString(R.string.prefs_herrco_database_archive)
				));

		AlertDialog d = builder.create();
		super.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
        
		return d;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.orientationReset(this.act);
		super.onDismiss(dialog);
	}
    
    @Override
    public void onStart() {
        super.onStart();

        // An AlertDialog's buttons exist only once it is shown, so the OK handler is attached
        // here; setting it directly on the Button also stops the dialog from closing by itself on
        // OK.
        AlertDialog d = (AlertDialog) super.getDialog();
         if(d != null)
         {
             final Button bOk = d.getButton(DialogInterface.BUTTON_POSITIVE);
             final Button bCancel = d.getButton(DialogInterface.BUTTON_NEGATIVE);
             bOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons are disabled before ok() runs, so a second tap cannot start
						// another backup.
						bOk.setEnabled(false);
						bCancel.setEnabled(false);
						ok();
					}
                 });
         }
    }
	
	private void ok(){
		//Hide keyboard
		View view = this.getDialog().getCurrentFocus();
		if (view != null){
			InputMethodManager imm = (InputMethodManager)this.act.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(view)){
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		
		// An empty entry falls back to the hint, so pressing OK without typing uses the timestamp
		// name.
		String name = this.txtName.getText().toString().trim();
		if (name.length() == 0){
			name = this.txtName.getHint().toString();
		}
		if (name.length() == 0){
			return;
		}
		
		// Everything from the first dot on is dropped and .zip is added, e.g. my.backup.zip
		// becomes my.zip; a name that starts with a dot is kept whole, so .old becomes .old.zip.
		int index = name.indexOf(".");
		if (index > 0){
			name = name.substring(0, index);
		}
		name += extension;
		
		File file = new File(Storage.getBackupPath(), name);
		
		if (!file.exists()){
			file.mkdirs();
			file.mkdir();
		}
		
		if (file.exists()){
			file.delete();
		}
		this.backup(file);
        super.dismiss();
	}
	
	private void backup(File file){
		OnBackupListener l = this.listener;
		if (l != null){
			l.onBackup(file);
		}
	}
}
