/*
 * Fills a local tile cache for the selected raster map as an Android foreground service, either
 * fetching single tiles over HTTP inside a boundary or downloading and extracting a whole map
 * archive in the zip format. onStartCommand checks config, version, network and map type, then
 * registers a receiver for the notification's stop action. startService builds TileLevels on a
 * background thread and hands them to the main thread, which may ask the user before startDownload
 * launches worker chains that share the levels and the stopped counter. A one-second main-thread
 * timer refreshes the progress notification, and stopAll tears down the timer, foreground state
 * and receiver.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.TnHttpClient;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.os.StatusBar;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.INotificationService;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.NotificationManager;
import sollerix.lib.utils.ResourceImage;
import sollerix.lib.utils.SystemDialog;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.text.NumberFormat;

/**
 * Subclasses only supply getServiceName; the static running flag is shared by every instance and
 * exposed through isRunning.
 */
public abstract class TileDownloadService extends Service implements INotificationService {

    public static final String ARGS_FORCE = "args_force";
    public static final String ARGS_BOUNDARY = "args_boundary";
    public static final String START_COMMAND = "start_command";
    private static final String STOP_DOWNLOAD = "stopDownload";
    /**
     * Set true before work starts and cleared in stopAll and the zip callbacks; workers, the
     * main-thread handoff and the timer all return early once it is false.
     */
    private static boolean running = false;
    /**
     * Number of worker chains started together; doService ends the service only when this many
     * chains have run out of tiles or network.
     */
    private final int MAX_THREADS = 2;
    private int notificationId;
    private String notificationStopAction;
    /**
     * Makes stopAll call ActivityStart.nextDownload at most once per start, although both
     * stopService and onDestroy reach stopAll.
     */
    private boolean nextDownloadStarted;
    /**
     * Counts worker chains that have ended in the current pass; startDownload resets it to zero.
     */
    private int stopped = 0;
    private TileLevels levels;
    private boolean informUser = true;
    private Preferences prefs;
    private NumberFormat format;
    /**
     * Stored maximum zoom of the first download; zero or less means none is recorded yet, and the
     * value is passed to TileLevels as the minimum zoom.
     */
    private int generalTileDownloaded;
    private TnMapStorage storage;
    private TnHttpClient client;
    private MapItem mapItem;
    private Shared.MapFormat mapFormat;
    private Boundary boundary;
    /**
     * Written by the MapHandler callbacks and read by showStatus; null until the first onChange of
     * a download or extraction.
     */
    private ProgressInfo progressInfo;

    private Notification.Builder builder;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public String getNotificationId() {
        return "service_download_map";
    }

    @Override
    public String getNotificationName() {
        return super.getString(R.string.name_service_download_map);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract String getServiceName();

    /**
     * While first-download mode is configured or no first download is recorded, the command comes
     * from the START_COMMAND extra (0 when absent), or is First for a null intent such as a sticky
     * restart; otherwise it is Default.
     */
    private TileLevels.StartCommand getCommand(Intent intent) {
        if (Shared.getConfig().mapFirstDownload() || generalTileDownloaded <= 0) {
            if (intent != null) {
                return TileLevels.StartCommand.getValue(intent.getIntExtra(START_COMMAND, 0));
            } else
                return TileLevels.StartCommand.First;
        } else
            return TileLevels.StartCommand.Default;
    }

    /**
     * Puts the service in the foreground with the init text, then stops it 500 ms later through a
     * handler on the calling thread's looper, and returns the sticky result that onStartCommand
     * needs.
     */
    private int stopNull() {
        initNotification(0, 0, R.string.service_download_map_tiles_init, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TileDownloadService.super.stopSelf();
            }
        }, 500);
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        nextDownloadStarted = false;
        Shared.getConfig().selectedTags().removeVersion(Version.getApplicationTag());

        // The id also becomes the suffix of the stop action, so a unique id of 10 gives
        // notification 4109 and action "stopDownload4109".
        notificationId = Shared.getConfig().applicationUniqueId() + 4099;

        // Forced starts, null-intent restarts and region downloads skip the version check;
        // otherwise the service stops when the loaded version says the map needs no update.
        if (intent == null || intent.getBooleanExtra(ARGS_FORCE, false) || Shared.getConfig().mapRegionDownload()) {
        }
        else {
            Version version = Version.load();

            if (version != null && !version.getUpdate().getMap())
                return stopNull();
        }

        LocaleUtils.updateConfig(super.getApplication());

        if (Shared.getConfig().mapOverrideRegionDownload()) {
            return stopNull();
        }

        // The handler is set as the default for all threads, so it also covers the worker threads
        // started later.
        Thread.setDefaultUncaughtExceptionHandler((AppBase.instance()).getCustomExceptionHandler());

        if (Debug.dontDownloadTiles()) {
            super.stopSelf();
            return android.app.Service.START_STICKY_COMPATIBILITY;
        }

        generalTileDownloaded = Preferences.instance().getMapFirstDownload();

        prefs = Preferences.instance();
        mapItem = MapSource.instance().getMap(Preferences.getMapName());

        // Only raster maps are downloaded; any other map type ends the service at once.
        if (mapItem.getMapType() != Shared.MapType.Raster)
            return stopNull();

        mapFormat = Shared.getConfig().mapFormat();

        // In the per-tile format TileDownloadProgress holds the resume position and the completion
        // flag, so an already complete cache needs no work; the zip format does not use it here.
        if (mapFormat != Shared.MapFormat.ZipTiles) {
            TileDownloadProgress.init();

            if (TileDownloadProgress.isCompleted())
                return stopNull();
        }

        if (!prefs.hasInternetConnection()) {
            return stopNull();
        }

        notificationStopAction = STOP_DOWNLOAD + notificationId;

        // A region download reads its boundary from the ARGS_BOUNDARY string; when that is missing
        // or empty the field keeps whatever value it already had.
        if (Shared.getConfig().mapRegionDownload() && intent != null) {
            String str = intent.getStringExtra(ARGS_BOUNDARY);

            if (str != null && str.length() > 0)
                boundary = Boundary.fromString(str);
        }
        else {
            // The adventure boundary is widened by extendMeters; an absent or invalid one stops
            // the per-tile format, while the zip format carries on because it does not need a
            // boundary.
            boundary = Preferences.instance().getAdventureBoundary();

            if (boundary == null || !boundary.isValid()) {
                if (mapFormat != Shared.MapFormat.ZipTiles) {
                    super.stopSelf();
                    return android.app.Service.START_STICKY_COMPATIBILITY;
                }
            }
            else
                boundary = boundary.extendMeters();
        }

        // Integer formatting for the tile counts in the notification; the size prompt switches it
        // to two decimals only for the size text.
        format = NumberFormat.getInstance(LocaleUtils.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);

        if (mapFormat != Shared.MapFormat.ZipTiles) {
            client = new TnHttpClient(mapItem);
            storage = new TnMapStorage();
        }

        // The receiver listens only for this instance's stop action; from Android O on it is
        // registered as not exported, so only broadcasts from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            super.registerReceiver(stopServiceReceiver, new IntentFilter(notificationStopAction), RECEIVER_NOT_EXPORTED);
        else
            super.registerReceiver(stopServiceReceiver, new IntentFilter(notificationStopAction));

        // running must be set before startService, because startServiceOnMainThread and doService
        // return at once while it is false.
        running = true;
        startService(boundary, generalTileDownloaded, getCommand(intent), false);

        return android.app.Service.START_STICKY_COMPATIBILITY;
    }

    /**
     * One step of a worker chain: take the next tile from the shared levels and download it. A
     * chain ends when levels or the network is missing or no tile is left, and the chain that
     * brings stopped up to MAX_THREADS stops the service.
     */
    private void doService() {
        if (!running)
            return;

        if (levels == null || !prefs.hasInternetConnection()) {
            if (++stopped >= MAX_THREADS) {
                stopService();
            }
            return;
        }

        Tile tile = levels.next();

        if (tile == null) {
            if (++stopped >= MAX_THREADS) {
                // A First pass that did not cover every level leaves the completion flag unset so
                // a later start can continue; any other finished pass marks the cache complete.
                if (levels.getCommand() == TileLevels.StartCommand.First && !levels.isFull()) {

                }
                else
                    TileDownloadProgress.setCompleted(true, 0);
                stopService(true);
            }
            return;
        }

        downloadTile(tile);
    }

    /**
     * Records the saved tile as the resume position (a null tile leaves it unchanged), then
     * continues the chain on a fresh thread instead of recursing, so stack depth stays flat.
     */
    private void nextTile(Tile tile) {
        if (!running)
            return;

        if (tile != null)
            TileDownloadProgress.set(tile.getZoom(), tile.getX(), tile.getY());

        new Thread(new Runnable() {

            @Override
            public void run() {
                doService();
            }
        }).start();
    }

    /**
     * With additional download enabled and levels not full, a new pass starts at the zoom above
     * the current maximum with the Default command, for example from zoom 15 after a maximum of
     * 14. Clearing levels makes the timer show the init text until the new levels arrive.
     */
    private void stopService(boolean lastStop) {
        if (Shared.getConfig().mapAdditionalDownload() && !levels.isFull()) {
            startService(boundary, (levels.getMaxZoom() + 1), TileLevels.StartCommand.Default, true);
            levels = null;
        }
        else
            stopService();
    }

    /**
     * Makes up to five attempts per tile; a response shorter than 512 bytes or an IOException
     * counts as a failed attempt. After five failures the chain moves on with null, so the tile is
     * skipped and the resume position does not advance.
     */
    private void downloadTile(Tile tile) {
        if (tile == null) {
            nextTile(null);
            return;
        }

        org.oscim.core.Tile t = new org.oscim.core.Tile(tile.getX(), tile.getY(), (byte) tile.getZoom());

        byte[] data = null;

        for (int i = 0; i < 5; i++) {
            try {
                client.sendRequest(t, false);
                data = client.getData();
                client.requestCompleted(true);

                if (data != null && data.length >= 512)
                    break;
            } catch (IOException e) {
            }
        }

        if (data != null && data.length >= 512) {
            storage.saveFileToDisc(data, mapItem.getType(), tile.getZoom(), tile.getX(), tile.getY());
            nextTile(tile);
        }
        else
            nextTile(null);
    }

    /**
     * The zip format loads the version and downloads its archive, stopping if none is found. The
     * per-tile format builds TileLevels on a background thread and posts them to the main thread,
     * and a null boundary is passed on as null levels, which ends the service.
     */
    private void startService(Boundary boundary, int minZoom, TileLevels.StartCommand command, boolean newNotification) {
        initNotification(0, 0, R.string.service_download_map_tiles_init, newNotification);

        if (mapFormat == Shared.MapFormat.ZipTiles) {
            Version version = Version.load();

            if (version == null)
                stopService();
            else
                downloadZipFormat(version.getWeb().getVersionData());
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (boundary == null) {
                        startService((TileLevels) null);
                        return;
                    }

                    TileLevels levels = new TileLevels(boundary, minZoom, command);
                    startService(levels);
                }
            }).start();
        }
    }

    /**
     * Moves the result onto the main looper so the levels field and the dialog are handled on the
     * main thread.
     */
    private void startService(TileLevels levels) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startServiceOnMainThread(levels);
            }
        });
    }

    /**
     * Runs on the main thread and decides whether to download: null levels stop the service, a
     * recorded first download stops it unless additional download is on, and a completed cache
     * stops it. Additional passes that are not First and have more than 1500 tiles ask the user
     * before starting.
     */
    private void startServiceOnMainThread(TileLevels levels) {
        if (!running)
            return;

        if (levels == null) {
            informUser = false;
            stopService();
            return;
        }

        this.levels = levels;

        if (!Shared.getConfig().mapAdditionalDownload()) {
            if (generalTileDownloaded > 0) {
                informUser = false;
                stopService();
                return;
            }
        }

        if (TileDownloadProgress.isCompleted()) {
            super.stopSelf();
            return;
        }

        int count = levels.getMaxTiles();

        if (Shared.getConfig().mapAdditionalDownload() && levels.getCommand() != TileLevels.StartCommand.First) {
            if (count > 1500) {
                SystemDialog dialog = new SystemDialog();

                // If the dialog cannot be shown, the service stops instead of starting a large
                // download unasked.
                if (!dialog.isValid()) {
                    stopService();
                    return;
                }

                // estimated download size, about 25 KB per tile
                float size = 25 * count;
                String str = " KB";

                // For example, 2000 tiles give 50000 KB, shown as 48.83 MB, and 50000 tiles give
                // 1250000 KB, which becomes 1220.70 MB and then 1.19 GB.
                if (size > 1024) {
                    size /= 1024;
                    str = " MB";
                }

                if (size > 1024) {
                    size /= 1024;
                    str = " GB";
                }

                // Two decimals are used only for the size text and are reset to zero before the
                // tile count is formatted.
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                String msg = format.format(size) + str;
                format.setMaximumFractionDigits(0);
                format.setMinimumFractionDigits(0);
                dialog.setMessage(super.getString(R.string.msg_many_tiles, format.format(count), msg));
                dialog.setButtons(R.string.label_yes, R.string.label_no);
                dialog.setOnDialogMessageListener(new SystemDialog.DialogMessageInterface() {

                    @Override
                    public void onPositive() {
                        // Accepting clears the stored refusal and starts the download.
                        prefs.setDontDownloadMap(0);
                        startDownload();
                    }

                    @Override
                    public void onNegative() {
                        Preferences prefs = Preferences.instance();
                        prefs.setDownloadIsStopped(true);
                        prefs.setDontDownloadMap(Shared.getConfig().versionCode());
                        stopService();
                    }

                    @Override
                    public void onNeutral() {
                        prefs.setDontDownloadMap(0);
                        Preferences.instance().setDownloadIsStopped(true);
                        stopService();
                    }
                });
                dialog.show();
            }
            else
                startDownload();
        }
        else
            startDownload();
    }

    /**
     * Starts the status timer at once, resets the end counter for this pass and launches
     * MAX_THREADS worker chains that pull from the same levels.
     */
    private void startDownload() {
        timerHandler.postDelayed(timerRunnable, 0);

        stopped = 0;
        for (int i = 0; i < MAX_THREADS; i++) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    doService();
                }
            }).start();
        }
    }

    /**
     * After a First pass, the maximum zoom is stored as the first-download level, so later starts
     * use the Default command and begin above it. Always returns true.
     */
    private boolean stopService() {
        if (levels != null && levels.getCommand() == TileLevels.StartCommand.First)
            Preferences.instance().setMapFirstDownload(levels.getMaxZoom());

        stopAll();
        super.stopSelf();

        return true;
    }

    /**
     * Can run more than once, from stopService and again from onDestroy. Clearing running makes
     * the workers and the timer exit, and an unregister failure is ignored because the receiver
     * may already be gone or was never registered, as on the early-stop paths.
     */
    private void stopAll() {
        Version.saveMap();
        ActivityStart.refreshApplicationTags();
        running = false;
        MapHandler.stop();
        timerHandler.removeCallbacks(timerRunnable);

        try {
            super.stopForeground(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            super.unregisterReceiver(stopServiceReceiver);
        } catch (Exception ex) {
        }

        if (!nextDownloadStarted)
            ActivityStart.nextDownload();
        nextDownloadStarted = true;
    }

    /**
     * Fired by the Stop action on the notification; it records the stop as user-initiated before
     * ending the service.
     */
    protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Shared.getConfig().selectedTags().removeVersion(Version.getApplicationTag());
            Preferences.instance().setDownloadIsStopped(true);
            stopService();
            StatusBar.setStatusBarState(context, false);
        }
    };

    @Override
    public void onDestroy() {
        stopAll();
        super.onDestroy();
    }

    /**
     * With max 0 the text comes from resourceId alone and the bar is indeterminate; otherwise the
     * bar is determinate. Passing max 0 with show false leaves the foreground and rebuilds the
     * builder, as the first startService call does, while later calls reuse it so the title and
     * time stay the same.
     */
    private void initNotification(int max, int progress, int resourceId, boolean show) {
        if (max == 0 && !show) {
            stopForeground(true);
            builder = null;
        }

        if (builder == null) {
            builder = NotificationManager.createBuilder(this)
                    .setLargeIcon(ResourceImage.getBitmap(this))
                    .setSmallIcon(R.drawable.ic_notify_download)
                    .setContentTitle(super.getString(R.string.service_download_map_tiles_header, mapItem == null ? "" : mapItem.getName()))
                    .setContentIntent(getNotificationForm())
                    .addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download), getStopNotification())
                    .setWhen((new DateTime()).getTime())
                    .setAutoCancel(false);
        }

        if (max == 0) {
            String str = super.getString(resourceId);
            builder.setContentText(str);
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(str));
            builder.setProgress(0, 0, true);
            startForegroundCompat();
        }
        else {
            String str;

            // The zip format fills the text with progress and max, while the tile format shows the
            // current and total tile counts.
            if (mapFormat == Shared.MapFormat.ZipTiles)
                str = super.getString(resourceId, progress, max);
            else
                str = super.getString(resourceId, format.format(levels.getCurrentTile()), format.format(levels.getMaxTiles()));

            builder.setContentText(str);
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(str));
            builder.setProgress(max, progress, false);
            startForegroundCompat();
        }

        NotificationManager.notify(this, notificationId, builder);
    }

    /**
     * On Android Q and later the foreground service is declared with the data sync type.
     */
    private void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            super.startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            super.startForeground(notificationId, builder.build());
    }

    /**
     * Opens the class of the current activity; with no activity it returns null, and tapping the
     * notification opens nothing.
     */
    private PendingIntent getNotificationForm() {
        FragmentActivity activity = AppBase.getActivity();

        if (activity == null)
            return null;

        Intent intent = new Intent(this, activity.getClass());
        return PendingIntent.getActivity(this, 0, intent, NotificationManager.getIntentFlags());
    }

    /**
     * Broadcasts this instance's stop action, which stopServiceReceiver handles.
     */
    private PendingIntent getStopNotification() {
        Intent intent = new Intent(notificationStopAction);
        return PendingIntent.getBroadcast(this, 0, intent, NotificationManager.getIntentFlags());
    }

    private final int timerInterval = 1000;

    private final Handler timerHandler = new Handler();

    /**
     * Reposts itself every second while showStatus returns true; once running is cleared it stops
     * reposting, and stopAll also removes any pending run.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (showStatus())
                timerHandler.postDelayed(this, timerInterval);
        }
    };

    private boolean showStatus() {
        if (!running)
            return false;

        if (mapFormat == Shared.MapFormat.ZipTiles) {
            if (progressInfo == null || progressInfo.max == 0)
                initNotification(0, 0, R.string.service_download_map_tiles_init, true);
            else {
                // Subtracting total % 1 drops the fraction, so 333 of 1000 gives 33.3 and then 33
                // percent.
                double total = progressInfo.value * 100.0 / progressInfo.max;
                double modulo = total % 1;
                total = total - modulo;
                initNotification(100, (int)(total), progressInfo.textId, true);
            }
        }
        else {
            try {
                if (levels == null) {
                    initNotification(0, 0, R.string.service_download_map_tiles_init, true);
                }
                else {
                    // An exception while reading progress is only printed, and the timer keeps
                    // running.
                    int prog = levels.getProgres();
                    initNotification(100, prog, R.string.service_download_map_tiles, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Holds the latest byte counts reported by MapHandler and the string used to format the
     * percentage.
     */
    private static class ProgressInfo {
        int textId;
        long max;
        long value;

        ProgressInfo(int textId) {
            this.textId = textId;
        }
    }

    /**
     * Starts the status timer, then downloads the archive; success goes on to extraction, and
     * failure shows a toast on the main thread and ends the work.
     */
    private void downloadZipFormat(Version.VersionData versionData) {
        timerHandler.postDelayed(timerRunnable, 0);

        new MapHandler(mapItem, versionData).download(new MapHandler.ProgressInterface() {
            @Override
            public void onStop(boolean ok, int errors) {
                progressInfo = null;

                if (ok)
                    extractZipMap(versionData);
                else {
                    String msg = getString(R.string.msg_download_map_failed, mapItem == null ? "" : mapItem.getName());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            NQToast.makeText(TileDownloadService.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });

                    running = false;
                    stopAll();
                }
            }

            @Override
            public void onStart() {
                running = true;
            }

            @Override
            public void onChange(long max, long value) {
                if (progressInfo == null)
                    progressInfo = new ProgressInfo(R.string.service_download_map_percent);

                progressInfo.max = max;
                progressInfo.value = value;
            }
        });
    }

    /**
     * On success the cache is marked complete together with the error count; success and failure
     * both clear running and call stopAll.
     */
    private void extractZipMap(Version.VersionData versionData) {
        new MapHandler(mapItem, versionData).extract(new MapHandler.ProgressInterface() {
            @Override
            public void onStop(boolean ok, int errors) {
                if (ok)
                    TileDownloadProgress.setCompleted(true, errors);

                progressInfo = null;
                running = false;
                stopAll();
            }

            @Override
            public void onStart() {
                running = true;
            }

            @Override
            public void onChange(long max, long value) {
                if (progressInfo == null)
                    progressInfo = new ProgressInfo(R.string.service_extract_map_percent);

                progressInfo.max = max;
                progressInfo.value = value;
            }
        });
    }
}
