/*
 * Foreground service that records a trip. It binds to TrackingService, receives its track points,
 * appends them to its own TrackingData and saves that data as a Trip every 25 accepted points. A
 * persistent notification with reset and stop buttons sends broadcasts back to receivers
 * registered on start. onStartCommand sets the static instance and binds; onServiceConnected then
 * starts GPS; stopService saves once more and undoes the binding, the receivers and the foreground
 * state.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.os.StatusBar;
import sollerix.lib.utils.INotificationService;
import sollerix.lib.utils.NotificationManager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

public class TripService extends Service implements ITrackingHandler, TrackingService.TrackingServiceListener, ServiceConnection, INotificationService {

    public static final String SERVICE_NAME = "sollerix.toponavigator.gps.GPS_TRIP_SERVICE";

    /**
     * Prefixes that are combined with a per-application number to form broadcast actions. For
     * example, if applicationUniqueId() returned 1, notificationId would be 1 + 0x1003 = 4100 and
     * the reset action would be resetTrip4100.
     */
    private static final String RESET_TRIP = "resetTrip";
    private static final String STOP_TRIP = "stopTrip";

    private String notificationResetAction;
    private String notificationStopAction;

    private static TripService _instance;

    /**
     * Null until onStartCommand has run, and null again after onDestroy.
     */
    public static TripService instance() {
        if (_instance == null)
            return null;

        return _instance;
    }

    @Override
    public String getNotificationId() {
        return "service_tracking";
    }

    @Override
    public String getNotificationName() {
        return super.getString(R.string.name_service_tracking);
    }

    public TripService() {
    }

    private final LocalBinder binder = new LocalBinder();
    private TrackingService trackingService = null;
    private final BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TripService.this.stopService();
        }
    };
    private final BroadcastReceiver resetServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TripService.this.reset();
        }
    };

    public class LocalBinder extends Binder {
        public TripService getService() {
            return TripService.this;
        }
    }

    /**
     * Every start sets the instance, recomputes the actions and re-enters the foreground. Binding
     * and receiver registration happen only on the first start, guarded by started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _instance = this;

        Thread.setDefaultUncaughtExceptionHandler(AppBase.instance().getCustomExceptionHandler());

        int notificationId = Shared.getConfig().applicationUniqueId() + 0x1003;
        notificationResetAction = RESET_TRIP + notificationId;
        notificationStopAction = STOP_TRIP + notificationId;

        // Runs before the started check, so every start command calls startForeground again.
        initNotification();
        if (started)
            return START_STICKY;
        started = true;
        // GPS is not started here; it begins in onServiceConnected once the tracking service
        // binder arrives.
        super.bindService(AppBase.instance().getTrackingService(), this, BIND_AUTO_CREATE);

        // From O on, the receivers are registered as not exported, so broadcasts from other apps
        // do not reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.registerReceiver(resetServiceReceiver, new IntentFilter(notificationResetAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(resetServiceReceiver, new IntentFilter(notificationResetAction));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.registerReceiver(stopServiceReceiver, new IntentFilter(notificationStopAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(stopServiceReceiver, new IntentFilter(notificationStopAction));
        }

        return START_STICKY;
    }

    /**
     * The order matters. The listener and binding are released first, then the receivers are
     * unregistered, with errors such as a receiver that was never registered swallowed. The
     * remaining buffered points are saved before the trip computer screen opens and the service
     * leaves the foreground and stops.
     */
    private void stopService() {
        if (trackingService != null)
            trackingService.removeServiceListener(this);
        super.unbindService(this);

        try {
            super.unregisterReceiver(resetServiceReceiver);
        } catch (Exception e) {
        }

        try {
            super.unregisterReceiver(stopServiceReceiver);
        } catch (Exception e) {
        }

        stopGps();
        save();

        Intent startNewActivity = Shared.createTopIntent(this, ActivityTripComputer.class);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startNewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startNewActivity.putExtra("no_anim", true);
        super.startActivity(startNewActivity);

        super.stopForeground(true);
        super.stopSelf();

        try {
            StatusBar.setStatusBarState(this, false);
        } catch (Exception e) {

        }

    }

    @Override
    public IBinder onBind(Intent arg) {
        return binder;
    }

    @Override
    public void onDestroy() {
        _instance = null;
    }

    /**
     * Leaves the foreground, builds the notification only once and reuses it, then re-enters the
     * foreground under the fixed id 4101. On Q and later, the data sync service type is declared.
     */
    private void initNotification() {
        super.stopForeground(true);

        if (builder == null) {
            // The collapsed and expanded layouts each wire the same reset and stop broadcasts to
            // their buttons.
            RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.notification_trip_service_colapsed);
            collapsedView.setOnClickPendingIntent(R.id.imgReset, getResetNotification());
            collapsedView.setOnClickPendingIntent(R.id.imgStop, getStopNotification());

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_trip_service_expanded);
            contentView.setOnClickPendingIntent(R.id.imgReset, getResetNotification());
            contentView.setOnClickPendingIntent(R.id.imgStop, getStopNotification());

            builder = NotificationManager.createBuilder(this)
                    .setSmallIcon(R.drawable.ic_notify_tripping)
                    .setContentTitle(Shared.getConfig().hasRegions() ? Shared.getConfig().selectedTags().applicationText() : super.getString(R.string.app_name))
                    .setContentIntent(getNotificationForm())
                    .setCustomContentView(collapsedView)
                    .setCustomBigContentView(contentView)
                    .setStyle(new Notification.DecoratedCustomViewStyle())
                    .setAutoCancel(false)
            ;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            super.startForeground(4101, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            super.startForeground(4101, builder.build());

    }

    private PendingIntent getNotificationForm() {
        Intent startNewActivity = Shared.createTopIntent(this, ActivityTripComputer.class);
        startNewActivity.putExtra("no_anim", true);
        return PendingIntent.getActivity(this, 0, startNewActivity, NotificationManager.getIntentFlags());
    }

    /**
     * Reset and stop share request code 0 but carry different actions, so the system keeps them as
     * separate PendingIntents.
     */
    private PendingIntent getResetNotification() {
        return PendingIntent.getBroadcast(this, 0, new Intent(notificationResetAction), NotificationManager.getIntentFlags());
    }

    private PendingIntent getStopNotification() {
        return PendingIntent.getBroadcast(this, 0, new Intent(notificationStopAction), NotificationManager.getIntentFlags());
    }

    /**
     * Registers as a listener, then starts GPS with this class as the handler.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        trackingService = ((TrackingService.LocalBinder) binder).getService();
        trackingService.addServiceListener(this);
        startGps();
    }

    /**
     * Detaches and releases the tracking service and clears the reference, so startGps and stopGps
     * become no-ops.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (trackingService != null) {
            trackingService.removeServiceListener(this);
            trackingService.release();
            trackingService = null;
        }
    }

    /**
     * Saves the current data under the current trip id first. It then clears the data and sets
     * tripId to 0, so the next save is not given the finished trip's id.
     */
    public void reset() {
        save();
        trackingData.reset();
        tripId = 0;
        if (listener != null)
            listener.onReset();
    }

    /**
     * Pausing only makes onLocationChanged drop points; GPS keeps running.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Does nothing before the tracking service is connected. Otherwise it removes this class as a
     * handler before stopping GPS, ignoring any failure.
     */
    @Override
    public void stopGps() {
        if (trackingService == null)
            return;
        try {
            trackingService.removeHandler(TripService.class);
            trackingService.stopGps(false);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Synchronized with save, so no point is appended while save runs. Points rejected by
     * TrackingData.add are neither forwarded nor counted. The 25th accepted point since the last
     * save triggers a save and resets count to 0.
     */
    @Override
    public synchronized void onLocationChanged(TrackPoint point) {
        if (paused)
            return;

        if (!this.trackingData.add(point))
            return;

        if (listener != null)
            listener.onLocationChange(point, this.trackingData);

        count++;

        if (count < BUFFER_SIZE)
            return;

        this.save();
        count = 0;
    }

    /**
     * Number of accepted points buffered between periodic saves.
     */
    private static final int BUFFER_SIZE = 25;

    /**
     * Set on the first start command, so later starts do not bind or register the receivers again.
     */
    private boolean started;
    private boolean paused;
    private int count;
    private final TrackingData trackingData = new TrackingData();
    private ITrackingHandler.TrackerStatusListener listener;
    /**
     * 0 until the first save. After that it holds the id returned by Trip.save, so later saves
     * pass it back.
     */
    private long tripId;
    private Notification.Builder builder;

    private synchronized void save() {
        tripId = new Trip(this.trackingData).save(tripId);
    }

    @Override
    public void onSateliitesStatusChanged(Satellites status) {
        // ignore
    }

    @Override
    public TrackingData getTrackingData() {
        return this.trackingData;
    }

    @Override
    public void onGpsDisabled() {
    }

    @Override
    public void onNmeaGpsStatus(GpsListener.Nmea nmea) {
    }

    @Override
    public void setOnTrackerStatusListener(ITrackingHandler.TrackerStatusListener listener) {
        this.listener = listener;
    }

    /**
     * A no-op until onServiceConnected has set trackingService. Adds this class as a handler, then
     * starts GPS, ignoring any failure.
     */
    @Override
    public void startGps() {
        if (trackingService == null)
            return;
        try {
            trackingService.addHandler(TripService.class);
            trackingService.startGps();
        } catch (Exception e) {

        }
    }

    @Override
    public TrackPoint getLastKnownLocation() {
        return this.trackingData.getLastPoint();
    }

    @Override
    public boolean isTracking() {
        return false;
    }
}
