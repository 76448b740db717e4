/*
 * Shows a progress dialog that cannot be cancelled by back or outside touch, and runs a chain of
 * background downloads. The chain is: the main file from the download type's URL, then
 * per-language info files, then per-language user manual files, then a sites XML that is parsed
 * into the sites database. Each task's onPostExecute starts the next stage through informDownload,
 * informInfoDownload, informHelpDownload and informSiteDownload. A task that returns an error
 * string ends the chain through showError. setParams must run before the dialog is created,
 * because onCreateDialog reads downloadType and version and starts the first task. The listener
 * hears the outcome, and the dialog dismisses itself 500 ms later.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.AppLogin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivitySites;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonObject;
import sollerix.lib.maps.data.adventures.PoiLinks;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photos;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region;
import sollerix.lib.sites.Regions;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SitesXmlParser;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.WakeUp;
import sollerix.lib.validation.DeviceIDFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class DialogDownload extends DialogFragment {
    /**
     * Languages that info and help files may exist in; getLanguages matches the device language
     * against this list.
     */
    private final static String[] languages = {"en", "el", "fr"};
    /**
     * Static, so it is shared by all instances; it is set in onCreateDialog and cleared in
     * onDismiss, so it is true while any such dialog is alive.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    private Version version;
    private DownloadType downloadType;
    private ProgressBar progressBar;
    private TextView txt;
    /**
     * When set through setOnlyData, the info, help and site tasks return null at once, so only the
     * main file is fetched and the chain still runs through to informSiteDownload.
     */
    private boolean onlyData;

    /**
     * References to the running stage are kept so cancelDownload can stop whichever one is active;
     * each is assigned when its stage starts.
     */
    private DownloadTask downloadTask;
    private DownloadInfoTask downloadInfoTask;
    private DownloadHelpTask downloadHelpTask;
    private DownloadSiteTask downloadSiteTask;
    private DownloaderListener listener;
    private Activity activity;

    /**
     * Mutates the passed DownloadType: downloadData copies the update's data flag. downloadMap is
     * forced true for one provider type and is otherwise copied from the update's map flag. A null
     * version falls back to Version.load().
     */
    public void setParams(DownloadType type, Version version) {
        this.downloadType = type;
        if (version == null) version = Version.load();
        this.version = version;
        this.downloadType.downloadData = version.getUpdate().getData();

        if (Shared.getConfig().applicationProvider() == Shared.ProviderType.Ubicarta) {
            this.downloadType.downloadMap = true;
        } else {
            this.downloadType.downloadMap = this.version.getUpdate().getMap();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before the superclass call so isRunning reports false as soon as dismissal
        // begins, whichever path led to it.
        running = false;
        Shared.orientationReset(activity);

        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set here rather than in setParams so the flag only covers a dialog that is actually
        // being built.
        running = true;

        activity = super.getActivity();

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_download, null);
        txt = layout.findViewById(R.id.txtDescription);
        progressBar = layout.findViewById(R.id.progressBar);
        // Bar runs 0 to 100, matching the percentages the tasks publish.
        progressBar.setMax(100);

        String applicationName;
        if (Shared.getConfig().hasRegions()) {
            applicationName = Shared.getConfig().selectedTags().applicationShortText(Version.getApplicationTag());
        } else {
            applicationName = activity.getString(R.string.app_name);
        }
        // A non-empty name gets a ": " separator, so "Guide" and title "Maps" give the dialog
        // title "Guide: Maps".
        if (applicationName != null && applicationName.length() > 0) applicationName = applicationName + ": ";
        String sText = applicationName + downloadType.title;

        View vTitle = DialogHelper.setDialogTitle(inflater, sText);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelDownload();
            }
        });

        // Reports the back-key release as handled; together with setCancelable(false) and no
        // outside-touch cancel, the Cancel button is the only way a user stops the chain.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });

        builder.setCustomTitle(vTitle);
        builder.setTitle(null);
        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The version is removed from the selected tags before the first request starts, then the
        // main download begins with the type's URL as its only parameter.
        Shared.getConfig().selectedTags().removeVersion(version);
        downloadTask = new DownloadTask(activity, downloadType);
        downloadTask.execute(downloadType.getUrl());

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because getDialog only returns the AlertDialog after onCreateDialog has
        // run.
        WakeUp.keepDialogAwake((AlertDialog) super.getDialog());
    }

    public void setOnlyData() {
        onlyData = true;
    }

    /**
     * Always returns two entries with "en" first. The second is the device language when it is in
     * the list and not English, else "el". For example "fr" gives {"en","fr"}, while "en" or an
     * unlisted "de" both give {"en","el"}.
     */
    private String[] getLanguages() {
        Locale loc = LocaleUtils.getLocale();
        String deviceLang = loc.getLanguage().toLowerCase(loc);

        String deviceLangFound = "";
        for (String lang : languages) {
            if (lang.equals(deviceLang)) {
                deviceLangFound = lang;
                break;
            }
        }
        if (deviceLangFound.length() == 0) deviceLangFound = "en";
        if (deviceLangFound.equals("en")) return new String[]{"en", "el"};
        return new String[]{"en", deviceLangFound};
    }

    /**
     * Fetches one info data file per language, splits each at a five-dash separator into a .dat
     * part and a .pics part, and registers the listed photos.
     */
    private class DownloadInfoTask extends AsyncTask<Void, Integer, String> {
        private HttpURLConnection con = null;
        private final DownloadType downloadType;
        private final Activity activity;
        /**
         * Timeouts are read once at construction, so preference changes during a run do not affect
         * it.
         */
        private final int connectionTimeout;
        private final int scriptTimeOut;

        public DownloadInfoTask(Activity activity, DownloadType type) {
            this.activity = activity;
            this.downloadType = type;

            Preferences preferences = Preferences.instance();
            this.connectionTimeout = preferences.getConnectionTimeOut();
            this.scriptTimeOut = preferences.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(Void... voids) {
            InputStream input = null;
            ByteArrayOutputStream output = null;
            OutputStream out = null;

            // Returning null here counts as success in onPostExecute, so a skipped stage still
            // moves the chain on to the help download.
            if (version != null && !version.getUpdate().getBook()) return null;
            if (onlyData) return null;

            String path = "https://downloads.example/topoguide_apps/" + Version.getApplicationTag() + "/";

            Photos photos = AppBase.instance().getPhotos();
            // The shared photo list is emptied first, so it ends up holding only photos from the
            // files fetched in this run.
            photos.clear();

            String sInfoSize = activity.getString(R.string.info_size);
            int infoVersion = Shared.getConfig().infoVersion();

            String[] languages = getLanguages();
            // Counts languages from 1 so the text can read "part 1 of 2", "part 2 of 2".
            int pos = 0;

            for (String sLanguage : languages) {
                pos++;
                // The remote name carries infoVersion but the local name built further down does
                // not. With tag "abc", infoVersion 3, size "s" and language "en", "abc_3_s_en.dat"
                // is fetched and saved as "abc_s_en.dat".
                String dataFileName = Version.getApplicationTag() + "_" + infoVersion + "_" + sInfoSize + "_" + sLanguage + ".dat";
                try {
                    URL url = new URL(path + dataFileName);
                    this.con = WebClient.createConnection(url, connectionTimeout, scriptTimeOut, WebClient.ActionType.None);
                    this.con.connect();
                    // A non-200 language is skipped without error; continue also skips the
                    // publishProgress(100) at the end of the loop body.
                    if (this.con.getResponseCode() != HttpURLConnection.HTTP_OK) continue;

                    int fileLength = this.con.getContentLength();
                    // A zero length is treated like -1 (unknown), which keeps percent updates from
                    // dividing by zero.
                    if (fileLength == 0) fileLength = -1;

                    // download the file
                    output = new ByteArrayOutputStream();

                    input = this.con.getInputStream();
                    byte[] data = new byte[2048];
                    int total = 0;
                    int count;
                    // Sends three values, which changeProgressBar treats as the "part x of y" text
                    // rather than a bar value.
                    publishProgress(-1, pos, languages.length);
                    while ((count = input.read(data)) != -1) {
                        // stop if the download was cancelled
                        if (isCancelled()) {
                            input.close();
                            try {
                                if (out != null) out.close();
                            } catch (IOException ignored) {
                            }
                            if (this.con != null) this.con.disconnect();
                            return null;
                        }
                        // publishing the progress....
                        if (fileLength > 0) { // only if total length is known
                            total += count;
                            // Percent of known length, for example 512 of 2048 bytes gives 25.
                            publishProgress(total * 100 / fileLength);
                        }
                        output.write(data, 0, count);
                    }

                    // the photo list follows a "-----" separator
                    byte[] bytes = output.toByteArray();
                    // Holds the index of the first of five consecutive dashes, or -1 when no
                    // separator is present.
                    int bytesFound = -1;
                    for (int i = 0; i < bytes.length - 3; i++) {
                        if (bytes[i] == '-' && bytes[i + 1] == '-' && bytes[i + 2] == '-' && bytes[i + 3] == '-' && bytes[i + 4] == '-') {
                            bytesFound = i;
                            break;
                        }
                    }

                    dataFileName = Version.getApplicationTag() + "_" + sInfoSize + "_" + sLanguage + ".dat";
                    String dataPathName = Storage.getInfoPath() + File.separator + dataFileName;
                    File data_dat = new java.io.File(dataPathName);
                    FileUtils.createFolder(data_dat);
                    if (data_dat.exists()) data_dat.delete();
                    try {
                        out = new java.io.FileOutputStream(data_dat);
                        // The main file gets the bytes before the separator, or the whole download
                        // when there is none.
                        int mainDatLen = bytesFound < 0 ? bytes.length : bytesFound;
                        out.write(bytes, 0, mainDatLen);
                    } catch (Exception ignored) {
                    }

                    // Only a separator found after the first byte produces a .pics file; that file
                    // keeps the leading dashes.
                    if (bytesFound > 0) {
                        dataFileName = Version.getApplicationTag() + "_" + sInfoSize + "_" + sLanguage + ".pics";
                        dataPathName = Storage.getInfoPath() + File.separator + dataFileName;
                        data_dat = new java.io.File(dataPathName);
                        FileUtils.createFolder(data_dat);
                        if (data_dat.exists()) data_dat.delete();
                        try {
                            out = new java.io.FileOutputStream(data_dat);
                            out.write(bytes, bytesFound, bytes.length - bytesFound);
                        } catch (Exception ignored) {
                        }

                        // Photo names start after the five separator bytes. For example
                        // "…-----a.jpg-----b.jpg" yields "a.jpg" and "b.jpg", each registered
                        // against the download base path.
                        String sPhotos = new String(bytes, bytesFound + 5, bytes.length - bytesFound - 5, StandardCharsets.UTF_8);
                        String[] unknown_photos = sPhotos.split("-----");
                        for (String strPhoto : unknown_photos) photos.addPhoto(strPhoto, path);
                    }
                } catch (Exception e) {
                    // A failure on one language is printed and the loop moves on to the next
                    // language.
                    e.printStackTrace();
                }
                publishProgress(100);
            }

            // Only a failure to save the book version or to remove the tag's version becomes an
            // error, so failed language downloads alone do not stop the chain.
            String sError = null;
            try {
                Version.saveBook();

                Shared.getConfig().selectedTags().removeVersion(Version.getApplicationTag());
            } catch (Exception e) {
                sError = e.getMessage();
            }

            // out and input hold only the last streams opened, so this closes whatever the final
            // iteration left.
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            if (input != null) try {
                input.close();
            } catch (IOException ignored) {
            }
            if (this.con != null) this.con.disconnect();


            return sError;
        }

        /**
         * Disconnecting first unblocks a read in progress, then cancel(true) marks the task
         * cancelled so the read loop returns null.
         */
        public void cancelRequest() {
            if (this.con != null) {
                try {
                    this.con.disconnect();
                } catch (Exception ignored) {
                }
            }
            super.cancel(true);
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The whole array is forwarded so three-value part messages reach changeProgressBar
            // intact.
            changeProgressBar(progress);
        }

        @Override
        protected void onPostExecute(String sError) {
            // A null result, including a skipped stage, starts the help stage.
            if (sError != null) showError(sError);
            else informInfoDownload(this.downloadType);
        }
    }

    /**
     * Fetches the user manual for each language from getLanguages into the data folder, then
     * records the help version.
     */
    private class DownloadHelpTask extends AsyncTask<Void, Integer, String> {
        private HttpURLConnection con = null;
        private final DownloadType downloadType;
        private final int connectionTimeout;
        private final int scriptTimeOut;

        public DownloadHelpTask(DownloadType type) {
            this.downloadType = type;

            Preferences preferences = Preferences.instance();
            this.connectionTimeout = preferences.getConnectionTimeOut();
            this.scriptTimeOut = preferences.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(Void... voids) {
            InputStream input = null;
            OutputStream out = null;

            // As in the info stage, a skip returns null so the chain continues to the site stage.
            if (version != null && !version.getUpdate().getHelp()) return null;
            if (onlyData) return null;

            String[] languages = getLanguages();
            int pos = 0;
            String sError = null;

            for (String sLanguage : languages) {
                String dataFileName = "user_manual_" + sLanguage + ".dat";
                URL url;
                try {
                    url = new URL("https://downloads.example/topoguide_apps/user_manual/" + dataFileName);
                    // A non-empty help path from the version overrides the default URL; it is a
                    // format string given the language. For example "manual/%s.dat" with "fr"
                    // becomes "manual/fr.dat" on the same download host.
                    if (version != null) {
                        String help = version.getWeb().getHelpPath();
                        if (help != null && help.length() > 0) {
                            String strFormat = String.format(help, sLanguage);
                            url = new URL("https://downloads.example/" + strFormat);
                        }
                    }
                } catch (Exception e) {
                    // A bad URL or format string stops the loop and becomes the error, which also
                    // keeps saveHelp from running.
                    sError = e.getMessage();
                    break;
                }

                try {
                    this.con = WebClient.createConnection(url, connectionTimeout, scriptTimeOut, WebClient.ActionType.None);
                    this.con.connect();
                    if (this.con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A missing language is skipped, and its progress step is skipped with it.
                        continue;
                    }

                    String dataPathName = Storage.getDataPath() + File.separator + dataFileName;
                    File data_dat = new java.io.File(dataPathName);
                    FileUtils.createFolder(data_dat);
                    if (data_dat.exists()) data_dat.delete();

                    input = this.con.getInputStream();
                    out = new java.io.FileOutputStream(data_dat);
                    byte[] data = new byte[2048];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // stop if the download was cancelled
                        if (isCancelled()) {
                            input.close();
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                            if (this.con != null) this.con.disconnect();
                            return null;
                        }
                        out.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Progress advances per language, so two languages give 50 then 100.
                ++pos;
                publishProgress(pos * 100 / languages.length);
            }

            // The help version is saved only when every URL could be built.
            if (sError == null) {
                try {
                    Version.saveHelp();
                } catch (Exception e) {
                    sError = e.getMessage();
                }
            }

            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            if (input != null) try {
                input.close();
            } catch (IOException ignored) {
            }
            if (this.con != null) this.con.disconnect();

            return sError;
        }

        public void cancelRequest() {
            if (this.con != null) {
                try {
                    this.con.disconnect();
                } catch (Exception ignored) {
                }
            }
            super.cancel(true);
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only the first value is passed, so the bar always takes this as a percentage.
            changeProgressBar(progress[0]);
        }

        @Override
        protected void onPostExecute(String sError) {
            if (sError != null) showError(sError);
            else informHelpDownload(this.downloadType);
        }
    }

    /**
     * Runs only for sites-type applications. It fetches "<tag>.xml" from the site base URL, parses
     * it into regions, replaces the regions and sites tables, and registers each site's photos.
     */
    private class DownloadSiteTask extends AsyncTask<String, Integer, String> {
        private HttpURLConnection con = null;
        private final DownloadType downloadType;
        private final int connectionTimeout;
        private final int scriptTimeOut;

        public DownloadSiteTask(DownloadType type) {
            this.downloadType = type;

            Preferences preferences = Preferences.instance();
            this.connectionTimeout = preferences.getConnectionTimeOut();
            this.scriptTimeOut = preferences.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream out = null;

            if (version != null && !version.getUpdate().getData()) return null;
            if (onlyData) return null;

            Shared.AppType appType = Shared.getConfig().applicationType();
            if (appType != Shared.AppType.Sites) return null;

            try {
                String sBaseSite = AppBase.instance().getSiteUrl();
                // A missing or empty base URL ends the stage as a success that changes nothing.
                if (sBaseSite == null) return null;
                if (sBaseSite.length() == 0) return null;

                String tag = Version.getApplicationTag();
                String dataFileName = tag + ".xml";
                String path = sBaseSite + tag + "/";

                String dataPathName = Storage.getDataPath() + File.separator + dataFileName;
                File data_dat = new java.io.File(dataPathName);
                FileUtils.createFolder(data_dat);
                // The old copy is deleted before the request, so a failed transfer leaves no stale
                // XML to parse.
                if (data_dat.exists()) data_dat.delete();

                try {
                    URL url = new URL(path + dataFileName);
                    this.con = WebClient.createConnection(url, connectionTimeout, scriptTimeOut, WebClient.ActionType.None);
                    this.con.connect();
                    // A non-200 reply returns null, so the chain finishes as a success and the
                    // database is left as it was.
                    if (this.con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

                    int fileLength = this.con.getContentLength();
                    if (fileLength == 0) fileLength = -1;

                    input = this.con.getInputStream();
                    out = new java.io.FileOutputStream(data_dat);
                    byte[] data = new byte[2048];
                    int count;
                    int total = 0;
                    while ((count = input.read(data)) != -1) {
                        // stop if the download was cancelled
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        out.write(data, 0, count);

                        if (fileLength > 0) {
                            total += count;
                            publishProgress(total * 100 / fileLength);
                        }
                    }
                } catch (Exception ignored) {
                    // transfer errors are not reported; whatever was saved gets parsed below
                }

                // -2 and -3 switch the message to reading and then saving, and as negative values
                // they also make the bar indeterminate.
                publishProgress(-2);
                Regions regions = SitesXmlParser.open(data_dat);
                // The XML is only an intermediate file and is removed once parsed.
                if (data_dat.exists()) data_dat.delete();
                publishProgress(-3);
                int total = regions.size();
                // An empty parse leaves the existing tables untouched instead of clearing them.
                if (total == 0) return null;
                int pos = 0;
                Photos photos = AppBase.instance().getPhotos();
                String photoPath = path + "img/";
                SqlDatabase database = Database.openSitesWriteble();
                // Both tables are emptied before the insert loop, so the parsed regions fully
                // replace the stored ones.
                database.execSQL("delete from regions");
                database.execSQL("delete from sites");
                for (Region region : regions) {
                    region.save(database);
                    for (Site site : region.getSites()) {
                        String[] strPhotos = site.getPhotos();
                        for (String photo : strPhotos) photos.addPhoto(photo, photoPath);
                    }
                    // Progress per saved region, so 4 regions give 25, 50, 75 and 100.
                    publishProgress(++pos * 100 / total);
                }
                database.close();

                ActivitySites.refresh();
            } catch (Exception e) {
                // Any parse or database exception message is passed to showError and ends the
                // chain.
                return e.getMessage();
            } finally {
                try {
                    if (out != null) out.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                if (this.con != null) this.con.disconnect();
            }

            return null;
        }

        public void cancelRequest() {
            if (this.con != null) {
                try {
                    this.con.disconnect();
                } catch (Exception ignored) {
                }
            }
            super.cancel(true);
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            // -2 and -3 change the message first; changeProgressBar then turns any negative value
            // into an indeterminate bar.
            int p = progress[0];
            if (p == -2) changeProgressText(R.string.label_wait_read_site);
            else if (p == -3) changeProgressText(R.string.label_wait_save_site);
            changeProgressBar(progress[0]);
        }

        @Override
        protected void onPostExecute(String sError) {
            // A null result finishes the chain through informSiteDownload.
            if (sError != null) showError(sError);
            else informSiteDownload(this.downloadType);
        }
    }

    /**
     * Downloads the main file named by the download type to its fileName. When a login is present,
     * it first asks a registration endpoint for a key to add to the URL.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private HttpURLConnection con = null;
        private final String errorString;
        private final DownloadType downloadType;
        private final int connectionTimeout;
        private final int scriptTimeOut;

        public DownloadTask(Activity activity, DownloadType type) {
            this.downloadType = type;
            // The message is read from the Activity at construction, so it can be used from the
            // background thread as the prefix of HTTP error results.
            this.errorString = activity.getString(R.string.msg_http_error);

            Preferences preferences = Preferences.instance();
            this.connectionTimeout = preferences.getConnectionTimeOut();
            this.scriptTimeOut = preferences.getScriptTimeOut();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream out = null;
            String sUrlParams = sUrl[0];

            AppLogin appLogin = AppLogin.load();
            // Registration is attempted only for a valid login with a non-empty user id; the
            // device UUID is part of the request path.
            if (appLogin.isValid() && appLogin.getUserId().length() > 0) {
                try {
                    String address = appLogin.getUserId();
                    String uuid = DeviceIDFactory.getDeviceUuid(AppBase.context());
                    String ip = "203.0.113.10";
                    int port = 15084;
                    URL url = new URL("https://" + ip + ":" + port + "/api/" + Version.getApplicationTag() + "/" + address + "/ios/register/" + uuid);

                    this.con = WebClient.createConnection(url, connectionTimeout, scriptTimeOut, WebClient.ActionType.None);
                    this.con.connect();

                    input = new BufferedInputStream(this.con.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(input));
                    StringBuilder total = new StringBuilder();
                    // Lines are joined without separators, which is enough for the JSON reply
                    // parsed below.
                    for (String line; (line = r.readLine()) != null; ) {
                        total.append(line);
                    }
                    String sResponse = total.toString();
                    JsonObject jsonObject = new JsonObject(sResponse);
                    String ck = jsonObject.getString("ck");
                    // A non-empty "ck" value is appended as a query parameter. For example "…?t=1"
                    // becomes "…?t=1&uuid=K1". Any failure here is printed and the main download
                    // proceeds without it.
                    if (ck != null && ck.length() > 0) sUrlParams += "&uuid=" + ck;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            try {

                // A null connection returns null, which onPostExecute treats as success and moves
                // on to the info stage.
                this.con = WebClient.createConnection(new URL(sUrlParams), connectionTimeout, scriptTimeOut, WebClient.ActionType.None, true);
                if (this.con == null) return null;

                this.con.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (this.con.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return errorString + " " + this.con.getResponseCode() + " " + this.con.getResponseMessage();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = this.con.getContentLength();


                // The target folder is created and any previous file deleted before writing, so a
                // partial old file is never appended to.
                FileUtils.createFolder(this.downloadType.fileName);
                File data_dat = new java.io.File(this.downloadType.fileName);
                if (data_dat.exists()) data_dat.delete();

                // download the file
                input = this.con.getInputStream();
                out = new java.io.FileOutputStream(this.downloadType.fileName);

                byte[] data = new byte[2048];
                // total is a long so total*100 cannot overflow on large files. For example
                // 30,000,000 of 60,000,000 bytes gives 50 after the int cast.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the download was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    out.write(data, 0, count);
                }
            } catch (Exception e) {
                // Connection or write failures return their message; the finally block still
                // closes both streams and disconnects.
                return e.getMessage();
            } finally {
                try {
                    if (out != null) out.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                if (this.con != null) this.con.disconnect();
            }

            return null;
        }

        public void cancelRequest() {
            if (this.con != null) {
                try {
                    this.con.disconnect();
                } catch (Exception ignored) {
                }
            }
            super.cancel(true);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            changeProgressBar(progress[0]);
        }

        @Override
        protected void onPostExecute(String sError) {
            // Success starts the info stage with the same DownloadType.
            if (sError != null) showError(sError);
            else informDownload(this.downloadType);
        }
    }

    /**
     * Cancels every stage still referenced and clears the references, then dismisses and notifies
     * the listener through showCancel.
     */
    private void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancelRequest();
            downloadTask = null;
        }

        if (downloadInfoTask != null) {
            downloadInfoTask.cancelRequest();
            downloadInfoTask = null;
        }

        if (downloadHelpTask != null) {
            downloadHelpTask.cancelRequest();
            downloadHelpTask = null;
        }

        if (downloadSiteTask != null) {
            downloadSiteTask.cancelRequest();
            downloadSiteTask = null;
        }

        dismissDialog();
        showCancel();
    }

    /**
     * The listener hears the error before the delayed dismissal is queued.
     */
    private void showError(String sLocalizedMessage) {
        if (listener != null) listener.onDownloadError(sLocalizedMessage);

        dismissDialog();
    }

    private void showCancel() {
        if (listener != null) listener.onDownloadCancel();

        dismissDialog();
    }

    /**
     * Each stage transition switches to an indeterminate bar with a new message, and stores the
     * new task so cancelDownload can reach it.
     */
    private void informDownload(DownloadType type) {
        progressBar.setIndeterminate(true);
        txt.setText(R.string.label_wait_server_info);
        downloadInfoTask = new DownloadInfoTask(activity, type);
        downloadInfoTask.execute();
    }

    private void informInfoDownload(DownloadType type) {
        progressBar.setIndeterminate(true);
        txt.setText(R.string.label_wait_server_help);
        downloadHelpTask = new DownloadHelpTask(type);
        downloadHelpTask.execute();
    }

    private void informHelpDownload(DownloadType type) {
        progressBar.setIndeterminate(true);
        txt.setText(R.string.label_wait_server_site);
        downloadSiteTask = new DownloadSiteTask(type);
        downloadSiteTask.execute();
    }

    /**
     * The final step after all stages: it notifies the listener, dismisses, and loads POI links
     * for the application tag.
     */
    private void informSiteDownload(DownloadType type) {
        if (listener != null) listener.onFileDownload(type);
        dismissDialog();
        PoiLinks.load(Version.getApplicationTag());
    }

    public void changeProgressText(int id) {
        txt.setText(id);
    }

    /**
     * Dismissal is posted to the main looper 500 ms later, which lets it be requested from
     * callbacks and leaves the last progress visible briefly. Any exception from dismiss is
     * ignored.
     */
    private void dismissDialog() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }, 500);
        } catch (Exception ignored) {
        }
    }

    /**
     * Three values (-1, part, count) only change the text, for example "part 2 of 2". Otherwise
     * the first value is used: a negative value makes the bar indeterminate, and 0 to 100 sets a
     * determinate position.
     */
    public void changeProgressBar(Integer... progress) {
        if (progress.length == 3) {
            String tmpTxt = super.getString(R.string.label_wait_server_info_part, progress[1], progress[2]);
            txt.setText(tmpTxt);
        } else {
            int value = progress[0];
            if (value < 0) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(value);
            }
        }
    }

    /**
     * The host's callbacks for the three outcomes: the full chain completed, a stage returned an
     * error, or the user pressed Cancel.
     */
    public interface DownloaderListener {
        void onFileDownload(DownloadType type);

        void onDownloadError(String sLocalizedMessage);

        void onDownloadCancel();
    }

    /**
     * A host context that implements DownloaderListener becomes the listener; other contexts leave
     * the current listener unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = ((DownloaderListener) context);
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Whichever of this call and onAttach runs last decides the listener, so a listener set before
     * attachment is replaced when the host implements the interface.
     */
    public void setOnDownloaderListener(DownloaderListener fragment) {
        listener = fragment;
    }
}
