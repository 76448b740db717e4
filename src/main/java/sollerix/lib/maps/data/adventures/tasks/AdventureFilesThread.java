/*
 * Downloads one user file on an executor thread; when the download listener fires, a MSG_FILES
 * message is posted to a main-looper handler that forwards it to AdventureManager, so the file
 * counters there change only on the main thread.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.download.UserData;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AdventureFilesThread implements Runnable
{
  private static final Handler handler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message m)
    {
      AdventureManager.handleMessage(m.what, null, null);
    }
  };

  private final UserData.UserFile file;

  public AdventureFilesThread(final UserData.UserFile file)
  {
    this.file = file;
  }

  @Override
  public void run()
  {
    processCommand();
  }

  private void processCommand()
  {
    file.download(new UserData.DownloadListener()
    {
      @Override
      public void onDownload()
      {
        // No payload is attached, so the handler passes null for both the adventure and the photo.
        Message msg = handler.obtainMessage(AdventureManager.MSG_FILES, null);
        handler.sendMessage(msg);
      }
    });
  }

  @Override
  public String toString()
  {
    return file.toString();
  }
}
