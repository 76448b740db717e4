/*
 * Runs as a foreground service that shows a progress notification while an AppsDownloader checks
 * for updates. When the check ends, it either turns that notification into an update report or
 * stops itself. onStartCommand registers a receiver for a stop action built for this service,
 * posts the notification, promotes the service to foreground and starts the download. onDownloaded
 * then chooses between updateNotification and stopService. The static instance lets stop() reach
 * the running service from elsewhere, and stopAll clears it along with the foreground state and
 * the receiver, whether the service ends through stopService or onDestroy.
 */
package sollerix.lib.store;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.AppsDownloader;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.INotificationService;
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
import android.os.IBinder;

public class LicensingService extends Service implements AppsDownloader.AppDownloaderListener, INotificationService {

    private static final String CMD_STOP_SERVICE = "stopService";

    /**
     * Set in onStartCommand and cleared in stopAll, so it is null while no started instance runs;
     * stop() copies it into a local first, so a clear between the check and the call cannot null
     * it.
     */
    private static LicensingService instance;

    public static void stop() {
        LicensingService service = instance;
        if (service == null)
            return;
        // Failures while stopping are swallowed, so callers of stop() never get an exception.
        try {
            service.stopService();
        } catch (Exception e) {
        }
    }

    private final int notificationId = 4198;
    private Notification.Builder builder;
    private AppsDownloader downloader;

    /**
     * Built in onStartCommand from notificationId; the receiver filter and the Dismiss pending
     * intent must carry the same string, so getStopNotification only works after onStartCommand
     * has set it.
     */
    private String notificationStopAction;
    /**
     * Receives the broadcast sent by the notification's Dismiss action and tears the service down.
     */
    private final BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopService();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent whose action is ACTION_VIEW is treated as a stop request, and the method
        // returns before any receiver or notification is set up.
        if (intent != null)
            if (intent.getAction() != null)
                if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                    stopService();
                    return START_NOT_STICKY;
                }

        instance = this;
        notificationStopAction = "stopService" + notificationId;
        // From Android O the overload that takes a flags argument is used; older versions register
        // without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            super.registerReceiver(stopServiceReceiver, new IntentFilter(notificationStopAction), 4);
        else
            super.registerReceiver(stopServiceReceiver, new IntentFilter(notificationStopAction));
        // The notification is posted and the service made foreground before the download starts,
        // so builder is already set when onDownloaded updates it.
        showNotification();

        downloader = new AppsDownloader(this);
        downloader.download();

        // With START_NOT_STICKY the system does not recreate the service after killing it; the
        // alarm set by LicensingServiceControler starts it again later.
        return START_NOT_STICKY;
    }

    /**
     * Clears state first, then asks the system to stop; the resulting onDestroy runs stopAll a
     * second time.
     */
    private void stopService() {
        stopAll();
        super.stopSelf();
    }

    private void stopAll() {
        super.stopForeground(true);
        if (this.downloader != null)
            this.downloader = null;
        // Unregistering a second time, or when onStartCommand returned early and never registered,
        // throws; the catch lets teardown continue so instance is still cleared.
        try {
            super.unregisterReceiver(this.stopServiceReceiver);
        } catch (Exception e) {
        }
        instance = null;
    }

    @Override
    public void onDestroy() {
        stopAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    /**
     * Id and display name this service exposes through INotificationService.
     */
    @Override
    public String getNotificationId() {
        return "service_licensing";
    }

    @Override
    public String getNotificationName() {
        return super.getString(R.string.action_store);
    }

    /**
     * Called by AppsDownloader when its check finishes: with updates the same notification is
     * rewritten to list them, otherwise there is nothing to report and the service stops.
     */
    @Override
    public void onDownloaded(boolean supdated, AdventureTags supdatedTag) {
        if (supdated)
            updateNotification(supdatedTag);
        else
            stopService();
    }

    private void showNotification() {
        // Kept in a field so updateNotification can change and repost the same notification under
        // notificationId.
        builder = NotificationManager.createBuilder(this, 1, 3, 0, true);
        NotificationManager.notify(
                this,
                notificationId,
                builder
                        .setLargeIcon(ResourceImage.getBitmap(this))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(Shared.getConfig().hasRegions() ? Shared.getConfig().selectedTags().applicationText() : super.getString(R.string.app_name))
                        .setContentText(super.getString(R.string.label_init_store))
                        .setWhen(new DateTime().getTime())
                        .setAutoCancel(false)
                        .setContentIntent(getNotificationForm())
        );
        // From Android Q startForeground takes a service type, declared here as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            super.startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            super.startForeground(notificationId, builder.build());

    }

    /**
     * Reuses the stored builder, so showNotification must have run first. setNumber shows the
     * count of updated tags; View opens the startup activity and Dismiss broadcasts the stop
     * action.
     */
    private void updateNotification(AdventureTags supdatedTag) {
        builder.setContentText(AppsDownloader.getMessageHeader(this, supdatedTag));
        builder.setStyle(new Notification.BigTextStyle().bigText(AppsDownloader.getMessageFull(this, supdatedTag, false)));
        builder.setNumber(supdatedTag.size());
        builder.addAction(R.drawable.ic_page_white, super.getString(R.string.label_view), getNotificationForm());
        builder.addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.label_dismiss), getStopNotification());
        NotificationManager.notify(this, notificationId, builder);
    }

    @SuppressWarnings("SameParameterValue")
    private PendingIntent getNotificationForm() {
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; FLAG_CANCEL_CURRENT
        // replaces an earlier pending intent with the same request code.
        int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
        Intent intent = new Intent(super.getApplicationContext(), AppBase.instance().getStartUpActivity());
        // This ACTION_VIEW intent targets the startup activity, not this service.
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private PendingIntent getStopNotification() {
        // Broadcast carrying notificationStopAction, the action stopServiceReceiver listens for.
        return PendingIntent.getBroadcast(this, 0, new Intent(notificationStopAction), NotificationManager.getIntentFlags());
    }
}
