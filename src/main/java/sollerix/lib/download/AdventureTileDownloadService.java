/*
 * Foreground service that fetches raster map tiles covering an adventure's or route's boundary and
 * saves them to disc. onStartCommand validates the request and the map. A background thread then
 * builds the TileLevels queue and hands it to the main thread, which starts a one-second status
 * timer and two download workers. Each worker takes one tile, downloads it and continues on a new
 * thread, so the work runs as two chains of short-lived threads sharing levels, the stopped
 * counter and the static running flag. Clearing running, whether through the stop action, an
 * exhausted queue or onDestroy, ends every chain at its next check.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.TnHttpClient;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.INotificationService;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.NotificationManager;
import sollerix.lib.utils.ResourceImage;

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

import java.io.IOException;
import java.text.NumberFormat;

public class AdventureTileDownloadService extends Service implements INotificationService {
    private static final String STOP_DOWNLOAD = "stopDownload";
    /**
     * Shared by the workers, the timer and isRunning; false ends every worker chain and the status
     * timer at their next check.
     */
    private static boolean running = false;
    public static final String ROUTE_COMMAND = "route_command";
    public static final String ADVENTURE_COMMAND = "adv_command";
    public static final String START_COMMAND = "start_command";
    public static final String ADVENTURE_TITLE = "adv_title";
    /**
     * Number of worker chains; the service stops once this many chains have found no work.
     */
    private final int MAX_THREADS = 2;
    private String title = "";
    /**
     * Counts the chains that found no work; reaching MAX_THREADS stops the service.
     */
    private int stopped = 0;
    private int notificationId;
    private String notificationStopAction;
    private Adventure adventure;
    private Route route;
    private NumberFormat format;
    private Notification.Builder builder;
    private TnHttpClient client;
    private TnMapStorage storage;
    private Preferences prefs;
    private TileLevels levels;
    private MapItem mapItem;
    private DownloadType type;

    private static class ProgressInfo {
        int textId;
        long value, max;

        ProgressInfo(int textId) {
            this.textId = textId;
        }
    }

    public static boolean isRunning() {
        return AdventureTileDownloadService.running;
    }

    @Override
    public String getNotificationId() {
        return "service_download_data";
    }

    @Override
    public String getNotificationName() {
        return super.getString(R.string.name_service_download_data);
    }

    /**
     * Receives the notification's stop action, records the stop in preferences and shuts the
     * service down.
     */
    protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            Preferences.instance().setDownloadIsStopped(true);
            AdventureTileDownloadService.this.stopService();
        }
    };

    /**
     * Created while the service is constructed, so it posts to the main thread. timerRunnable
     * reposts itself every second until showStatus reports that the service is no longer running.
     */
    private final Handler timerHandler = new Handler();
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (AdventureTileDownloadService.this.showStatus()) {
                AdventureTileDownloadService.this.timerHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent starts from TileLevels.StartCommand.First; otherwise the START_COMMAND extra,
     * defaulting to 0, is mapped by getValue.
     */
    private TileLevels.StartCommand getCommand(Intent intent) {
        return intent == null
                ? TileLevels.StartCommand.First
                : TileLevels.StartCommand.getValue(intent.getIntExtra(START_COMMAND, 0));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Shared.getConfig().applicationType() == Shared.AppType.Sites
                && !Shared.getConfig().mapOverrideRegionDownload()) {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        Thread.setDefaultUncaughtExceptionHandler(AppBase.instance().getCustomExceptionHandler());

        TileDownloadProgress.setCompleted(true, 0);

        // An adventure id wins; the route id is read only when it is 0, and both being 0 ends the
        // service.
        long advId = intent.getLongExtra(ADVENTURE_COMMAND, 0);

        if (advId == 0) {
            advId = intent.getLongExtra(ROUTE_COMMAND, 0);
            this.type = DownloadType.Route;
        } else {
            this.type = DownloadType.Adventure;
        }

        if (advId == 0) {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        this.mapItem = MapSource.instance().getMap(Preferences.getMapName());

        if (mapItem.getMapType() != Shared.MapType.Raster) {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        this.prefs = Preferences.instance();
        // Example: unique id 5 gives id 4106 and the action "stopDownload4106", so each app
        // configuration gets its own notification and stop broadcast.
        this.notificationId = 3092 + Shared.getConfig().applicationUniqueId() + 1009;
        this.notificationStopAction = STOP_DOWNLOAD + this.notificationId;

        // Without a connection the initial notification is still shown, which starts the
        // foreground state, before the service stops.
        if (!this.prefs.hasInternetConnection()) {
            this.initNotification(0, 0, R.string.service_download_map_tiles_init, true, this.getTitle());
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        if (this.type == DownloadType.Adventure)
            this.adventure = new Adventure(advId);
        else
            this.route = new Route(advId);

        Boundary boundary;

        if (this.type == DownloadType.Adventure)
            boundary = this.adventure.getBoundary();
        else
            boundary = this.route.getBoundary();

        if (boundary == null || !boundary.isValid()) {
            super.stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        boundary = boundary.extendMeters();
        this.format = NumberFormat.getInstance(LocaleUtils.getLocale());
        this.format.setMinimumFractionDigits(0);
        this.format.setMaximumFractionDigits(0);
        this.client = new TnHttpClient(this.mapItem);
        this.storage = new TnMapStorage();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // RECEIVER_NOT_EXPORTED limits the stop broadcast to this app.
            super.registerReceiver(this.stopServiceReceiver, new IntentFilter(this.notificationStopAction), RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(this.stopServiceReceiver, new IntentFilter(this.notificationStopAction));
        }
        AdventureTileDownloadService.running = true;

        this.title = intent.getStringExtra(ADVENTURE_TITLE);

        this.startService(boundary, this.mapItem.getMinimumZoomLevel(), this.mapItem.getMaximumZoomLevel(), this.getCommand(intent), false);

        // Early exits return START_STICKY_COMPATIBILITY after stopSelf. A started download returns
        // START_NOT_STICKY, so the system does not restart it after killing it.
        return START_NOT_STICKY;
    }

    /**
     * One worker step. A missing queue, a lost connection or an empty queue each count this chain
     * as finished; otherwise one tile is downloaded, and downloadTile continues the chain.
     */
    private void doService() {
        if (!AdventureTileDownloadService.running)
            return;

        if (this.levels == null || !this.prefs.hasInternetConnection()) {
            // With MAX_THREADS at 2, the first chain to find no work simply ends, and the second
            // one stops the service.
            if (++this.stopped >= MAX_THREADS) {
                this.stopService();
            }
            return;
        }

        Tile tile = this.levels.next();

        if (tile == null) {
            if (++this.stopped >= MAX_THREADS) {
                this.stopService(true);
            }
            return;
        }

        this.downloadTile(tile);
    }

    /**
     * Continues the chain on a new thread unless running has been cleared.
     */
    private void nextTile(Tile lastTile) {
        if (!AdventureTileDownloadService.running)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdventureTileDownloadService.this.doService();
            }
        }).start();
    }

    /**
     * Drops the queue first unless levels.isFull() reports true, then performs the full stop.
     */
    private void stopService(boolean removePath) {
        if (!this.levels.isFull())
            this.levels = null;
        this.stopService();
    }

    private void downloadTile(Tile tile) {
        if (tile == null) {
            this.nextTile(null);
            return;
        }

        org.oscim.core.Tile oscimTile = new org.oscim.core.Tile(tile.getX(), tile.getY(), (byte) tile.getZoom());
        byte[] data = null;
        int i;

        // Up to five attempts; an IOException or a reply shorter than 512 bytes counts as a
        // failure and is retried. After five failures the tile is skipped, and the chain moves on
        // without saving.
        for (i = 0; i < 5; i++) {
            try {
                this.client.sendRequest(oscimTile, false);
                data = this.client.getData();
                this.client.requestCompleted(true);
                if (data == null || data.length < 512)
                    continue;
                break;
            } catch (IOException e) {
            }
        }
        if (data == null || data.length < 512) {
            this.nextTile(null);
            return;
        }

        // Saved under the map's type and the tile's zoom, x and y before the chain continues.
        this.storage.saveFileToDisc(data, this.mapItem.getType(), tile.getZoom(), tile.getX(), tile.getY());

        this.nextTile(tile);
    }

    /**
     * Uses the title from the start intent; otherwise the selected region's text when the config
     * has regions; otherwise the app name.
     */
    private String getTitle() {
        if (this.title != null && !this.title.isEmpty())
            return this.title;

        return Shared.getConfig().hasRegions()
                ? Shared.getConfig().selectedTags().applicationText()
                : super.getString(R.string.app_name);
    }

    /**
     * TileLevels is built on a background thread and the result is posted to the main thread.
     * There, startServiceOnMainThread drops it if running was cleared in the meantime.
     */
    private void startService(final Boundary boundary, final int minZoom, final int maxZoom, final TileLevels.StartCommand command, final boolean showInit) {
        initNotification(0, 0, R.string.service_download_map_tiles_init, showInit, this.getTitle());

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (boundary == null)
                    return;
                TileLevels levels = new TileLevels(boundary, minZoom, maxZoom, command);

                // The adventure or route is added to the queue only when levels.isFull() is false.
                if (!levels.isFull()) {
                    if (AdventureTileDownloadService.this.type == DownloadType.Adventure)
                        levels.add(AdventureTileDownloadService.this.adventure);
                    else
                        levels.add(AdventureTileDownloadService.this.route);
                }

                AdventureTileDownloadService.this.startService(levels);
            }
        }).start();
    }

    private void startService(final TileLevels levels) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdventureTileDownloadService.this.startServiceOnMainThread(levels);
            }
        });
    }

    private void startServiceOnMainThread(TileLevels levels) {
        if (!AdventureTileDownloadService.running)
            return;

        if (levels == null) {
            this.stopService();
            return;
        }
        this.levels = levels;

        this.startDownload();
    }

    /**
     * The timer is posted with no delay so the status appears at once, then the two worker chains
     * start.
     */
    private void startDownload() {
        this.timerHandler.postDelayed(this.timerRunnable, 0);
        int i;
        for (i = 0; i < MAX_THREADS; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AdventureTileDownloadService.this.doService();
                }
            }).start();
        }
    }

    private void stopService() {
        this.stopAll();
        super.stopSelf();
    }

    /**
     * Can run twice, from stopService and then from onDestroy, or before the receiver was ever
     * registered. The failures of stopForeground and unregisterReceiver in those cases are
     * swallowed.
     */
    private void stopAll() {
        AdventureTileDownloadService.running = false;
        MapHandler.stop();
        this.timerHandler.removeCallbacks(this.timerRunnable);
        try {
            super.stopForeground(true);
        } catch (Exception e) {
            // ignored
        }

        try {
            super.unregisterReceiver(this.stopServiceReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onDestroy() {
        this.stopAll();
        super.onDestroy();
    }

    /**
     * Builds or updates the notification. A max of 0 gives an indeterminate bar and starts the
     * foreground state, with the data-sync type on Android Q and later. Any other max shows a
     * determinate bar, with the current and total tile counts in the text.
     */
    private void initNotification(int max, int value, int textId, boolean showInit, String title) {
        String text;

        // A max of 0 without showInit removes the foreground notification and discards the
        // builder, so a fresh one is built below.
        if (max == 0 && !showInit) {
            stopForeground(true);
            this.builder = null;
        }

        if (this.builder == null) {
            this.builder = NotificationManager.createBuilder(this)
                    .setLargeIcon(ResourceImage.getBitmap(this))
                    .setSmallIcon(R.drawable.ic_notify_download)
                    .setContentTitle(title)
                    .setContentIntent(this.getNotificationForm())
                    .addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download), this.getStopNotification())
                    .setWhen(new DateTime().getTime())
                    .setAutoCancel(false);
        }

        if (max == 0) {
            text = super.getString(textId);
            this.builder.setContentText(text);
            this.builder.setProgress(0, 0, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                super.startForeground(this.notificationId, this.builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                super.startForeground(this.notificationId, this.builder.build());
        } else {
            // Counts are formatted without fraction digits in the locale from LocaleUtils, e.g.
            // 12345 shows as 12,345 under English grouping.
            text = super.getString(textId, this.format.format(this.levels.getCurrentTile()), this.format.format(this.levels.getMaxTiles()));
            this.builder.setContentText(text);
            this.builder.setStyle(new Notification.BigTextStyle().bigText(text));
            this.builder.setProgress(max, value, false);
        }

        NotificationManager.notify(this, notificationId, this.builder);
    }

    private PendingIntent getNotificationForm() {
        return PendingIntent.getActivity(this, 0, Shared.createMapIntent(this), NotificationManager.getIntentFlags());
    }

    /**
     * Broadcasts notificationStopAction, which stopServiceReceiver listens for.
     */
    private PendingIntent getStopNotification() {
        return PendingIntent.getBroadcast(this, 0, new Intent(this.notificationStopAction), NotificationManager.getIntentFlags());
    }


    /**
     * Timer tick: before levels exist the initial notification is shown, and after that progress
     * on a 0 to 100 scale. Exceptions are swallowed so the timer keeps running, and the return
     * value stops it once running is false.
     */
    private boolean showStatus() {
        if (!AdventureTileDownloadService.running)
            return false;

        try {
            if (this.levels == null)
                this.initNotification(0, 0, R.string.service_download_map_tiles_init, true, this.getTitle());
            else
                this.initNotification(100, this.levels.getProgres(), R.string.service_download_map_tiles, true, this.getTitle());
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Selects which of adventure and route is filled in and used for the boundary and the queue.
     */
    private enum DownloadType {
        Adventure,
        Route
    }
}
