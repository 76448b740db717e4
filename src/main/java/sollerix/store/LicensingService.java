/*
 * A foreground service that refreshes billing data with no screen shown. Each start creates a
 * BillingManager, posts a notification, enters the foreground and calls manager.update(null). The
 * service stops itself when onSkuListLoaded fires, or one second later if update returns false.
 * onDestroy removes the notification and releases the manager.
 */
package sollerix.store;

import helpers.IconHelper;
import helpers.NotificationHelper;

import sollerix.lib.Shared;
import sollerix.lib.utils.DateTime;
import sollerix.store.data.SkuCatalog;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class LicensingService extends Service implements BillingManager.BillingListener {

    private BillingManager manager;

    @Override
    public void onSkuListLoaded(SkuCatalog catalog) {
        // Any loaded list means the work is done, so the service ends itself.
        super.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the foreground notification along with the foreground state.
        super.stopForeground(true);
        if (manager != null) {
            manager.release();
            manager = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        manager = new BillingManager(this, this);

        // prepare notification
        Notification notification = NotificationHelper.create(this)
                .setLargeIcon(IconHelper.getLargeIcon(this))
                .setSmallIcon(sollerix.lib.R.drawable.ic_notification)
                .setContentTitle(Shared.App.hasVariant() ? Shared.App.getVariant().getTitle() : super.getString(sollerix.lib.R.string.app_name))
                .setContentText(super.getString(R.string.label_init_store))
                .setWhen(new DateTime().j())
                .setAutoCancel(false)
                .build();
        // start as foreground service
        super.startForeground(Shared.App.getId() + 4198, notification);

        // check directly
        if (!manager.update(null)) {
            // update not started - stop the service shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LicensingService.super.stopSelf();
                }
            }, 1000);
        }
        // If the system kills the service, it is not recreated. The next start must come from an
        // explicit start command.
        return START_NOT_STICKY;
    }

    @Override
    public boolean showsHomeButton() {
        return true;
    }
}
