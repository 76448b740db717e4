/*
 * Asks the user for an export file name and format, then hands the choice to an ActionListener.
 * The spinner's selection sets the format and shows the timestamp plus that format's extension as
 * the name field's hint. The OK button is wired in onStart: it reads the typed name or falls back
 * to the hint, and checks whether that file already exists in the format's root folder. If it
 * does, it asks before overwriting, then calls the listener with the format, file name and share
 * flag. Both the OK and cancel paths close through cancel.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DialogExportName extends DialogFragment {
    /**
     * SimpleDateFormat pattern for the default name: year, month, day, hour and minute joined by
     * underscores.
     */
    private static final String FILE_FORMAT = "yyyy_MM_dd_HH_mm";
    private Activity activity;
    /**
     * Timestamp part of the default name, fixed when the dialog is created; showHint appends the
     * chosen format's extension to it.
     */
    private String tempName;
    /**
     * Starts as KML and is overwritten by showHint on each selection, so ok uses the format whose
     * hint was last shown.
     */
    private Shared.ExchangeFile extension;
    private EditText txtName;
    private CheckBox chkShare;
    /**
     * Receives the confirmed choice; when none is set, OK only closes the dialog.
     */
    private ActionListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        extension = Shared.ExchangeFile.KML;
        Shared.orientationPreserve(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_export_name, null);
        txtName = (EditText)view.findViewById(R.id.txtName);
        chkShare = (CheckBox)view.findViewById(R.id.chkShare);
        // Sharing is on unless the user unticks it.
        chkShare.setChecked(true);
        Spinner planetSpinner = (Spinner) view.findViewById(R.id.cboType);
        // Spinner positions are zero-based while ExchangeFile.fromInt is called with position plus
        // one, here in showHint and in the adapter alike, so the shown row and the chosen format
        // match.
        planetSpinner.setAdapter(new ExchangeAdapter(activity));
        planetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                showHint(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        DateTime now = new DateTime();
        // A fixed locale keeps the generated name independent of the device's locale settings.
        tempName = new SimpleDateFormat(FILE_FORMAT, Locale.ENGLISH).format(now.getTime());
        // Fills the hint and extension for the first entry at once, without waiting for the
        // spinner to report a selection.
        showHint(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)));
        // No listener here: AlertDialog dismisses itself after a button listener runs, so onStart
        // attaches the OK handler to the button directly to keep the dialog open when the name is
        // empty or the file exists.
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new CloseListener());
        AlertDialog dialog = builder.create();   // Create the AlertDialog object and return it
        // With the next line, the dialog can only be closed through its buttons.
        super.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    /**
     * Maps spinner position sel to a format, for example position 0 to fromInt(1), and shows the
     * timestamp plus its extension as the hint that ok falls back to.
     */
    private void showHint(int sel) {
        extension = Shared.ExchangeFile.fromInt(sel + 1);
        txtName.setHint(tempName + extension.getExtension());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog there is no OK button to wire.
        final AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null)
            return;
        Button btnOk = dialog.getButton(Dialog.BUTTON_POSITIVE);
        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok(false);
            }
        });
    }

    /**
     * conflict is true once the user has agreed to overwrite, so the existence check is skipped on
     * that second call. Example: field left blank, KML selected; the hint goes through
     * extension.getFileName, and if that file is in Exchange.getRootFolder(KML) a yes/no prompt
     * appears, where yes re-enters here with conflict true and reaches onOk.
     */
    private void ok(boolean conflict) {
        if (listener != null) {
            String name = txtName.getText().toString().trim();
            // A blank or whitespace-only entry falls back to the hint.
            if (name.length() == 0)
                name = txtName.getHint().toString();
            // With nothing to use, the dialog stays open.
            if (name.length() == 0)
                return;
            String fileName = extension.getFileName(name);
            if (!conflict) {
                File file = new File(Exchange.getRootFolder(extension), fileName);
                if (file.exists()) {
                    View view = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
                    new AlertDialog.Builder(activity)
                            .setMessage("\n" + super.getString(R.string.msg_file_exists, fileName) + "\n")
                            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ok(true);
                                }
                            })
                            .setNegativeButton(R.string.label_no, null)
                            .setCustomTitle(view)
                            .show();
                    // The export dialog stays open behind the prompt, so choosing no lets the user
                    // change the name.
                    return;
                }
            }
            listener.onOk(extension, fileName, chkShare.isChecked());
        }
        // Reached after onOk, or directly when no listener is set; not reached while the overwrite
        // prompt is pending.
        cancel();
    }

    private void cancel() {
        // Undoes orientationPreserve from onCreateDialog before the dialog goes away.
        Shared.orientationReset(activity);
        super.dismiss();
    }

    public void setOnActionListener(ActionListener value) {
        listener = value;
    }

    public interface ActionListener {
        void onOk(Shared.ExchangeFile extension, String name, boolean share);
    }

    /**
     * Cancel button handler; closes without calling the listener.
     */
    private class CloseListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancel();
        }
    }

    //region ExchangeAdapter
    private class ExchangeAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private Shared.ExchangeFile[] items;

        /**
         * Starts from the array returned by commonExport, whose length sets the row count, then
         * fills each slot i with fromInt(i + 1), so row p shows the same format that showHint
         * picks for p.
         */
        private ExchangeAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = Shared.ExchangeFile.commonExport();
            for (int i = 0; i < items.length; i++) {
                items[i] = Shared.ExchangeFile.fromInt(i + 1);
            }
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Shared.ExchangeFile item = (Shared.ExchangeFile) getItem(pos);
            Holder holder = null;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
                // A recycled row is reused only if it was built for this same position; otherwise
                // a new row is inflated.
                if (holder == null || holder.id != pos)
                    convertView = null;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_export, null);
                holder = new Holder();
                holder.id = pos;
                holder.name = (TextView) convertView.findViewById(R.id.txtName);
                holder.description = (TextView) convertView.findViewById(R.id.txtDescription);
                convertView.setTag(holder);
            }
            holder.name.setText(context.getString(item.getTextId()));
            holder.description.setText(context.getString(item.getDescriptionId()));
            return convertView;
        }

        //region holder
        private class Holder {
            /**
             * Position the row was built for, checked before reuse.
             */
            int id;
            TextView name;
            TextView description;
        }
        //endregion
    }
    //endregion
}
