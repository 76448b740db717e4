/*
 * Runs a data export behind a progress dialog that the user cannot cancel, then either hands the
 * written file to a share chooser or copies it into a folder the user can reach. setParams must
 * run before the dialog is created, because onCreateDialog starts a LoaderTask with those fields.
 * LoaderTask loads checked waypoints, tracks and routes in the background and writes them with
 * Exchange.export; its progress arrives as three-element Integer arrays decoded by setStatus. Its
 * resulting path reaches dismiss(String), which either shares the file or starts a SaverTask.
 * SaverTask copies the file and removes the source, then dismissAfterMove shows the result and
 * closes the dialog.
 */
package sollerix.lib.exchange;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.WakeUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class DialogExport extends DialogFragment {

    /**
     * Captured in onCreateDialog and used later by dismiss(String) and showMessage, both of which
     * run after the background tasks finish.
     */
    private Activity activity;

    private ProgressBar progressBar;
    private TextView txtStatus;

    /**
     * These five fields are filled only by setParams; share decides which branch dismiss(String)
     * takes.
     */
    private Shared.ExchangeFile type;
    private String name;
    private boolean exportTracks;
    private boolean exportPoints;
    private boolean share;


    /**
     * Must be called before the fragment is shown, since onCreateDialog hands these values
     * straight to LoaderTask.
     */
    public void setParams(Shared.ExchangeFile type, String name, boolean exportTracks, boolean exportPoints, boolean share) {

        this.type = type;
        this.name = name;
        this.exportTracks = exportTracks;
        this.exportPoints = exportPoints;
        this.share = share;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        // Paired with Shared.orientationReset in dismiss(String), which runs once loading has
        // finished.
        Shared.orientationPreserve(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_export, null);

        txtStatus = view.findViewById(R.id.txtStatus);
        progressBar = view.findViewById(R.id.progressBar);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setView(view);
        dialog.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)));

        AlertDialog alertDialog = dialog.create();
        // Back and outside touches cannot close the dialog, so it stays up until the tasks call
        // dismiss().
        super.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The export starts as soon as the dialog is built, with no button press involved.
        new LoaderTask(this, type, name, exportTracks, exportPoints).execute();

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) super.getDialog();
        WakeUp.keepDialogAwake(d);
    }

    /**
     * value is a string resource id, not literal text.
     */
    private void setProgressStatus(int value) {
        if (txtStatus == null)
            return;
        txtStatus.setText(value);
    }

    private void setProgressValue(int value) {
        if (progressBar == null)
            return;
        progressBar.setProgress(value);
    }

    private void setProgressMax(int max) {
        if (progressBar == null)
            return;
        // A max of 0 makes the bar indeterminate, which LoaderTask requests at the write step; an
        // empty track or route list does the same.
        if (max == 0) {
            progressBar.setIndeterminate(true);
            return;
        }
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
    }

    /**
     * text[0] is a string resource id, or 0 to keep the current text; text[1] is a new max, or -1
     * to keep it; text[2] is a progress value, or -1 to keep it. For example, {0, 5, -1} only sets
     * the max to 5.
     */
    private void setStatus(Integer[] text) {
        if (text[0] != 0)
            setProgressStatus(text[0]);
        if (text[1] > -1)
            setProgressMax(text[1]);
        if (text[2] > -1)
            setProgressValue(text[2]);
    }

    /**
     * fileName is "" when the export failed; without sharing, SaverTask then finds no file and
     * returns null, and showMessage reports the error either way.
     */
    private void dismiss(String fileName) {
        Shared.orientationReset(activity);
        File f = new File(fileName);
        if (!share) {
            SaverTask task = new SaverTask(this, f);
            task.execute();
            return;
        }
        try {
            // Any failure while building the Uri or starting the chooser is only printed, and the
            // result message is still shown.
            Uri contentUri = FileProvider.getUriForFile(activity, CachedFileProvider.getAuthority(), f);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType(Shared.ExchangeFile.KML.getMime());

            this.startActivity(Intent.createChooser(shareIntent, super.getString(R.string.label_share_choose)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The message dialog is built from the activity, so it stays visible after this fragment's
        // dismiss() closes the progress dialog.
        showMessage(fileName);
        dismiss();
    }

    /**
     * Holds a reference to the fragment so onProgressUpdate and onPostExecute can call its private
     * methods.
     */
    private static class LoaderTask extends AsyncTask<Void, Integer, String> {    // <params, progress, result>

        private final Shared.ExchangeFile type;
        private final DialogExport dialog;
        private final String name;
        private final boolean exportTracks;
        private final boolean exportPoints;

        public LoaderTask(DialogExport dialog, Shared.ExchangeFile type, String name, boolean exportTracks, boolean exportPoints) {
            super();
            this.type = type;
            this.dialog = dialog;
            this.name = name;
            this.exportTracks = exportTracks;
            this.exportPoints = exportPoints;
        }

        @Override
        protected void onPostExecute(String result) {
            this.dialog.dismiss(result);
        }

        @Override
        protected String doInBackground(Void... nothing) {
            try {
                // Each progress publish is wrapped on its own, so a failure there never stops the
                // export.
                super.publishProgress(new Integer[]{R.string.action_data_export_init, -1, -1});
            }
            catch (Exception ignored) {
            }
            // load all data
            SqlDatabase db = Database.openAdventuresWriteble();

            WayPoints wayPoints;
            if (this.exportPoints) {
                try {
                    super.publishProgress(new Integer[]{R.string.action_data_export_points, -1, -1});
                }
                catch (Exception ignored) {
                }
                // The method name is kept as it stands; this fills the waypoints only when points
                // were requested.
                wayPoints = WayPoints.getCheckedTracks(db);
            }
            else
                wayPoints = WayPoints.empty();

            Tracks tracks;
            // Stays null when tracks are not exported, and is passed to Exchange.export as null.
            ArrayList<Route> routes = null;
            if (this.exportTracks) {
                try {
                    super.publishProgress(new Integer[]{R.string.action_data_export_tracks, -1, -1});
                }
                catch (Exception ignored) {
                }
                tracks = Tracks.getCheckedTracks(db);
                try {
                    super.publishProgress(new Integer[]{0, tracks.size(), -1});
                }
                catch (Exception ignored) {
                }
                // keys counts only tracks that loaded without error, and progress is still
                // published after a failure. With 3 tracks and the second failing, the values sent
                // are 1, 1, 2 against a max of 3.
                int keys = 0;
                for (Track t : tracks) {
                    try {
                        t.load(db);
                        keys++;
                    }
                    catch (Exception ignored) {
                    }

                    try {
                        super.publishProgress(new Integer[]{0, -1, keys});
                    }
                    catch (Exception ignored) {
                    }
                }

                try {
                    super.publishProgress(new Integer[]{R.string.action_data_export_navigation, -1, -1});
                }
                catch (Exception ignored) {
                }
                // Routes come from Route.getChecked without the database handle, and each one
                // loads its own points below.
                routes = Route.getChecked();
                try {
                    super.publishProgress(new Integer[]{0, routes.size(), -1});
                }
                catch (Exception ignored) {
                }
                keys = 0;
                for (Route r : routes) {
                    try {
                        r.loadPoints();
                        keys++;
                    }
                    catch (Exception ignored) {
                    }

                    try {
                        super.publishProgress(new Integer[]{0, -1, keys});
                    }
                    catch (Exception ignored) {
                    }
                }
            } else
                tracks = Tracks.empty();

            try {
                // Max 0 switches the bar to indeterminate while the file is written, since the
                // write reports no steps.
                super.publishProgress(new Integer[]{R.string.action_data_export_write, 0, -1});
            }
            catch (Exception ignored) {
            }

            String fileName;
            try {
                // Any exception becomes an empty name, which showMessage treats as failure.
                fileName = Exchange.export(this.type, new File(Storage.getExportPath()), tracks, wayPoints, routes, this.name);
            }
            catch (Exception e) {
                fileName = "";
            }
            return fileName;
        }

        @Override
        protected void onProgressUpdate(Integer... text) {
            dialog.setStatus(text);
        }

    }

    /**
     * Copies the exported file to its final place. Its result is the shown path, or null on any
     * failure.
     */
    private static class SaverTask extends AsyncTask<Void, Integer, String> {    // <params, progress, result>

        private final DialogExport dialog;
        private final File file;

        public SaverTask(DialogExport dialog, File file) {
            super();
            this.dialog = dialog;
            this.file = file;
        }

        @Override
        protected void onPostExecute(String result) {
            this.dialog.dismissAfterMove(result);
        }

        @Override
        protected String doInBackground(Void... nothing) {
            // Unlike LoaderTask, this publish is not wrapped, so an exception here ends
            // doInBackground.
            super.publishProgress(new Integer[]{R.string.action_data_export_init, -1, -1});

            // copy file to folder available to user
            if (!this.file.exists())
                return null;
            // The exchange type is derived from the file itself; None stops the copy before any
            // stream is opened.
            Shared.ExchangeFile type = Shared.ExchangeFile.fromFile(this.file);

            if (type == Shared.ExchangeFile.None)
                return null;

            String fileName = null;

            FileInputStream inp = null;        // source data
            OutputStream out = null;        // destination data
            try {
                inp = new FileInputStream(this.file);

                Context context = AppBase.context();

                // On API levels above Q (29) the copy goes through the Storage Access Framework,
                // into the tree Uri saved in preferences. Older releases write directly under
                // external storage in "sollerix/<folder>".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(Preferences.instance().getExternalContentPath()));
                    if (pickedDir == null) {
                        return null;
                    }
                    // Each exchange type gets its own subfolder under the picked tree, created
                    // when it is missing.
                    DocumentFile sub = pickedDir.findFile(type.getFolder());
                    if (sub == null) {
                        sub = pickedDir.createDirectory(type.getFolder());
                    }
                    if (sub == null) {
                        return null;
                    }

                    // A document with the same name is removed first, so the new document is
                    // created in its place.
                    DocumentFile fo = sub.findFile(this.file.getName());
                    if (fo != null) {
                        fo.delete();
                    }

                    fo = sub.createFile(type.getMime(), this.file.getName());
                    if (fo == null) {
                        return null;
                    }

                    // Builds the shown path by prefixing each ancestor's name. For a file "a.kml"
                    // in subfolder "kml" under a picked folder "Export", it goes "kml/a.kml", then
                    // "Export/kml/a.kml", and stops when the parent is null.
                    fileName = fo.getName();
                    DocumentFile prt = fo;

                    while (true) {
                        prt = prt.getParentFile();
                        if (prt == null)
                            break;
                        fileName = prt.getName() +'/' +fileName;
                    }
                    out = context.getContentResolver().openOutputStream(fo.getUri());
                }
                else {
                    File sdCard = Environment.getExternalStorageDirectory();
                    if (! sdCard.exists())
                        return null;
                    File directory = new File(sdCard, "sollerix/" + type.getFolder());

                    // If the directory is missing and cannot be created, the task returns null.
                    if (!directory.exists() && !directory.mkdirs())
                        return null;

                    File dest = new File(directory, this.file.getName());
                    // An existing destination must be deletable, otherwise the copy is abandoned.
                    if (dest.exists() && !dest.delete())
                        return null;
                    out = new FileOutputStream(dest);
                    fileName = dest.getAbsolutePath();
                }

                // Copies in 1 KB chunks and publishes the running byte total as the progress
                // value. No max is sent here, so the bar keeps the state left by LoaderTask's
                // write step.
                byte[] buffer = new byte[1024];
                int all = 0;
                int n;

                // copy data
                while ((n = inp.read(buffer)) > 0) {
                    all += n;
                    out.write(buffer, 0, n);
                    super.publishProgress(new Integer[]{0, -1, all});
                }
                // Closing inside the try makes an error on the final flush count as a failure. The
                // finally block closes the stream again without harm.
                out.close();
            }
            catch (Exception e) {
                // Any I/O or provider error clears the name, so the user sees the error message.
                e.printStackTrace();
                fileName = null;
            }
            finally {
                try {
                    if (out != null)
                        out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    inp.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The source file is deleted once the copy has been tried, whether it succeeded or
            // not. The early returns above leave it in place.
            this.file.delete();
            return fileName;
        }

        @Override
        protected void onProgressUpdate(Integer... text) {
            dialog.setStatus(text);
        }
    }

    /**
     * Runs on the UI thread from SaverTask.onPostExecute; a null name leads to the error message.
     */
    private void dismissAfterMove(String newFileName) {
        showMessage(newFileName);
        dismiss();
    }

    /**
     * A null or empty name selects the error text; otherwise the OK text is formatted with the
     * path.
     */
    private void showMessage(String fileName) {

        String msg;
        if ((fileName != null) && (fileName.length() != 0))
            msg = activity.getString(R.string.action_data_export_results_ok, fileName);
        else
            msg = activity.getString(R.string.action_data_export_results_error);

        View titleView = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(titleView);

        builder.setMessage(msg);
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setCancelable(false);
        // Consumes the BACK key's up event, so along with the non-cancelable settings the OK
        // button is the way to close the message.
        builder.setOnKeyListener(new Dialog.OnKeyListener()
        {

            @Override
            public boolean onKey(
                    DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Only ACTION_UP is consumed; the down event returns false and passes through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    int action = event.getAction();
                    if (action == KeyEvent.ACTION_UP)
                        return true;
                }
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
