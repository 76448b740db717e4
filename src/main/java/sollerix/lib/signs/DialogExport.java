/*
 * Exports the signs selected in a SignsAdapter, with the adventures and tracks they belong to, to
 * an exchange file in the export folder. The dialog opens with a name field whose hint is a
 * timestamped default. Pressing OK resolves the target file and swaps the controls frame for the
 * wait frame. A PrepareTask then reads the selection and the databases in the background and
 * stores the loaded collections in the dialog, after which onPrepare starts an ExportTask that
 * writes them through TmlFile. Both tasks report through setStatusMessage and setStatus, and the
 * listener gets onCancel or onExport before the dialog dismisses itself.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.exchange.tml.TmlFile;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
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

public class DialogExport extends DialogFragment
{
    /**
     * Callbacks for the caller: onCancel when Cancel is pressed, onExport when writing ends, with
     * the file's absolute path on success or the TmlFile error text on failure.
     */
    interface ExportInterface
    {
        void onCancel();
        void onExport(boolean success, String path);
    }

    /**
     * Source of the selection. If it is null, pressing OK dismisses the dialog without exporting
     * and without calling the listener.
     */
    private SignsAdapter adapter;
    /**
     * These three are filled by PrepareTask through the private setParams and read by ExportTask,
     * so they are unset until preparation has finished.
     */
    private Adventures adventures;
    private Tracks tracks;
    private Signs signs;

    private ExportInterface listenter;
    private Activity activity;
    private Shared.ExchangeFile extension;
    /**
     * Target chosen in ok(); ExportTask starts its message from this path and onExport refreshes
     * the file after a successful write.
     */
    private File file;
    private static final String FILE_FORMAT = "yyyy_MM_dd_HH_mm";

    private EditText txtName;
    private LinearLayout wait;
    private LinearLayout controls;
    private ProgressBar progress;
    private TextView txtStatus;
    /**
     * Text that setStatus shows when progress is indeterminate; each phase sets it through
     * setStatusMessage.
     */
    private String statusMessage;

    /**
     * Called from PrepareTask's background work just before it returns, so the collections are in
     * place when ExportTask starts.
     */
    private void setParams(Adventures adventures, Tracks tracks, Signs signs)
    {
        this.adventures = adventures;
        this.tracks = tracks;
        this.signs = signs;
    }
    /**
     * Call before showing the dialog; ok() checks the adapter and cancel()/onExport check the
     * listener.
     */
    public void setParams(SignsAdapter adapter, ExportInterface listener)
    {
        this.adapter = adapter;
        this.listenter = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = super.getActivity();
        // The DBK format fixes both the extension shown in the hint and the file name built in
        // ok().
        extension = Shared.ExchangeFile.DBK;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_signs_export, null);

        txtName = view.findViewById(R.id.txtName);

        controls = view.findViewById(R.id.frameControls);
        wait = view.findViewById(R.id.frameWait);
        progress = view.findViewById(R.id.progressBar);
        txtStatus = view.findViewById(R.id.lblStatus);

        // Only the controls frame is visible until export() swaps the two frames.
        wait.setVisibility(View.GONE);

        DateTime now = new DateTime();
        // A fixed English locale keeps the default name independent of the device's language
        // settings.
        SimpleDateFormat format = new SimpleDateFormat(FILE_FORMAT, Locale.ENGLISH);
        String fileName = format.format(now.getTime());

        // Set as a hint, not as text, so an empty field falls back to this default in ok().
        txtName.setHint(fileName + extension.getExtension());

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
        // dialog while the user is typing or the export is running.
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
     * A max of zero means the length of the phase is unknown, so the bar spins and the label shows
     * statusMessage. Otherwise the bar shows value out of max and the label is left unchanged; max
     * 40 and value 10 fill a quarter of the bar.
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

        // With no dialog there are no buttons to wire.
        if (dialog == null)
            return;

        final Button buttonOk = dialog.getButton(Dialog.BUTTON_POSITIVE);
        final Button buttonCancel = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        // Setting the listener on the button itself bypasses AlertDialog's automatic dismiss. Both
        // buttons are disabled first, so a second tap cannot start another export or cancel the
        // one that is running.
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buttonOk.setEnabled(false);
                buttonCancel.setEnabled(false);
                DialogExport.this.ok();
            }
        });
    }
    private void ok()
    {
        if (adapter == null)
        {
            super.dismiss();
            return;
        }

        Dialog dialog = super.getDialog();
        // If the focused view holds the soft keyboard, it is hidden before the progress frame
        // appears.
        View view = dialog.getCurrentFocus();

        if (view != null)
        {
            InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (mgr.isActive(view))
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String fileName = txtName.getText().toString().trim();

        // Blank or whitespace-only input falls back to the hint, which is the timestamp plus the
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

        // An existing file of the same name is deleted, so the export replaces it without asking.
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
        // INVISIBLE rather than GONE keeps the controls' space in the layout.
        controls.setVisibility(View.INVISIBLE);

        // The adapter is the task's single parameter and is read back as params[0].
        new PrepareTask(this).execute(adapter);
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

        // ExportTask reads the collections that PrepareTask stored, so it starts only here, after
        // preparation has completed.
        new ExportTask(this).execute();
    }

    /**
     * Loads in the background everything the selection needs, in phases. Each phase sets a status
     * message and publishes 0 before stepping through its items.
     */
    private class PrepareTask extends AsyncTask<SignsAdapter, Integer, Boolean>
    {
        private DialogExport dialog;
        /**
         * Upper bound of the current phase. onProgressUpdate pairs it with each published value
         * when the update is delivered.
         */
        private int max;

        PrepareTask(DialogExport dialog)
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
        protected Boolean doInBackground(SignsAdapter... params)
        {
            dialog.setStatusMessage(R.string.label_loading);
            super.publishProgress(0);

            SignsAdapter signsAdapter = params[0];

            Adventures adventures = Adventures.empty();
            Tracks tracks = Tracks.empty();
            Signs signs = Signs.getSigns();

            SqlDatabase dbAdventures = Database.openAdventuresReadable();
            SqlDatabase dbSigns = Database.openSecondReadable();

            Cursor cursor;

            max = signsAdapter.getContainers().size();
            int i = 0;
            boolean multiItems = false;

            // Walks every item of every container, but loads only the selected ones, choosing what
            // to load by container type.
            for (SignContainer container : signsAdapter.getContainers())
            {
                for (SignContainerItem item : container.getSigns())
                {
                    if (item.isSelected())
                    {
                        SignContainer.ContainerType type = container.getType();

                        // A selected adventure or track item is loaded right away. A selected item
                        // of any other type only sets multiItems, so the unattached signs are
                        // fetched as a group later.
                        if (type == SignContainer.ContainerType.Adventure)
                        {
                            Adventure adventure = new Adventure(dbAdventures, item.getId());

                            adventure.loadInfo(false);
                            adventures.add(adventure);
                        }
                        else if (type == SignContainer.ContainerType.Track)
                        {
                            Track track = new Track();

                            track.load(dbAdventures, item.getId());
                            tracks.add(track);
                        }
                        else
                            multiItems = true;
                    }

                    super.publishProgress(++i);
                }
            }

            dialog.setStatusMessage(R.string.label_loading_adventures);
            max = adventures.size();
            i = 0;
            super.publishProgress(0);

            for (Adventure adventure : adventures)
            {
                // Only top-level signs, those with parent 0, are read for each adventure; their
                // details are loaded in the last phase.
                cursor = dbSigns.rawQuery("select * from signs where adv_id = " + adventure.getId() + " and parent = 0", null);

                while (cursor.moveToNext())
                    signs.addItem(new Sign(cursor));

                cursor.close();

                super.publishProgress(++i);
            }

            dialog.setStatusMessage(R.string.label_loading_tracks);
            max = tracks.size();
            i = 0;
            super.publishProgress(0);

            for (Track track : tracks)
            {
                // Same top-level query, keyed by track id.
                cursor = dbSigns.rawQuery("select * from signs where track_id = " + track.getId() + " and parent = 0", null);

                while (cursor.moveToNext())
                    signs.addItem(new Sign(cursor));

                cursor.close();

                super.publishProgress(++i);
            }

            dialog.setStatusMessage(R.string.label_loading_signs);

            // Signs tied to no adventure and no track are loaded only when such an item was
            // selected, and the query then takes all of them, not only the selected ones.
            if (multiItems)
            {
                super.publishProgress(0);

                cursor = dbSigns.rawQuery("select * from signs where adv_id = 0 and track_id = 0 and parent = 0", null);
                max = cursor.getCount();

                while (cursor.moveToNext())
                    signs.addItem(new Sign(cursor));

                cursor.close();

                super.publishProgress(1);
            }

            max = signs.size();
            i = 0;
            super.publishProgress(0);

            // The last phase loads each sign's details and adds any track the sign refers to that
            // is not yet in tracks, so the export includes it. Tracks added here are not searched
            // for further signs, because the track phase has already run.
            for (Sign sign : signs)
            {
                sign.loadDetails(dbSigns);

                if (sign.getTrackId() > 0 && !tracks.contains(sign.getTrackId()))
                {
                    Track track = new Track();
                    track.load(dbAdventures, sign.getTrackId());
                    tracks.add(track);
                }

                super.publishProgress(++i);
            }

            dbAdventures.close();
            dbSigns.close();

            // Hands the results to the dialog; onPostExecute then calls onPrepare, which starts
            // ExportTask.
            dialog.setParams(adventures, tracks, signs);

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            dialog.setStatus(max, values[0]);
        }
    }

    // --------------------------------------------------
    private void onExport(boolean success, String path)
    {
        // The file is refreshed only after a successful export; the listener is told and the
        // dialog dismisses itself in both cases.
        if (success)
            FileUtils.refreshFile(file);

        if (listenter != null)
            listenter.onExport(success, path);

        super.dismiss();
    }

    /**
     * Writes the prepared collections with TmlFile and turns TmlFile's status callbacks into
     * progress updates.
     */
    private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements TmlFile.StatusListener
    {
        private DialogExport dialog;
        private int max;
        private String message;

        ExportTask(DialogExport dialog)
        {
            this.dialog = dialog;
            // Starts as the target path and is replaced by TmlFile's error text if the export
            // fails; it is passed on as onExport's path argument.
            this.message = dialog.file.getAbsolutePath();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            TmlFile tmlFile = new TmlFile(dialog.extension);

            tmlFile.setOnStatusListener(this);

            boolean success = tmlFile.export(dialog.file, dialog.adventures, dialog.tracks, dialog.signs);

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
            dialog.onExport(success, message);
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
         * Stage progress: stores the stage total so the update is shown on a determinate bar;
         * onChange(200, 50) shows it a quarter full.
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
