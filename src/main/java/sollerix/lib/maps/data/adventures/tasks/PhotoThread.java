/*
 * Downloads one photo on an executor thread and posts MSG_PHOTO back to AdventureManager on the
 * main thread through a main-looper handler.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.Debug;
import sollerix.lib.photos.Photo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PhotoThread implements Runnable
{
  private static final Handler handler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message m)
    {
      Photo photo = (Photo) m.obj;
      AdventureManager.handleMessage(m.what, null, photo);
    }
  };

  private final Photo photo;

  public PhotoThread(final Photo photo)
  {
    this.photo = photo;
  }

  @Override
  public void run()
  {
    processCommand();
  }

  private void processCommand()
  {
    if (photo != null && !Debug.skipPhotos())
    {
      photo.download();
    }
    // Sent even when the photo is null or skipped by Debug.skipPhotos, so each queued photo yields
    // one message and countPhotosDownloaded can reach countPhotos.
    handler.sendMessage(handler.obtainMessage(AdventureManager.MSG_PHOTO, photo));
  }

  @Override
  public String toString()
  {
    return photo.getKey();
  }
}
