/*
 * Schedules LicensingService with an inexact repeating RTC alarm whose first trigger is the
 * current time. run() does nothing if the alarm's pending intent already exists; otherwise it
 * cancels any leftover alarm and registers a new one. The existence check and both scheduling
 * calls build the same service intent with REQUEST_CODE, so they all refer to the same
 * PendingIntent.
 */
package sollerix.lib.store;

import sollerix.lib.utils.NotificationManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class LicensingServiceControler {

    private final Context context;
    private final Context appContext;
    private final int REQUEST_CODE = 1001;

    public LicensingServiceControler(Context scontext) {

        this.context = scontext;
        this.appContext = context.getApplicationContext();
    }

    public void run() {
        if (exists())
            return;
        stopService();
        // 720 minutes gives 1000 * 60 * 720 = 43,200,000 ms, twelve hours between starts.
        startService(720);
    }

    private void startService(long iminutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent();
        try {
            // RTC does not wake the device; a failure is swallowed, so run() never throws.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000L * 60 * iminutes, pendingIntent);
        } catch (Exception e) {
        }
    }

    private void stopService() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent();
        try {
            am.cancel(pendingIntent);
        } catch (Exception e) {
        }
    }

    public Intent getIntent() {
        return new Intent(appContext, LicensingService.class);
    }

    private PendingIntent getPendingIntent() {
        return PendingIntent.getService(appContext, REQUEST_CODE, getIntent(), NotificationManager.getIntentFlags());
    }


    public boolean exists() {
        try {
            // FLAG_NO_CREATE returns null instead of creating, so a non-null result means a
            // matching pending intent is still registered, which run() takes as the alarm being
            // set.
            return (PendingIntent.getService(appContext, REQUEST_CODE, getIntent(), NotificationManager.getIntentFlags() | PendingIntent.FLAG_NO_CREATE) != null);
        } catch (Exception e) {
        }
        return false;
    }
}
