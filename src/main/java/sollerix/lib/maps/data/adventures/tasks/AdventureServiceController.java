/*
 * Schedules and cancels the repeating alarm that starts the app's adventure service; both methods
 * build the same service PendingIntent, so the cancel matches the scheduled alarm.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.utils.NotificationManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AdventureServiceController
{
  // -------------------------------------------------------------------------
  // Methods
  // -------------------------------------------------------------------------

  public static void startService()
  {
    startService(24);
  }

  public static void startService(int timeHours)
  {
    Context context = AppBase.context();

    AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pending = PendingIntent.getService(
        context,
        0,
        new Intent(context, AppBase.instance().getAppAdventureService()),
        NotificationManager.getIntentFlags());
    // An inexact RTC alarm, which the system may batch and which does not wake the device; it
    // first fires now and repeats every timeHours hours in milliseconds, e.g. 24 gives 86,400,000.
    // The product is int arithmetic, so it holds only up to 596 hours.
    service.setInexactRepeating(
        AlarmManager.RTC,
        System.currentTimeMillis(),
        timeHours * 3600000,
        pending);
  }

  public static void stopService()
  {
    Context context = AppBase.context();

    AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    PendingIntent pending = PendingIntent.getService(
        context,
        0,
        new Intent(context, AppBase.instance().getAppAdventureService()),
        NotificationManager.getIntentFlags());

    service.cancel(pending);
  }
}
