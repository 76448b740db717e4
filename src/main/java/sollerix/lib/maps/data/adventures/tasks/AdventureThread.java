/*
 * Fetches one adventure's info on an executor thread, then posts MSG_ADVENTURE with that adventure
 * to a main-looper handler; AdventureManager receives it on the main thread, counts it and
 * collects the adventure's photos.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AdventureThread implements Runnable
{
  /**
   * Static, so every task shares one handler bound to the main looper.
   */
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

  public AdventureThread(final Adventure adventure)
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
    adventure.downloadAdventureInfo();
    handler.sendMessage(handler.obtainMessage(AdventureManager.MSG_ADVENTURE, adventure));
  }

  @Override
  public String toString()
  {
    return Long.toString(adventure.getId());
  }
}
