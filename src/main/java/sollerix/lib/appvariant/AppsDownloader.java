/*
 * Refreshes the downloaded regions file at most once every 12 hours and tells a listener which
 * adventure tags are new. download checks isDownloadDue; if nothing is due the listener is told at
 * once, otherwise DownloadTask copies the server file to the apps path in the background and its
 * onPostExecute hands the result to response. response records the attempt time, compares the
 * loaded Regions timestamp with the last one seen, and calls raiseEvent exactly once, either with
 * the added tags or with nothing new. Two preference values carry state between runs:
 * appLoaderTime, the last attempt, and webLoaderTime, the last regions timestamp seen.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.FileUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppsDownloader {

    private final String fileName;
    private final AppDownloaderListener listener;
    /**
     * Holds the time of the last finished response, in the unit written by response; zero means no
     * completed attempt and forces a download.
     */
    private final String SETTINGS_LOADER_KEY = "appLoaderTime";
    private boolean hasLocalFile;

    public AppsDownloader(AppDownloaderListener listener) {
        this.listener = listener;

        fileName = Storage.getAppsXmlPath();
    }

    public void download() {
        AppBase.instance().init();

        if (!isDownloadDue()) {
            raiseEvent();
        } else {
            // Cleared before the task starts, so if the task never reaches response the next
            // download() finds zero and tries again.
            Preferences.instance().setLong(SETTINGS_LOADER_KEY, (long) 0);
            (new DownloadTask(this)).execute();
        }
    }

    /**
     * Due when the file is missing, when no attempt time is stored, or when more than 43200
     * seconds have passed; example: stored 1000 and current 44201 differ by 43201, so a download
     * is due.
     */
    private boolean isDownloadDue() {
        File newApps = new File(fileName);

        if (!newApps.exists()) {
            return true;
        }
        hasLocalFile = false;

        // download again only after 12 hours
        long old = Preferences.instance().getLong(SETTINGS_LOADER_KEY, (long) 0);
        if (old == 0) {
            return true;
        }

        long current = new DateTime().getTime() / 1000;

        return current - old > 12 * 60 * 60;
    }

    /**
     * A zero timestamp never counts as newer. The stored webLoaderTime is read only when
     * hasLocalFile is set; otherwise old stays zero and any nonzero timestamp is accepted and
     * stored.
     */
    private boolean isNewer(long timeStamp) {
        if (timeStamp == 0) {
            return false;
        }

        long old = 0;
        Preferences preferences = Preferences.instance();

        if (hasLocalFile) {
            old = preferences.getLong("webLoaderTime", (long) 0);
        }
        if (old == 0 || timeStamp > old) {

            preferences.setLong("webLoaderTime", timeStamp);

            return true;
        }

        return false;
    }

    private void response(Response response) {
        // Written before success is checked, so a failed download also waits the full 12 hours
        // before the next try.
        Preferences.instance().setLong(SETTINGS_LOADER_KEY, new DateTime().getTime() / 1000);

        boolean hasNew = false;
        if (response.success) {
            Regions regions = new Regions();
            regions.load(true);
            hasNew = true;
            // News is reported only for a newer timestamp with at least one added tag; in every
            // other case hasNew ends false and the plain event below is raised instead.
            if (!isNewer(regions.getTime())) {
                hasNew = false;
            } else {
                AdventureTags added = regions.getNew();
                if (added.size() > 0) {
                    raiseEvent(true, added);
                } else {
                    hasNew = false;
                }
            }
        }

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                // reload the selected tags on the main thread
                Shared.getConfig().selectedTags().load();
            }
        }, 250);

        // Prevents a second notification after the listener has already received the added tags.
        if (hasNew) {
            return;
        }

        raiseEvent();
    }

    private void raiseEvent() {
        raiseEvent(false, null);
    }

    private void raiseEvent(boolean hasNew, AdventureTags apps) {
        if (listener == null) {
            return;
        }
        listener.onDownloaded(hasNew, apps);
    }

    /**
     * On success data is the local file path; the one-argument constructor marks a failure whose
     * data is the error text.
     */
    private static class Response {
        final boolean success;
        final String data;

        Response(String data) {
            this(false, data);
        }

        Response(boolean success, String data) {
            this.success = success;
            this.data = data;
        }
    }

    private static class DownloadTask extends AsyncTask<Void, Void, Response> {
        private final String fileName;
        private final AppsDownloader downloader;
        private final String errorString;

        DownloadTask(AppsDownloader downloader) {
            this.downloader = downloader;

            this.fileName = downloader.fileName;
            this.errorString = AppBase.context().getString(R.string.msg_http_error);
        }

        @Override
        protected void onPostExecute(Response success) {
            downloader.response(success);
        }

        @Override
        protected Response doInBackground(Void... params) {
            int BUFFER_SIZE = 2048;
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection con = null;


            try {
                URL url = new URL("https://www.maps-provider.example/apps/" + Shared.getConfig().regionsSourceUrl());

                con = WebClient.createConnection(url, 30, 30, WebClient.ActionType.None);

                if (con == null) {
                    return new Response(errorString);
                }

                con.connect();

                // Any status other than 200 fails, with the code and the server message appended
                // to the error text.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new Response(errorString + "\n" + con.getResponseCode() + " " + con.getResponseMessage());
                }
                FileUtils.createFolder(fileName);
                // The previous file is deleted before writing; if deletion fails, the task fails
                // with an empty message and the old file stays in place.
                File oldFile = new File(fileName);
                if (oldFile.exists()) {
                    if (!oldFile.delete()) {
                        return new Response(false, "");
                    }
                }

                // download the file
                in = con.getInputStream();
                out = new FileOutputStream(fileName);

                byte data[] = new byte[BUFFER_SIZE];

                // Copies in 2048-byte chunks until read returns -1, writing only count bytes of
                // each chunk.
                for (; ; ) {
                    int count = in.read(data);

                    if (count == -1) {
                        break;
                    }

                    out.write(data, 0, count);
                }
                try {
                    out.close();
                    in.close();
                } catch (IOException ignored) {
                }

                return new Response(true, fileName);
            } catch (Exception ex) {
                // Any exception, including a malformed URL or a broken stream, becomes a failed
                // Response carrying its message.
                return new Response(ex.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }

                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }

                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    public static String getMessageHeader(Context context, AdventureTags apps) {
        // The plural header is used only for more than one tag; zero or one tag gets the singular
        // string.
        if (apps.size() > 1) {
            return context.getString(R.string.msg_new_apps_top_many);
        }
        return context.getString(R.string.msg_new_apps_top_one);
    }

    /**
     * Example with tags A and B and inclBottom set: header, blank line, "    • A", newline, "    •
     * B", blank line, then the plural footer; addSlash puts a newline before every item except the
     * first.
     */
    public static String getMessageFull(Context context, AdventureTags apps, boolean inclBottom) {
        StringBuilder sb = new StringBuilder();

        sb.append(getMessageHeader(context, apps)).append("\n\n");
        boolean addSlash = false;
        for (AdventureTag app : apps) {
            if (addSlash) {
                sb.append("\n");
            } else {
                addSlash = true;
            }

            sb.append("    \u2022 ").append(app.getName());
        }

        if (inclBottom) {
            sb.append("\n\n");
            if (apps.size() > 1) {
                sb.append(context.getString(R.string.msg_new_apps_bottom_many));
            } else {
                sb.append(context.getString(R.string.msg_new_apps_bottom_one));
            }
        }

        return sb.toString();
    }

    public interface AppDownloaderListener {
        void onDownloaded(boolean hasNew, AdventureTags newApps);
    }

}
