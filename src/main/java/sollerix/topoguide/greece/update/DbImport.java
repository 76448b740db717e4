/*
 * Imports tracks, waypoints and purchase flags from an external sollerix/adventures/adventures
 * SQLite file into the app's own adventures database. The constructor finds a sollerix folder
 * through persisted URI grants or an SD card scan. Unless onlyDefinition is set, it asks the user
 * first, and it asks for folder access when the folder is not writable. updateAdventuresFinal
 * shows a DialogImport and starts FileCopyTask, which copies the file to a local temp database.
 * AdventureTask then merges its rows, and onDatabaseImported closes the dialog and records the
 * status. The root and dialog fields carry state across these asynchronous steps.
 */
package sollerix.topoguide.greece.update;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.db.Database;
import sollerix.lib.db.DynamicDb;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.IDbImport;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.settings.Preferences.ImportTypeEnum;
import sollerix.lib.storage.SdCard;
import sollerix.lib.storage.SdCards;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.SystemDialog;
import sollerix.lib.utils.SystemDialog.DialogMessageInterface;
import sollerix.topoguide.greece.AppImplementation;
import sollerix.topoguide.greece.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DbImport implements IDbImport {
    private ActivityStart activty;

    /**
     * When true, the yes/no/later prompt is skipped and a successful import leaves the
     * import-status preferences untouched.
     */
    private final boolean onlyDefinition;

    public DbImport(Activity activty, boolean onlyDefinition) {
        this.onlyDefinition = onlyDefinition;

        // Any other Activity leaves the object inert: root stays null and no prompt is shown.
        if (activty instanceof ActivityStart) {
            this.activty = (ActivityStart)activty;
            root = checkStoragePermission();
            // If no sollerix folder is found through a grant or on an SD card, nothing is offered.
            if(root == null) return;

            if(onlyDefinition){
                this.updateAdventures();
            } else {
                Preferences p = Preferences.instance();
                // Automatic mode proceeds only while at least one import status is not No. It
                // prompts only while the adventures status is None, so answering Later, which
                // changes nothing, brings the prompt back on the next construction.
                if(p.getImportAdventuresStatus() != ImportTypeEnum.No
                        || p.getImportTopoNavigatorStatus() != ImportTypeEnum.No) {
                    root = checkStoragePermission();
                    if(root == null) return;
                    if(p.getImportAdventuresStatus() == Preferences.ImportTypeEnum.None)
                        this.updateAdventures();
                }
            }
        }
    }


    private void updateAdventures() {
        if(onlyDefinition) {
            this.updateAdventuresAsk();
        }else {
            // Yes continues, no stores No so the constructor stops offering the import, and later
            // leaves the status as it was.
            SystemDialog ad = new SystemDialog(activty);
            ad.setButtons(R.string.label_yes, R.string.label_no, R.string.label_later);
            ad.setMessage(R.string.msg_import_database_adventures);
            ad.setOnDialogMessageListener(new DialogMessageInterface() {
                @Override
                public void onPositive() {
                    updateAdventuresAsk();
                }

                @Override
                public void onNegative() {
                    Preferences.instance().setImportAdventuresStatus(ImportTypeEnum.No);
                }

                @Override
                public void onNeutral() {
                }
            });
            ad.show();
        }
    }

    private void updateAdventuresAsk() {
        // A writable root goes straight to the import; otherwise the user is asked to allow folder
        // access first.
        if(root.canWrite()){
            this.updateAdventuresFinal();
        } else {
            SystemDialog ad = new SystemDialog(activty);
            ad.setButtons(R.string.label_yes, R.string.label_no);
            ad.setMessage(R.string.msg_import_database_permission);
            ad.setOnDialogMessageListener(new DialogMessageInterface() {
                @Override
                public void onPositive() {
                    updateAdventuresAskForPermission();
                }

                @Override
                public void onNegative() {
                    Preferences.instance().setImportAdventuresStatus(ImportTypeEnum.No);
                }

                @Override
                public void onNeutral() {
                }
            });
            ad.show();
        }
    }

    private void updateAdventuresAskForPermission() {
        // Passes this IDbImport and the current root folder's name to the activity's
        // folder-permission request.
        activty.requestFolderPermission(this, root.getName());
    }

    /**
     * Replaces root with the tree at the given Uri and retries the final step, so the name and
     * writability checks run again on it.
     */
    @Override
    public void importData(Uri uri) {
        root = DocumentFile.fromTreeUri(activty, uri);
        this.updateAdventuresFinal();
    }

    private DocumentFile root;

    private DialogImport dialog;

    /**
     * Requires a writable root named exactly sollerix that contains adventures/adventures. If any
     * check fails, the method returns without a dialog or a message.
     */
    private void updateAdventuresFinal() {
        if (root != null && root.canWrite()) {
            String rootName = root.getName();
            if (rootName != null && rootName.equals("sollerix")) {
                DocumentFile df = root.findFile("adventures");
                if (df != null && df.exists()) {
                    df = df.findFile("adventures");
                    if (df != null && df.exists()) {
                        // The dialog must be assigned before FileCopyTask is built, because the
                        // task's constructor reads dbImport.dialog and calls it.
                        this.dialog = new DialogImport();
                        this.dialog.setParams(activty.getString(R.string.label_importing_data));
                        this.dialog.show(activty.getFragmentManager(), "ImportDb");

                        FileCopyTask fc = new FileCopyTask(this, DbTypeEnum.Adventures, df);
                        // The copy target is the app's database path for the name temp, which
                        // AdventureTask later opens by the same path.
                        fc.execute(activty.getDatabasePath("temp").getAbsolutePath());
                    }
                }
            }
        }
    }

    private void onFileCopy(DbTypeEnum type, String db){
        // A null path from the copy task means the copy failed, so the dialog is closed and no
        // merge runs.
        if(db == null) {
            if(dialog != null){
                dialog.dismiss();
                this.dialog = null;
            }
            return;
        }
        new AdventureTask(this).execute(db);
    }

    /**
     * Always closes the progress dialog. On failure nothing else changes, so the statuses keep
     * their previous values.
     */
    private void onDatabaseImported(DbTypeEnum type, boolean importSuccess){
        if(this.dialog != null){
            this.dialog.dismiss();
            this.dialog = null;
        }

        if(importSuccess){
            activty.refreshAdventures();

            // With onlyDefinition the adventure list is refreshed but the preferences are left
            // unchanged.
            if(onlyDefinition) return;

            Preferences p = Preferences.instance();

            // AdventureTask always reports Adventures, so in this code only the adventures status
            // is set to Yes here.
            if(type == DbTypeEnum.Adventures)
                p.setImportAdventuresStatus(ImportTypeEnum.Yes);
            else
                p.setImportTopoNavigatorStatus(ImportTypeEnum.Yes);

            p.setDatabaseImportCheck(2);

        }
    }

    /**
     * Searches in three stages. First it looks for a persisted write grant whose Uri equals the
     * stored external path, ignoring case, and resolves to an existing folder. Next it takes any
     * write grant, storing its Uri as the new path before checking it. Finally it scans the SD
     * cards alone.
     */
    private DocumentFile checkStoragePermission() {
        Preferences p = Preferences.instance();
        String dbUrl = p.getExternalContentPath();

        final ContentResolver resolver = activty.getContentResolver();
        List<UriPermission> _permissions = resolver.getPersistedUriPermissions();
        for(UriPermission permission: _permissions){
            if (!permission.isWritePermission()) continue;
            String uri = permission.getUri().toString();
            if(!dbUrl.equalsIgnoreCase(uri)) continue;

            DocumentFile r = this.checkFolder(permission.getUri());
            if(r != null && r.exists()){
                return r;
            }
        }

        for(UriPermission permission: _permissions){
            if (!permission.isWritePermission()) continue;
            // The path is overwritten for every write grant tried, so if none resolves, the last
            // one tried stays stored.
            p.setExternalContentPath(permission.getUri().toString());
            DocumentFile r = this.checkFolder(permission.getUri());
            if(r != null) return r;
        }

        return this.checkFolder(null);
    }

    /**
     * A null uri goes straight to the SD card scan. A tree not named sollerix also falls through
     * to the scan, so a non-null result may come from either source.
     */
    private DocumentFile checkFolder(Uri uri) {
        DocumentFile r = null;
        if (uri != null) r = DocumentFile.fromTreeUri(activty, uri);

        if (r != null) {
            String rootName = r.getName();
            if (rootName != null && rootName.equals("sollerix")) {
                if (r.exists()) return r;
            }
        }

        SdCards cards = new SdCards("");

        for (SdCard card : cards) {
            // Returns the first card that has a sollerix directory, wrapped as a file-based
            // DocumentFile.
            File df = new File(card.getPath() + "/sollerix");
            if (df.exists()) return DocumentFile.fromFile(df);
        }

        return null;
    }

    private enum DbTypeEnum {Adventures, TopoNavigator}

    /**
     * Copies the external file to a local path in the background. The result is that path on
     * success and null on any failure.
     */
    private static class FileCopyTask extends AsyncTask<String, Integer, String> {

        private int max;
        private String text = null;
        private final DocumentFile file;
        private final DialogImport dialog;
        private final DbTypeEnum type;
        private final DbImport dbImport;

        FileCopyTask(DbImport dbImport, DbTypeEnum type, DocumentFile file) {
            this.dbImport = dbImport;
            this.dialog = dbImport.dialog;
            // Only the first progress row is used while copying.
            this.dialog.setSecondRowVisible(false);
            this.type = type;
            this.file = file;
            this.text = dbImport.activty.getString(R.string.label_import_copying);
        }

        @Override
        protected void onPostExecute(String db) {
            dbImport.onFileCopy(type, db);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The first update applies the text and maximum. After that, text is null and max is
            // 0, which DialogImport ignores, so later updates only move the bar.
            this.dialog.setText1(this.text);
            this.dialog.setProgressValue1(max, values[0]);
            max = 0;
            text = null;
        }

        @Override
        protected String doInBackground(String... params) {
            final String localDb = params[0];

            final File adventuresFile = new File(localDb);
            // A stale temp file that cannot be deleted aborts the copy.
            if (adventuresFile.exists()){
                if(adventuresFile.delete() == false){
                    return null;
                }
            }

            InputStream is;
            try {
                is = dbImport.activty.getContentResolver().openInputStream(file.getUri());
                // The stream's available() count becomes the bar's maximum.
                max = is.available();
            } catch (Exception ex) { return null; }


            try {
                OutputStream os;
                try {
                    os = new FileOutputStream(localDb);
                    try {
                        final byte[] buf = new byte[1024];
                        int copiedCnt = 0, cnt;
                        // Copies in 1024-byte chunks and reports the running total, so a 3000-byte
                        // file reports 1024, 2048 and then 3000.
                        while (true) {
                            cnt = is.read(buf);
                            if (cnt <= 0) break;

                            os.write(buf, 0, cnt);
                            copiedCnt += cnt;
                            super.publishProgress(copiedCnt);
                        }
                    } catch (Exception e) {
                        return null;
                    } finally {
                        try {
                            // A failing close also returns null, so the caller treats the copy as
                            // failed.
                            os.close();
                        } catch (IOException e) {
                            return null;
                        }
                    }
                } catch (Exception e) {
                    return null;
                }

            } finally{
                try {
                    is.close();
                } catch (IOException ignored) {
                }

            }

            return localDb;
        }
    }

    /**
     * Merges the copied database into the adventures database in three phases: tracks, then
     * waypoints, then marking the listed app ids as installed. Returns false only when the temp
     * file is missing.
     */
    private static class AdventureTask extends AsyncTask<String, Integer, Boolean> {

        private DbImport dbImport;

        private DialogImport dialog;

        private int max;

        private String text = null;

        AdventureTask(DbImport dbImport) {
            this.dbImport = dbImport;
            this.dialog = dbImport.dialog;
        }

        private void setText(int resourceId){
            this.text = dbImport.activty.getString(resourceId);
        }

        private void setProgreess2(int maximum, int current) {
            // The leading -1 makes onProgressUpdate leave the first row alone and show maximum and
            // current in the second row.
            super.publishProgress(-1, maximum, current);
        }

        @Override
        protected void onPostExecute(Boolean importSuccess) {
            this.dbImport.onDatabaseImported(DbTypeEnum.Adventures, importSuccess);
            // Drops the back-reference once the result has been delivered.
            this.dbImport = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Negative first values skip the first row, so a second-row update never resets its
            // text or maximum.
            if (values[0] >= 0) {
                this.dialog.setText1(this.text);
                this.dialog.setProgressValue1(max, values[0]);
                max = 0;
                text = null;
            }

            // Only the three-value form shows the second row; any single-value update, such as the
            // one after a track is saved, hides it again.
            if (values.length == 3) {
                this.dialog.setSecondRowVisible(true);
                this.dialog.setProgressValue2(values[1], values[2]);
            } else {
                this.dialog.setSecondRowVisible(false);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String localDb = params[0];

            File _file = new File(localDb);
            if (_file.exists() == false) return false;

            // -1 turns the first bar indeterminate while the tracks load, and the track count
            // replaces it afterwards.
            max = -1;

            this.setText(R.string.label_loading_tracks);
            super.publishProgress(0);

            String dbPath = _file.getAbsolutePath();

            //open the copied database for importing
            DynamicDb dynTopoNavigatorDb = new DynamicDb(dbPath);
            SQLiteDatabase liteTopoNavigatorDb = dynTopoNavigatorDb.getWritableDatabase();

            SqlDatabase topoNavigatorDb = SqlDatabase.open(liteTopoNavigatorDb);

            Tracks tracks = new Tracks(topoNavigatorDb, true);
            max = tracks.size();

            this.setText(R.string.label_import_tracks);
            super.publishProgress(0);

            //save imported tracks to the adventures db
            SqlDatabase sollerixDb = Database.openAdventuresWriteble();
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                // Tracks are matched by lowercase name and a name already present is skipped, so
                // repeating the import adds no duplicates by name.
                String sql = "select count(_id) from tracks where LOWER(name) = ?";
                int c = 0;
                Cursor cursor = sollerixDb.rawQuery(sql, new String[]{track.getName().toLowerCase(Locale.ROOT)});
                if(cursor.moveToFirst()) c = cursor.getInt(0);
                cursor.close();
                if(c <= 0){
                    // The id and app id are zeroed, and the track is stored as visible and
                    // unchecked.
                    track.setId(0);
                    track.setAppId(0);
                    track.setVisible(true);
                    track.setChecked(false);
                    // Point-by-point progress of the save goes to the second row through
                    // setProgreess2.
                    track.save(sollerixDb, true, new Track.PointsSaveListener() {
                        @Override
                        public void onSaveTrackPoint(int total, int saved) {
                            setProgreess2(total, saved);
                        }
                    });

                    // Progress is published only for inserted tracks, so skipped tracks leave the
                    // bar where it was.
                    super.publishProgress(i + 1);
                }
            }
            sollerixDb.close();

            liteTopoNavigatorDb.close();

            //reopen the copied database for importing
            dbPath = _file.getAbsolutePath();
            // Each phase opens a fresh handle on the copied file after the previous handle is
            // closed.
            dynTopoNavigatorDb = new DynamicDb(dbPath);
            liteTopoNavigatorDb = dynTopoNavigatorDb.getWritableDatabase();

            topoNavigatorDb = SqlDatabase.open(liteTopoNavigatorDb);

            max = -1;
            this.setText(R.string.label_loading_points);
            super.publishProgress(0);

            final WayPoints wayPoints = new WayPoints(topoNavigatorDb, true);
            sollerixDb = Database.openAdventuresWriteble();

            max = wayPoints.size();
            this.setText(R.string.label_importing_pois);
            super.publishProgress(0);

            for (int i = 0; i < wayPoints.size(); i++) {
                final WayPoint wpt = wayPoints.get(i);
                // Waypoints follow the same rule as tracks: a case-insensitive name match skips
                // the row, and new rows get zeroed ids.
                String sql = "select count(_id) from wpoints where LOWER(name) = ?";
                int c = 0;
                Cursor cursor = sollerixDb.rawQuery(sql, new String[]{wpt.getName().toLowerCase(Locale.ROOT)});
                if(cursor.moveToFirst()) c = cursor.getInt(0);
                cursor.close();
                if(c <= 0){
                    wpt.setId(0);
                    wpt.setAppId(0);
                    wpt.setVisible(true);
                    wpt.setChecked(false);
                    wpt.save(sollerixDb);
                    super.publishProgress(i + 1);
                }

            }

            sollerixDb.close();

            liteTopoNavigatorDb.close();

            max = -1;
            this.setText(R.string.label_import_applications);
            super.publishProgress(0);

            dbPath = _file.getAbsolutePath();

            dynTopoNavigatorDb = new DynamicDb(dbPath);
            liteTopoNavigatorDb = dynTopoNavigatorDb.getWritableDatabase();

            topoNavigatorDb = SqlDatabase.open(liteTopoNavigatorDb);

            ArrayList<Integer> ids = new ArrayList<>();
            {
                // Collects every distinct app_id from the copied adventures table and skips values
                // that cannot be read as integers.
                Cursor cursor = topoNavigatorDb.rawQuery(" SELECT DISTINCT app_id FROM adventures", null);
                while (cursor.moveToNext()) {
                    int v = 0;
                    try{
                        v = cursor.getInt(0);
                        ids.add(v);
                    } catch (Exception ignored) { }
                }
            }
            liteTopoNavigatorDb.close();

            // Each id found among the known adventures gets purchase type 3, and the SKU matching
            // that adventure's tag is flagged installed. Unknown ids are ignored, and all SKU
            // changes are saved once.
            if(ids.size() > 0) {
                AppImplementation p = (AppImplementation) AppBase.instance().getAppImplementation();
                AdventureTags a = p.getRegions(AppBase.context(), false).getAllAdventures();
                if(a.size() > 0) {
                    Skus skus = new Skus();
                    for(int id : ids) {
                        AdventureTag adventure = a.byId(id);
                        if (adventure == null) continue;
                        adventure.setPurchaseType(3);
                        Sku s = skus.getByProduct(adventure.getTag());
                        if(s != null) s.setInstalled(true);
                    }
                    skus.save();
                }
            }

            return true;
        }
    }

}
