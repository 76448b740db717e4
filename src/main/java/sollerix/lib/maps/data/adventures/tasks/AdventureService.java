/*
 * An Android service that runs one adventure download pass. onStartCommand chooses between a full
 * pass and a photos-only pass, resets the shared AdventureManager, registers itself as its
 * listener and starts it, while a foreground notification shows progress. The manager's progress
 * callbacks update the notification's text and bar. onStop tears the service down, saves data
 * after full passes, and hands over to the tile download or to the next download.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.download.Version;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.INotificationService;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.NotificationManager;
import sollerix.lib.utils.ResourceImage;
import sollerix.lib.utils.TimeReceiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public abstract class AdventureService extends Service implements TimeReceiver.OnTimeChangeListener, AdventureManager.AdventureServiceInterface, INotificationService
{
  public static final String REQUEST_SKIP_MAP = "SKIP_MAP";
  public static final String REQUEST_PHOTOS = "photos";

  /**
   * Static flag read by isRunning; it is set at the end of onStartCommand and cleared by
   * stopService and onStop.
   */
  private static boolean running = false;

  private Notification.Builder builder;

  private final IBinder binder = new AdventureServiceBinder(this);

  /**
   * String resource id last shown, so the text and big-text style are rebuilt only when the stage
   * changes; 0 means none has been shown yet.
   */
  private int contentText = 0;

  private boolean downloadMap;

  private int notificationId;

  private AdventureManager manager;

  private boolean onlyPhotos;

  public static class AdventureServiceBinder extends Binder
  {
    private final AdventureService service;

    public AdventureServiceBinder(AdventureService service)
    {
      this.service = service;
    }

    public AdventureService getService()
    {
      return service;
    }
  }

  // -------------------------------------------------------------------------
  // Methods
  // -------------------------------------------------------------------------

  public static boolean isRunning()
  {
    return running;
  }

  public abstract String getServiceName();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    LocaleUtils.updateConfig(super.getApplication());

    if (intent != null)
    {
      // With a null intent, both flags keep their current values, which are false on a fresh
      // instance.
      downloadMap = !intent.getBooleanExtra(REQUEST_SKIP_MAP, false);
      onlyPhotos = intent.getBooleanExtra(REQUEST_PHOTOS, false);
    }

    Adventures adventures = null;
    if (!onlyPhotos)
    {
      adventures = new Adventures(Version.getApplicationId());
      // An empty list switches to photos only unless the app type is Sites or Adventures; in those
      // cases the empty list still goes to the manager, which then starts with the photo stage.
      if (adventures.size() == 0)
      {
        if (Shared.getConfig().applicationType() != Shared.AppType.Sites)
        {
          if (Shared.getConfig().applicationType() != Shared.AppType.Adventures)
          {
            onlyPhotos = true;
          }
        }
      }
    }

    Thread.UncaughtExceptionHandler eh = AppBase.instance().getCustomExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(eh);

    // The app's unique id plus a fixed offset; the same id is used for startForeground and notify,
    // so each update replaces one notification.
    notificationId = Shared.getConfig().applicationUniqueId() + 4098;

    manager = AdventureManager.instance();
    manager.setOnServiceListener(this);
    // reset must come before add or downloadPhotos, because the manager is a shared singleton
    // whose counters would otherwise carry over from the previous pass.
    manager.reset();
    if (onlyPhotos)
    {
      manager.downloadPhotos();
    }
    else if (adventures != null)
    {
      manager.add(adventures);
    }

    // A max of 0 makes initNotification drop any old foreground state and start the foreground
    // again with an indeterminate bar.
    initNotification(0, 0, onlyPhotos ? R.string.service_download_photos : R.string.service_download_adventures);
    running = true;
    return START_STICKY_COMPATIBILITY;
  }

  /**
   * Clears the flag, shuts down the manager's executor so late messages are dropped, removes the
   * version from the selected tags and leaves the foreground, ignoring a failure there.
   */
  private void stopService()
  {
    running = false;

    if (manager != null)
    {
      manager.stop();
      manager = null;
    }

    Shared.getConfig().selectedTags().removeVersion(Version.getApplicationTag());

    try
    {
      stopForeground(true);
    }
    catch (Exception ignored)
    {
    }
  }

  @Override
  public void onDestroy()
  {
    stopService();
    super.onDestroy();
  }

  /**
   * A max of 0 rebuilds the builder from scratch; a max below 1 (0 here, -1 from onMessage) shows
   * an indeterminate bar and calls startForeground; larger values show determinate progress, e.g.
   * onPhotoChange(10, 4) draws 4 of 10.
   */
  private void initNotification(int max, int progress, int contentTextToSet)
  {
    if (max == 0)
    {
      stopForeground(true);
      builder = null;
    }

    if (builder == null)
    {
      builder = NotificationManager.createBuilder(this)
                    .setLargeIcon(ResourceImage.getBitmap(this))
                    .setSmallIcon(R.drawable.ic_notify_download)
                    .setContentTitle(
                        Shared.getConfig().hasRegions() ? Shared.getConfig().selectedTags().applicationShortText(Version.getApplicationTag())
                                                        : super.getString(R.string.app_name))
                    .setContentText(super.getString(contentTextToSet))
                    .setContentIntent(getNotificationForm())
                    .setWhen(new DateTime().getTime())
                    .setAutoCancel(false);
    }

    if (contentText != contentTextToSet)
    {
      String message = super.getString(contentTextToSet);
      builder.setContentText(message);
      builder.setStyle(new Notification.BigTextStyle().bigText(message));
      contentText = contentTextToSet;
    }

    if (max < 1)
    {
      builder.setProgress(0, 0, true);
      // From Android Q, the data-sync foreground service type is passed with the call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        super.startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else
        super.startForeground(notificationId, builder.build());
    }
    else
    {
      builder.setProgress(max, progress, false);
    }

    NotificationManager.notify(this, notificationId, builder);
  }

  private PendingIntent getNotificationForm()
  {
    Intent mapIntent = Shared.createMapIntent(this);
    int flags = NotificationManager.getIntentFlags();

    return PendingIntent.getActivity(this, 0, mapIntent, flags);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  @Override
  public void onTimeChange()
  {
    // Stops only when no pass is active: either stopService has already cleared the manager, or
    // its counters show nothing pending.
    if (manager == null || !manager.isRunning())
    {
      stopService();
      super.stopSelf();
    }
  }

  @Override
  public void onAdventureChange(int total, int downloaded)
  {
    if (downloaded > total)
    {
      return;
    }

    initNotification(total, downloaded, R.string.service_download_adventures);
  }

  @Override
  public void onPhotoChange(int total, int downloaded)
  {
    initNotification(total, downloaded, R.string.service_download_photos);
  }

  @Override
  public void onPoiChange(int total, int downloaded)
  {
    initNotification(total, downloaded, R.string.service_download_adventure_pois);
  }

  @Override
  public void onMessage(int id)
  {
    initNotification(-1, 0, id);
  }

  @Override
  public void onFileChange(int total, int downloaded)
  {
    initNotification(total, downloaded, R.string.service_download_adventure_files);
  }

  @Override
  public void onStop()
  {
    stopService();
    super.stopSelf();

    if (!onlyPhotos)
    {
      Version.saveData();
    }
    running = false;
    ActivityStart.refreshApplicationTags();

    // The tile download follows only for non-Api providers, and only when REQUEST_SKIP_MAP did not
    // skip the map; otherwise the next download is started.
    if (Shared.getConfig().applicationProvider() != Shared.ProviderType.Api && downloadMap)
    {
      AppBase.setService(AppBase.instance().getTileDownloadService(), true);
    }
    else
    {
      ActivityStart.nextDownload();
    }
  }

  @Override
  public String getNotificationName()
  {
    return super.getString(R.string.name_service_download_data);
  }

  @Override
  public String getNotificationId()
  {
    return "service_download_data";
  }
}
