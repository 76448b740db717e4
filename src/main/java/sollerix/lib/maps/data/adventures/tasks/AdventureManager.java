/*
 * Runs an adventure download pass as a chain of stages on a one-thread executor: adventure info,
 * then photos, then POIs, then user files, then a delayed onStop to the service listener. Each
 * stage queues one task per item, and the tasks post their results to main-looper handlers that
 * call handleMessage. There the counters advance, and the next stage is queued once a stage's
 * count is reached. Empty stages fall through to the next one, and a photos-only run ends when its
 * last photo is counted. reset must come before add, since add only increments the counters of the
 * shared instance.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.download.UserData;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.photos.Photo;
import sollerix.lib.photos.Photos;
import sollerix.lib.settings.Preferences;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdventureManager
{
  public static final int MSG_ADVENTURE = 1;
  public static final int MSG_ADVENTURE_PHOTO = 2;
  public static final int MSG_PHOTO = 3;
  public static final int MSG_POIS = 4;
  public static final int MSG_FILES = 5;

  /**
   * Single shared instance; the static handleMessage dereferences it, so it must exist (through
   * init or instance) before any task posts a message.
   */
  private static AdventureManager pool = null;

  private final ArrayList<AdventurePoolerInterface> listeners = new ArrayList<>();
  /**
   * Fixed at 1, so the submitted tasks run one after another in the order they were submitted.
   */
  private final int threadNumber;

  private ExecutorService executor;

  private AdventureServiceInterface serviceListener;

  private Adventures adventures;
  private Photos photos;

  /**
   * countAdventuresDownloaded is reused: it counts MSG_ADVENTURE during the info stage, then is
   * reset to 0 to count MSG_POIS in the POI stage, and both stages compare it against
   * countAdventures.
   */
  private int countAdventures;
  private int countAdventuresDownloaded;
  private int countPhotos;
  private int countPhotosDownloaded;
  private int countFiles;
  private int countFilesDownloaded;

  private boolean onlyPhotos;

  public static void init()
  {
    pool = new AdventureManager();
  }

  public static AdventureManager instance()
  {
    if (pool == null)
    {
      AdventureManager.init();
    }
    return pool;
  }

  public static void handleMessage(int what, Adventure adventure, Photo photo)
  {
    pool.handleMessageInner(what, adventure, photo);
  }

  private AdventureManager()
  {
    threadNumber = 1;
    setupExecutor();
  }

  public void reset()
  {
    countAdventures = 0;
    countAdventuresDownloaded = 0;
    countPhotos = 0;
    countPhotosDownloaded = 0;
    countFiles = 0;
    countFilesDownloaded = 0;
    onlyPhotos = false;
    adventures = null;
  }

  /**
   * Each call raises countAdventures by one; with three adventures, the info stage completes when
   * the third MSG_ADVENTURE brings countAdventuresDownloaded to 3.
   */
  public void add(Adventure adventure)
  {
    setupExecutor();

    countAdventures++;

    AdventureThread vt = new AdventureThread(adventure);
    executor.execute(vt);
  }

  public void add(Adventures adventures)
  {
    this.adventures = adventures;
    // With no adventures, no MSG_ADVENTURE will arrive to start the photo stage, so it is started
    // here directly.
    if (adventures.size() == 0)
    {
      setupExecutor();
      addPhotosToExecutor();
      return;
    }

    for (Adventure adventure : adventures)
    {
      add(adventure);
    }
  }

  /**
   * Appends to the shared photos list both the adventure's own photos, wrapped as Photo, and its
   * activities' photos; it is called for each MSG_ADVENTURE, so the list grows until the info
   * stage ends.
   */
  private void addPhotosForExecutor(Adventure adventure)
  {
    initPhotos();

    for (AdventurePhoto photo : adventure.getPhotos())
    {
      photos.add(new Photo(photo));
    }

    for (Photo photo : adventure.getActivities().getPhotos())
    {
      photos.add(photo);
    }
  }

  public void downloadPhotos()
  {
    onlyPhotos = true;
    setupExecutor();
    addPhotosToExecutor();
  }

  private void initPhotos()
  {
    if (photos != null)
    {
      return;
    }

    photos = AppBase.instance().getPhotos();
  }

  /**
   * Sets the photo counters from the list size and submits one PhotoThread per photo; an absent or
   * empty list skips straight to the POI stage.
   */
  private void addPhotosToExecutor()
  {
    initPhotos();
    if (photos == null || photos.size() == 0)
    {
      addPoisToExecutor();
      return;
    }

    countPhotos = photos.size();
    countPhotosDownloaded = 0;
    for (Photo photo : photos)
    {
      PhotoThread vt = new PhotoThread(photo);
      executor.execute(vt);
    }
  }

  /**
   * Restarts countAdventuresDownloaded at 0 and submits one POI task per adventure; without
   * adventures, the file stage follows directly.
   */
  private void addPoisToExecutor()
  {
    if (adventures == null || adventures.size() == 0)
    {
      addFilesToExecutor();
      return;
    }

    countAdventuresDownloaded = 0;
    for (Adventure adventure : adventures)
    {
      AdventurePoisThread vt = new AdventurePoisThread(adventure);
      executor.execute(vt);
    }
  }

  /**
   * When no user files are found, the run ends at once with the delayed stop; otherwise one file
   * task is queued per entry, and the MSG_FILES messages count them.
   */
  private void addFilesToExecutor()
  {
    UserData.UserFiles files = UserData.loadFiles();
    if (files == null || files.size() == 0)
    {
      raiseServiceOnStop();
      return;
    }

    countFiles = files.size();
    countFilesDownloaded = 0;
    for (UserData.UserFile file : files)
    {
      AdventureFilesThread vt = new AdventureFilesThread(file);
      executor.execute(vt);
    }
  }

  /**
   * shutdownNow discards queued tasks and interrupts the running one; isShutdown then makes
   * handleMessageInner drop late messages, and the next add or downloadPhotos builds a new pool.
   */
  public void stop()
  {
    executor.shutdownNow();
  }

  public void handleMessageInner(int what, Adventure adventure, Photo photo)
  {
    // Messages still queued from a run that was stopped are dropped.
    if (executor.isShutdown())
    {
      return;
    }

    switch (what)
    {
      case MSG_ADVENTURE:
        raiseAdventureDownloaded(adventure);
        countAdventuresDownloaded++;
        raiseServiceOnAdventureChange();
        addPhotosForExecutor(adventure);
        // Once every adventure's info has arrived, the map type selection is cleared and the map
        // items refreshed before the photo stage is queued; <= also fires if the count has passed
        // the total.
        if (countAdventures <= countAdventuresDownloaded)
        {
          Preferences.instance().clearSelectedTypes();
          ActivityMap.refreshMapItems();
          countPhotos = photos.size();
          addPhotosToExecutor();
        }
        break;

      case MSG_POIS:
        countAdventuresDownloaded++;
        raiseServiceOnPoisChange();
        if (countAdventures <= countAdventuresDownloaded)
        {
          addFilesToExecutor();
        }
        break;

      case MSG_PHOTO:
        countPhotosDownloaded++;
        raiseServiceOnPhotoChange();
        if (countPhotos <= countPhotosDownloaded)
        {
          // A photos-only run ends here; otherwise the POI stage follows.
          if (onlyPhotos)
            raiseServiceOnStop();
          else
            addPoisToExecutor();
        }
        break;

      case MSG_FILES:
        countFilesDownloaded++;
        raiseServiceOnFilesChange();
        if (countFiles <= countFilesDownloaded)
        {
          raiseServiceOnStop();
        }
        break;
    }
  }

  /**
   * Reuses the executor while it is live; after stop or termination, a new one-thread pool
   * replaces it.
   */
  private void setupExecutor()
  {
    if (executor != null && !executor.isShutdown() && !executor.isTerminated())
    {
      return;
    }

    executor = Executors.newFixedThreadPool(threadNumber);
  }

  /**
   * Checks only the adventure and photo counters; during the POI stage the adventure counter
   * restarts at 0, so the pass also reports running until the POIs finish.
   */
  public boolean isRunning()
  {
    return countAdventures != countAdventuresDownloaded || countPhotos != countPhotosDownloaded;
  }

  private void raiseAdventureDownloaded(Adventure adventure)
  {
    for (AdventurePoolerInterface l : listeners)
    {
      l.onAdventureDownloaded(adventure);
    }
  }

  public void addAdventurePoolerListener(AdventurePoolerInterface listener)
  {
    listeners.add(listener);
  }

  public void removeAdventurePoolerListener(AdventurePoolerInterface listener)
  {
    try
    {
      listeners.remove(listener);
    }
    catch (Exception e)
    {
      // Ignore
    }
  }

  /**
   * Each service notifier returns when no listener is set and swallows listener exceptions, so a
   * failing listener cannot break the stage chain in handleMessageInner.
   */
  private void raiseServiceOnAdventureChange()
  {
    if (serviceListener == null)
    {
      return;
    }

    try
    {
      serviceListener.onAdventureChange(countAdventures, countAdventuresDownloaded);
    }
    catch (Exception ignored)
    {
    }
  }

  private void raiseServiceOnPhotoChange()
  {
    if (serviceListener == null)
    {
      return;
    }

    try
    {
      serviceListener.onPhotoChange(countPhotos, countPhotosDownloaded);
    }
    catch (Exception ignored)
    {
    }
  }

  private void raiseServiceOnPoisChange()
  {
    if (serviceListener == null)
    {
      return;
    }

    try
    {
      serviceListener.onPoiChange(countAdventures, countAdventuresDownloaded);
    }
    catch (Exception ignored)
    {
    }
  }

  private void raiseServiceOnFilesChange()
  {
    if (serviceListener == null)
    {
      return;
    }

    try
    {
      serviceListener.onFileChange(countFiles, countFilesDownloaded);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void raiseServiceOnMessage(int id)
  {
    if (serviceListener == null)
    {
      return;
    }

    try
    {
      serviceListener.onMessage(id);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * onStop is posted one second later through a Handler on the calling thread's Looper; the
   * callers here run in main-thread handlers or in the service's start.
   */
  private void raiseServiceOnStop()
  {
    if (serviceListener == null)
    {
      return;
    }
    try
    {
      new Handler().postDelayed(
          new Runnable()
          {
            @Override
            public void run()
            {
              serviceListener.onStop();
            }
          },
          1000);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setOnServiceListener(AdventureServiceInterface listener)
  {
    serviceListener = listener;
  }

  public interface AdventurePoolerInterface
  {
    void onAdventureDownloaded(Adventure adventure);

    void onAdventurePhotosDownloaded(Adventure adventure);
  }

  public interface AdventureServiceInterface
  {
    void onAdventureChange(int countAll, int countChanged);

    void onPhotoChange(int countAll, int countChanged);

    void onPoiChange(int countAll, int countChanged);

    void onMessage(int id);

    void onFileChange(int total, int downloaded);

    void onStop();
  }
}
