/*
 * Downloads the external POIs of one adventure on an executor thread and reports completion on the
 * main thread: the POI listener posts MSG_POIS with the adventure to a main-looper handler, which
 * calls AdventureManager.handleMessage, where each message advances the POI counter.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AdventurePoisThread implements Runnable
{
  private static final Handler handler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message m)
    {
      Adventure adventure = (Adventure) m.obj;
      AdventureManager.handleMessage(m.what, adventure, null);
    }
  };

  private final Adventure adventure;

  public AdventurePoisThread(final Adventure adventure)
  {
    this.adventure = adventure;
  }

  @Override
  public void run()
  {
    processCommand();
  }

  private void processCommand()
  {
    adventure.downloadExtPois(
        new Adventure.DownloadPoisEventListener()
        {
          @Override
          public void onTrackNearPois()
          {
            // Posted from the listener rather than after downloadExtPois returns, so the counter
            // advances when the callback fires.
            Message msg = handler.obtainMessage(AdventureManager.MSG_POIS, adventure);
            handler.sendMessage(msg);
          }
        });
  }

  @Override
  public String toString()
  {
    return Long.toString(adventure.getId());
  }
}
