/*
 * Downloads the photos of one adventure on an executor thread, then posts a MSG_ADVENTURE_PHOTO
 * message carrying that adventure to a main-looper handler, which passes it to
 * AdventureManager.handleMessage on the main thread.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AdventurePhotoThread implements Runnable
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

  public AdventurePhotoThread(final Adventure adventure)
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
    adventure.downloadPhotos();
    // Sent only after downloadPhotos returns, so the message follows the blocking download.
    handler.sendMessage(handler.obtainMessage(AdventureManager.MSG_ADVENTURE_PHOTO, adventure));
  }

  @Override
  public String toString()
  {
    return Long.toString(adventure.getId());
  }
}
