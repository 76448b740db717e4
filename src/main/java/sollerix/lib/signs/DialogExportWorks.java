/*
 * Exports the selected projects to a DBX exchange file in the export folder. The caller can pass a
 * default name, and a timestamp is used when it does not. Pressing OK resolves the target file and
 * swaps the controls frame for the wait frame. A PrepareTask then loads every selected project
 * from the adventure and sign databases and stores them in the dialog, after which onPrepare
 * starts an ExportTask that writes them through TmlFile. The listener gets onCancel or onExport
 * before the dialog dismisses itself.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.exchange.tml.TmlFile;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DialogExportWorks extends DialogFragment
{
    /**
     * onExport receives the file's absolute path on success or the TmlFile error text on failure;
     * this dialog always passes fromWorks as true.
     */
    public interface ExportInterface
    {
        void onCancel();
        void onExport(boolean success, String path, boolean fromWorks);
    }

    /**
     * Set by PrepareTask and read by ExportTask, so it is unset until preparation has finished.
     */
    private Projects projects;

    private ExportInterface listenter;
    private Activity activity;
    private Shared.ExchangeFile extension;
    private File file;
    private static final String FILE_FORMAT = "yyyy_MM_dd_HH_mm";

    /**
     * Base of the default file name; a null value is replaced with a timestamp in onCreateDialog.
     */
    private String name;
    private EditText txtName;
    private LinearLayout wait;
    private LinearLayout controls;
    private ProgressBar progress;
    private TextView txtStatus;
    private String statusMessage;

    private void setParams(Projects projects)
    {
        this.projects = projects;
    }
    /**
     * Call before showing the dialog so onCreateDialog sees the name; cancel() and onExport check
     * the listener for null.
     */
    public void setParams(ExportInterface listener, String name)
    {
        this.listenter = listener;
        this.name = name;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = super.getActivity();
        // The DBX format fixes both the extension shown in the hint and the file name built in
        // ok().
        extension = Shared.ExchangeFile.DBX;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_signs_export, null);

        txtName = view.findViewById(R.id.txtName);

        controls = view.findViewById(R.id.frameControls);
        wait = view.findViewById(R.id.frameWait);
        progress = view.findViewById(R.id.progressBar);
        txtStatus = view.findViewById(R.id.lblStatus);

        wait.setVisibility(View.GONE);

        // The timestamp is stored back into name, so a later onCreateDialog reuses it instead of
        // making a new one.
        if (name == null)
        {
            DateTime now = new DateTime();
            // A fixed English locale keeps the default name independent of the device's language
            // settings.
            SimpleDateFormat format = new SimpleDateFormat(FILE_FORMAT, Locale.ENGLISH);
            name = format.format(now.getTime());
        }

        // Set as a hint only; ok() falls back to it when the field is left blank.
        txtName.setHint(name + extension.getExtension());

        builder.setView(view);

        // The empty handler only makes the OK button appear. onStart replaces its click listener,
        // so OK does not close the dialog before the export has run.
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                cancel();
            }
        });
        builder.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // Swallow the back key release so the dialog stays open.
                    return true;
                }
                return false;
            }
        });
        // With the dialog-level flags below, neither the back key nor a touch outside closes the
        // dialog.
        builder.setCancelable(false);

        String title = super.getString(R.string.action_data_exporting);
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, title));

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void setStatusMessage(int id)
    {
        statusMessage = super.getString(id);
    }
    /**
     * A max of zero shows a spinning bar with statusMessage. Otherwise the bar shows value out of
     * max; max 8 and value 2 fill a quarter.
     */
    private void setStatus(int max, int value)
    {
        if (max == 0)
        {
            progress.setIndeterminate(true);
            txtStatus.setText(statusMessage);
        }
        else
        {
            progress.setIndeterminate(false);
            progress.setMax(max);
            progress.setProgress(value);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final AlertDialog dialog = (AlertDialog) super.getDialog();

        if (dialog == null)
            return;

        final Button buttonOk = dialog.getButton(Dialog.BUTTON_POSITIVE);
        final Button buttonCancel = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        // Setting the listener on the button bypasses AlertDialog's automatic dismiss, and both
        // buttons are disabled so the export cannot be started twice or cancelled midway.
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buttonOk.setEnabled(false);
                buttonCancel.setEnabled(false);
                DialogExportWorks.this.ok();
            }
        });
    }
    /**
     * Hides the soft keyboard, picks the target file from the name field or its hint, deletes any
     * existing file of that name and starts export().
     */
    private void ok()
    {
        Dialog dialog = super.getDialog();
        View view = dialog.getCurrentFocus();

        if (view != null)
        {
            InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (mgr.isActive(view))
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String fileName = txtName.getText().toString().trim();

        // Blank or whitespace-only input falls back to the hint, which is the name plus the
        // extension.
        if (fileName.length() == 0)
            fileName = txtName.getHint().toString();

        if (fileName.length() == 0)
            return;

        fileName = extension.getFileName(fileName);

        // Files go into the TML folder under the storage export path, which is created when
        // missing.
        File folder = new File(Storage.getExportPath(), Shared.ExchangeFile.TML.getFolder());

        if (!folder.exists())
        {
            folder.mkdirs();
            folder.mkdir();
        }

        File file = new File(folder, extension.getFileName(fileName));

        if (file.exists())
            file.delete();

        // Stored for ExportTask and onExport, which both read this field.
        this.file = file;
        this.export();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }
    /**
     * Cancel can only be pressed before the export starts, because the OK handler disables the
     * Cancel button.
     */
    private void cancel()
    {
        if (listenter != null)
            listenter.onCancel();

        super.dismiss();
    }

    // --------------------------------------------------
    private void export()
    {
        wait.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the controls' space in the layout while the progress frame is shown.
        controls.setVisibility(View.INVISIBLE);

        new PrepareTask(this).execute();
    }

    // --------------------------------------------------
    private void onPrepare(boolean success)
    {
        // If preparation fails, the dialog closes without notifying the listener.
        if (!success)
        {
            super.dismiss();
            return;
        }

        txtStatus.setText(R.string.label_exporting_signs);

        // ExportTask reads the projects that PrepareTask stored, so it starts only after
        // preparation.
        new ExportTask(this).execute();
    }

    /**
     * Loads the selected projects in the background, one progress step for each project.
     */
    private class PrepareTask extends AsyncTask<Void, Integer, Boolean>
    {
        private DialogExportWorks dialog;
        private int max;

        public PrepareTask(DialogExportWorks dialog)
        {
            this.dialog = dialog;
            this.max = 0;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            dialog.onPrepare(success);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            dialog.setStatusMessage(R.string.label_loading);
            dialog.setStatusMessage(R.string.label_loading_tracks);
            super.publishProgress(0);

            SqlDatabase dbAdventures = Database.openAdventuresReadable();
            SqlDatabase dbSigns = Database.openSecondReadable();

            // The selection comes from Projects.loadSelected, not from the dialog. Each project
            // loads its own data from both databases, so 4 projects move the bar through 1/4, 2/4,
            // 3/4 and 4/4.
            Projects projects = Projects.loadSelected();

            max = projects.size();
            int i = 0;

            for (Project project : projects)
            {
                project.load(dbAdventures, dbSigns);
                super.publishProgress(++i);
            }

            // Both databases are closed once every project has loaded.
            dbAdventures.close();
            dbSigns.close();

            // Hands the projects to the dialog; onPostExecute then calls onPrepare.
            dialog.setParams(projects);

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            dialog.setStatus(max, values[0]);
        }
    }

    // --------------------------------------------------
    private void onExport(boolean success, String path, boolean fromWorks)
    {
        // The file is refreshed only on success; the listener is told and the dialog dismisses
        // itself in both cases.
        if (success)
            FileUtils.refreshFile(file);

        if (listenter != null)
            listenter.onExport(success, path, fromWorks);

        super.dismiss();
    }

    /**
     * Writes the loaded projects with TmlFile and turns TmlFile's status callbacks into progress
     * updates.
     */
    private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements TmlFile.StatusListener
    {
        private DialogExportWorks dialog;
        private int max;
        private String message;

        public ExportTask(DialogExportWorks dialog)
        {
            this.dialog = dialog;
            // Starts as the target path and is replaced by TmlFile's error text on failure; it
            // reaches the listener as the path argument.
            this.message = dialog.file.getAbsolutePath();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // TmlFile here takes an extra true flag and is given whole projects instead of
            // separate adventures, tracks and signs.
            TmlFile tmlFile = new TmlFile(dialog.extension, true);

            tmlFile.setOnStatusListener(this);

            boolean success = tmlFile.export(dialog.file, dialog.projects);

            if (!success)
                message = tmlFile.getError();

            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            dialog.setStatus(max, values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            dialog.onExport(success, message, true);
        }

        /**
         * A new TmlFile stage: setting max to 0 makes setStatus show the stage's message with a
         * spinning bar.
         */
        @Override
        public void onStart(int id)
        {
            dialog.setStatusMessage(id);
            max = 0;
            super.publishProgress(0);
        }

        /**
         * Stores the stage total so the update is shown on a determinate bar.
         */
        @Override
        public void onChange(int max, int progress)
        {
            this.max = max;
            super.publishProgress(progress);
        }

        /**
         * End of writing: sets the ready message and publishes one last update.
         */
        @Override
        public void onStop()
        {
            dialog.setStatusMessage(R.string.label_exporting_ready);
            super.publishProgress(0);
        }
    }
}
