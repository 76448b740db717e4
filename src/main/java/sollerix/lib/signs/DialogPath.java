/*
 * Collects a path number and a sub-name, rejects empty or zero input, and inserts a new sign_paths
 * row unless a row with the same pair already exists. onCreateDialog builds the view with an empty
 * positive handler, and onStart replaces that button's click listener so ok() runs without the
 * dialog closing by itself. ok() validates, checks the second database for a duplicate, inserts,
 * passes the new id to the listener and dismisses. Each validation error appears as a separate
 * alert through showMessage while this dialog stays open.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Диалог добавления нового трейла
 */
public class DialogPath extends DialogFragment {
    private EditText txtNumber;
    private EditText txtSubName;
    /**
     * Optional; when it is null the row is still inserted but no one receives its id.
     */
    private PathAddListener listener;
    private Activity activity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_path, null);
        txtNumber = v.findViewById(R.id.txtNumber);
        txtSubName = v.findViewById(R.id.txtSubName);
        builder.setView(v);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            // Left empty because onStart installs the real click listener on this button, so a
            // failed check does not close the dialog.
            public void onClick(DialogInterface di, int v) {
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int v) {
                cancel();
            }
        });
        View view = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add));
        builder.setCustomTitle(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can return null; the button lookup is done here rather than in onCreateDialog
        // because AlertDialog creates its buttons only once it is shown.
        AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null)
            return;
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok();
            }
        });
    }

    private void ok() {
        String number = txtNumber.getText().toString();
        if (number.length() == 0 ) {
            showMessage(R.string.msg_path_enter_number);
            txtNumber.requestFocus();
            return;
        }
        // A parse failure, such as "abc" or "99999999999" which is beyond int range, leaves num at
        // 0, so it is rejected below just like a typed 0; negative values such as "-5" pass.
        int num = 0;
        try {
            num = Integer.parseInt(number);
        } catch (Exception e) {
        }
        if (num == 0) {
            showMessage(R.string.msg_path_enter_number);
            return;
        }
        String sub = txtSubName.getText().toString();
        if (sub.length() == 0 ) {
            showMessage(R.string.msg_path_enter_revision);
            txtSubName.requestFocus();
            return;
        }
        SqlDatabase db = Database.openSecondReadable();
        boolean exists = false;
        // num comes from a parsed int, while sub is passed as a bound argument; any row matching
        // both columns counts as a duplicate.
        String query = "select _id from sign_paths where path_number = " + Integer.toString(num) + " and path_sub = ?";
        Cursor c = db.rawQuery(query, new String[]{sub});
        if (c.getCount() > 0)
            exists = true;
        c.close();
        // The readable handle is closed before a separate writable one is opened for the insert.
        db.close();
        if (exists) {
            showMessage(R.string.msg_path_exists);
            return;
        }
        db = Database.openSecondWriteble();
        ContentValues values = new ContentValues();
        values.put("path_number", num);
        values.put("path_sub", sub);
        // The id returned by insert is handed to the listener unchanged.
        long id = db.insert("sign_paths", null, values);
        db.close();
        if (listener != null)
            listener.onAdd(id);
        super.dismiss();
    }

    private void showMessage(int resid) {
        // The message opens in a new alert with blank lines around the text; it does not dismiss
        // the path dialog.
        View view = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setMessage("\n" + super.getString(resid) + "\n")
                .setPositiveButton(R.string.label_ok, null).setCustomTitle(view)
                .show();
    }

    private void cancel() {
        super.dismiss();
    }

    /**
     * Интерфейс, вызываемый из диалога, после добавления трейла
     */
    public interface PathAddListener {
        void onAdd(long id);
    }

    /**
     * Добавляет делегат, вызываемый после добавления
     *
     * @param listener делегат
     */
    public void setOnPathAddListener(PathAddListener listener) {
        this.listener = listener;
    }

}
