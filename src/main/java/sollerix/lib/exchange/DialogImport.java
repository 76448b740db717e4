/*
 * Runs an import in a background task while a non-cancellable progress dialog shows its status,
 * then reports the outcome to a ResultsListener. ImporterTask reads the intent's URI, unpacking a
 * KMZ into a temporary folder and importing each KML in it. It saves tracks, points and routes
 * into the adventures database under the selected project, and sets aside items whose names
 * already exist there. Its result returns to refreshImport on the UI thread, which either closes
 * with the data's boundary or opens the conflict dialog. An add or replace choice there starts
 * another task over the data it hands back, whose result comes back through refreshImport again.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Boundary;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Project;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.WakeUp;
import sollerix.lib.utils.Zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Non-cancellable progress dialog that imports a file from the intent's URI into the database.
 * Names that conflict are handed to DialogImportConflict, which imports the deferred items in add
 * or replace mode.
 */
public class DialogImport extends DialogFragment {
    private Activity activity;
    private Intent intent;
    private ResultsListener listener;
    private TextView txtStatus;
    private ProgressBar progress1;
    private ProgressBar progress2;

    /**
     * Must be called before the dialog is shown: onCreateDialog starts the task with this intent,
     * and the later conflict passes reuse it.
     */
    public void setParams(Intent intent, ResultsListener listener) {
        this.intent = intent;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        Shared.orientationPreserve(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate and set the layout for the dialog
        View view = inflater.inflate(R.layout.dialog_export, null);
        txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        progress1 = (ProgressBar) view.findViewById(R.id.progressBar);
        progress2 = (ProgressBar) view.findViewById(R.id.progressBar2);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back presses are consumed, so the dialog cannot be left midway; it closes only
                // through close.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    return true;
                }
                return false;
            }
        });
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher,  super.getString(R.string.action_import_data)));
        AlertDialog dialog = builder.create();   // Create the AlertDialog object and return it
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // First pass: mode None with no deferred data, so the file is read from the intent's URI
        // and conflicting items are set aside.
        ImporterTask task = new ImporterTask(this, ImporterTask.ImportTypeEnum.None, null);
        task.execute(intent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) super.getDialog();
        WakeUp.keepDialogAwake(dialog);
    }

    public interface ResultsListener {
        void onImport(boolean complete, Boundary boundary);
    }

    /**
     * One progress update. textId 0 keeps the current status text, max1 of 0 or less leaves the
     * first bar as it is, and max2 of 0 hides the second bar. Example: (0, -1, 0, 120, 30) changes
     * only the second bar, to 30 of 120.
     */
    private static class ProgressType {
        int textId;
        int max1;
        int value1;
        int max2;
        int value2;

        ProgressType(int textId) {
            this.textId = textId;
            max1 = 0;
            value1 = 0;
            max2 = 0;
            value2 = 0;
        }

        ProgressType(int textId, int max, int value) {
            this.textId = textId;
            this.max1 = max;
            this.value1 = value;
            max2 = 0;
            value2 = 0;
        }

        ProgressType(int textId, int max1, int value1, int max2, int value2) {
            this.textId = textId;
            this.max1 = max1;
            this.value1 = value1;
            this.max2 = max2;
            this.value2 = value2;
        }
    }
    /**
     * A new status text puts the first bar into indeterminate mode until an update with max1 above
     * 0 arrives. (label_importing_tracks, count, 0) does both at once, so it is determinate
     * straight away when count is positive.
     */
    private void setProgressStatus(ProgressType value) {
        if (txtStatus != null && value.textId != 0) {
            txtStatus.setText(value.textId);
            progress1.setIndeterminate(true);
        }
        if (value.max1 > 0) {
            progress1.setIndeterminate(false);
            progress1.setMax(value.max1);
            progress1.setProgress(value.value1);
        }
        // Any update without a second maximum hides the second bar, so a track's per-point
        // progress disappears at the next per-track step.
        if (value.max2 == 0) {
            progress2.setVisibility(View.INVISIBLE);
        } else {
            progress2.setVisibility(View.VISIBLE);
            progress2.setMax(value.max2);
            progress2.setProgress(value.value2);
        }
    }

    /**
     * As a static class it reaches the fragment only through the dialog field. type and deferred
     * fix the pass: None with null deferred reads the file and sets conflicts aside, while Add or
     * Replace with deferred data saves those items.
     */
    private static class ImporterTask extends AsyncTask<Intent, ProgressType, Exchange.Data> implements Track.PointsSaveListener, Route.PointsSaveListener {
        private final DialogImport dialog;
        private final ImportTypeEnum type;
        private final Exchange.Data deferred;
        /**
         * Name of the imported data, the base for names given to unnamed tracks and points.
         */
        private String name;
        /**
         * True when the current file has exactly one track; per-point save progress then uses the
         * first bar instead of the second.
         */
        private boolean oneTrack;
        /**
         * Counter for generated names, shared by tracks and points for the task's lifetime.
         * Example: data named trip with an unnamed track and then an unnamed point gives trip_1
         * and trip_2.
         */
        private int count;

        public ImporterTask(DialogImport dialog, ImportTypeEnum type, Exchange.Data deferred) {
            this.dialog = dialog;
            this.type = type;
            this.deferred = deferred;
        }

        @Override
        protected Exchange.Data doInBackground(Intent... intent) {
            if (intent == null || intent.length == 0)
                return null;
            Intent i = intent[0];
            if (i == null)
                return null;
            Uri uri = i.getData();
            ArrayList<File> usedfiles = new ArrayList<File>();
            ArrayList<Uri> uris = new ArrayList<Uri>();
            boolean kmz = false;
            // With deferred data the URI is not opened: documentFile stays null, so there is no
            // unzip, the intent's URI is the only entry and the loop uses the deferred data for
            // it.
            DocumentFile documentFile = deferred != null ? null : DocumentFile.fromSingleUri(dialog.activity, uri);

            if (documentFile != null) {
                String name = documentFile.getName();
                if (name != null) {
                    String extension = null;
                    // The extension is the text from the last dot on, compared without regard to
                    // case.
                    int pos = name.lastIndexOf(".");
                    if (pos >= 0) {
                        extension = name.substring(pos);
                        if (ImportFileAdapter.ImportType.KMZ.getExtention().equalsIgnoreCase(extension)) {
                            super.publishProgress(new ProgressType(R.string.action_unzip_data));
                            // Entries are extracted into a temp folder under the inner storage
                            // path; every top-level file found there is listed for deletion after
                            // the import.
                            String outputFile = Storage.getInnerPath() + "/temp";
                            Zip unzip = new Zip();
                            unzip.Decompress(documentFile, outputFile);
                            File folder = new File(outputFile);
                            if (folder.exists()) {
                                File[] files = folder.listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        if (f.exists()) {
                                            usedfiles.add(f);
                                            String fileName = f.getName();
                                            int fpos = fileName.lastIndexOf(".");
                                            // fpos above 0 skips names whose only dot is the first
                                            // character.
                                            if (fpos > 0) {
                                                String fextension = fileName.substring(fpos);
                                                if (ImportFileAdapter.ImportType.KML.getExtention().equalsIgnoreCase(fextension)) {
                                                    DocumentFile df = DocumentFile.fromFile(f);
                                                    if (f.exists()) {
                                                        uris.add(df.getUri());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Set even when no KML was found, so the archive's own URI is never
                            // imported; with an empty list the loop does not run and the task
                            // returns null.
                            kmz = true;
                        }
                    }
                }
            }
            // A plain file is imported from the intent's URI as it is.
            if (uris.size() == 0 && !kmz) {
                uris.add(uri);
            }
            Exchange.Data data = null;
            Exchange.Data earlier = null;
            Tracks tracks = Tracks.empty();
            WayPoints points = WayPoints.empty();
            // One pass per file: the single URI, or each KML taken from a KMZ.
            for (Uri u : uris) {
                super.publishProgress(new ProgressType(R.string.label_importing_data));
                data = deferred != null ? deferred : Exchange.importFile(u, dialog.activity);
                // Missing or empty data ends the whole task with null, which refreshImport reports
                // as incomplete with no boundary.
                if (data == null || !data.hasData())
                    return null;
                name = data.getName();
                SqlDatabase db = Database.openAdventuresWriteble();
                // This local count is the track total for progress and shadows the name counter
                // field, which trackExits and pointExits still use.
                int count = data.getTracks().size();
                super.publishProgress(new ProgressType(R.string.label_importing_tracks, count, 0));
                oneTrack = count == 1;
                long project = Project.getSelectedId();
                ArrayList<Long> added = new ArrayList<>();
                ArrayList<Long> deferredTracks = new ArrayList<>();
                int progress = 0;
                for (Track track : data.getTracks()) {
                    if (track.getPointCount() > 0) {
                        long exits = trackExits(db, track);
                        // A name match is still saved when it matches a track saved earlier in
                        // this pass. Example: a file with two tracks named Walk and none in the
                        // database saves the first, then finds that new id in added and saves the
                        // second too.
                        boolean add = exits <= 0 || added.contains(exits);
                        if (!add && type == ImportTypeEnum.None) {
                            // conflicting track is left for the user to decide, no progress step
                            tracks.add(track);
                            // Records the file's own track id so this track's points are set aside
                            // with it below.
                            if (track.getId() != 0)
                                deferredTracks.add(track.getId());
                            continue;
                        } else {
                            if (!add && type == ImportTypeEnum.Replace) {
                                deleteTrack(db, exits);
                            }
                            // The id is cleared before saving, and points that referred to the old
                            // file id get the saved id, so they follow their track into the
                            // database.
                            long id = track.getId();
                            track.setId(0);
                            track.setProject(project);
                            long trackId = track.save(db, true, this);
                            if (id != 0) {
                                for (WayPoint point : data.getPoints()) {
                                    if (point.getTrackId() == id) {
                                        point.setTrackId(trackId);
                                    }
                                }
                            }
                            added.add(trackId);
                        }
                    }
                    // With one track the first bar follows that track's points instead, so no
                    // per-track steps are published.
                    if (!oneTrack) {
                        progress++;
                        super.publishProgress(new ProgressType(0, count, progress));
                    }
                }
                count = data.getPoints().size();
                super.publishProgress(new ProgressType(R.string.label_importing_pois, count, 0));
                added = new ArrayList<>();
                progress = 0;
                for (WayPoint point : data.getPoints()) {
                    long exits = pointExits(db, point);
                    boolean add = exits <= 0 || added.contains(exits);
                    // On the first pass a point is saved only if its name is free and its track
                    // was not set aside; on Add and Replace passes every point is saved, and
                    // Replace deletes the same-named row first.
                    if ((add || type != ImportTypeEnum.None) && (type != ImportTypeEnum.None || !deferredTracks.contains(point.getTrackId()))) {
                        if (!add && type == ImportTypeEnum.Replace)
                            db.execSQL("delete from wpoints" + " where _id = " + exits);
                        point.setId(0);
                        point.setProject(project);
                        // Holding the new ids lets repeated names within one file be saved rather
                        // than set aside.
                        added.add(point.save(db));
                    }
                    else {
                        // conflicting point, or one whose track was left, is left for the user to decide, no progress step
                        points.add(point);
                        continue;
                    }
                    progress++;
                    super.publishProgress(new ProgressType(0, count, progress));
                }
                // Routes are not matched by name: they are saved on the first pass only, as the
                // later passes import the deferred tracks and points alone.
                if (type == ImportTypeEnum.None) {
                    for (Route route : data.getRoutes()) {
                        route.save(db, true, this);
                    }
                }
                // Earlier files' items join this one's, so the boundary covers every file.
                if (earlier != null) {
                    data.getTracks().addAll(earlier.getTracks());
                    data.getPoints().addAll(earlier.getPoints());
                    data.getRoutes().addAll(earlier.getRoutes());
                }
                earlier = data;
                // tracks and points are created once before the loop, so items set aside from
                // every file accumulate and end up on the data that is returned.
                data.setOtherTracks(tracks);
                data.setOtherPoints(points);
                // A database connection is opened and closed for each file.
                db.close();
            }
            // Removes every extracted file, KML or not; the list is empty for a plain file.
            for (File f : usedfiles) {
                f.delete();
            }
            return data;
        }

        /**
         * Replace mode: removes the track row and its trackpoints, and keeps waypoints that
         * referred to it by setting their track_id to 0.
         */
        private void deleteTrack(SqlDatabase db, long id) {
            db.execSQL("delete from tracks" + " where _id = " + id);
            db.execSQL("delete from trackpoints" + " where track_id = " + id);
            db.execSQL("update wpoints" + " set track_id = 0 " + " where track_id = " + id);
        }

        /**
         * Returns the _id of a track whose name matches without regard to case, or 0 when none
         * does. A blank name is first replaced with the data name plus the next counter value, so
         * the generated name is what is looked up and later saved.
         */
        private long trackExits(SqlDatabase db, Track track) {
            String trackname = track.getName();
            if (trackname == null || trackname.trim().length() == 0) {
                count++;
                track.setName(name + "_" + count);
            }
            String sql = "select _id from tracks" + " where LOWER(name) = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{track.getName().toLowerCase(Locale.ROOT)});
            long ret = 0;
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
            return ret;
        }
        /**
         * Same lookup for waypoints, sharing the name counter with tracks.
         */
        private long pointExits(SqlDatabase db, WayPoint point) {
            String pointname = point.getName();
            if (pointname == null || pointname.trim().length() == 0) {
                count++;
                point.setName(name + "_" + count);
            }
            String sql = "select _id from wpoints" + " where LOWER(name) = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{point.getName().toLowerCase(Locale.ROOT)});
            long ret = 0;
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
            return ret;
        }

        @Override
        protected void onProgressUpdate(ProgressType... values) {
            // Every publishProgress call here passes exactly one value.
            dialog.setProgressStatus(values[0]);
        }

        @Override
        protected void onPostExecute(Exchange.Data data) {
            dialog.refreshImport(data);
        }

        /**
         * Called while track.save and route.save run with this task as listener. With one track
         * the points fill the first bar; otherwise max1 of -1 leaves the track bar alone and the
         * second bar shows num of count.
         */
        @Override
        public void onSaveTrackPoint(int count, int num) {
            if (oneTrack) {
                super.publishProgress(new ProgressType(0, count, num));
            } else {
                super.publishProgress(new ProgressType(0, -1, 0, count, num));
            }
        }

        /**
         * None is the first pass that sets conflicts aside; Add saves conflicting items beside the
         * existing ones; Replace deletes the same-named existing item before saving.
         */
        enum ImportTypeEnum {
            None,
            Add,
            Replace
        }
    }

    /**
     * Runs from onPostExecute on the UI thread. Null data closes as incomplete; data that is not
     * complete opens the conflict dialog and leaves this one open; otherwise it closes with the
     * data's boundary.
     */
    public void refreshImport(Exchange.Data data) {
        boolean complete = false;
        Boundary boundary = null;
        if (data != null) {
            if (!data.complete()) {
                showConflict(data);
                return;
            }
            complete = true;
            boundary = data.getBoundary();
        }
        close(complete, boundary);
    }

    /**
     * Informs the listener if one is set, undoes orientationPreserve and dismisses.
     */
    private void close(boolean complete, Boundary boundary) {
        if (listener != null) {
            listener.onImport(complete, boundary);
        }
        Shared.orientationReset(activity);
        super.dismiss();
    }

    private void showConflict(final Exchange.Data data) {
        data.setConfilcts();
        DialogImportConflict dialog = new DialogImportConflict();
        dialog.setParams(data, new DialogImportConflict.ImportConflictListener() {
            @Override
            public void add(Exchange.Data data) {
                nextConflict(ImporterTask.ImportTypeEnum.Add, data);
            }

            @Override
            public void replace(Exchange.Data data) {
                nextConflict(ImporterTask.ImportTypeEnum.Replace, data);
            }

            @Override
            public void nothing() {
                // Declining keeps only what the first pass saved but still reports the import as
                // complete.
                close(true, data.getBoundary());
            }
        });
        dialog.show(activity.getFragmentManager(), "ShowImportConfilt");
    }

    /**
     * Runs another pass over the data from the conflict dialog. The same intent is passed because
     * doInBackground returns null without one, but with deferred data its URI is not read again.
     */
    private void nextConflict(ImporterTask.ImportTypeEnum type, Exchange.Data data) {
        ImporterTask task = new ImporterTask(this, type, data);
        task.execute(intent);
    }
}
