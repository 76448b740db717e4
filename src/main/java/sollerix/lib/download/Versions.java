/*
 * Runs version checks in two separate modes, chosen by the constructor. With a tag and an
 * UpdateListener, runUpdate starts a DownloadTask for that tag, and informDownload compares the
 * apps list in the downloaded file with the current one, calling the listener only when their
 * counts differ. With a tag array and a VersionListener, runVersions goes through the tags one at
 * a time after a one-second delay. It reuses versions already held by the selected tags and
 * otherwise constructs a Version on a new thread; each result is posted to the main looper before
 * the next tag is started.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.appvariant.Apps;
import sollerix.lib.db.lib.JsonDataObject;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.json.JSONObject;

public class Versions implements DownloadTask.DownloadEventsListener{

    public Versions(String tag, UpdateListener listener){
        this.tag = tag;
        this.updateListener = listener;
    }

    private String tag;

    private UpdateListener updateListener;

    @Override
    public void changeProgressBar(int value) {

    }

    @Override
    public void showError(String value) {

    }

    public void runUpdate(){
        if(tag == null || tag.length() == 0 || updateListener == null)
            return;

        new DownloadTask(this).execute(new String[]{tag});
    }

    @Override
    public void informDownload(String value) {
      if(updateListener == null)
            return;

        // The temporary file is deleted only after its apps are loaded, and equal app counts end
        // without a callback even if the entries differ.
        File tmpDbFile = new File(value);
        if(!tmpDbFile.exists()) return;

        JSONObject jApps = JsonDataObject.getJson(tmpDbFile, "apps");
        if(jApps == null) return;

        Apps current = Apps.load(true);
        Apps tmp = Apps.load(jApps, true);

        tmpDbFile.delete();

        if(current.size() == tmp.size()) return;

        updateListener.onUpdateValidate(current, tmp);


    }

    // multi
    private VersionListener versionListener;

    private String[] tags;

    public Versions(String[] tags, VersionListener listener){
        this.tags = tags;
        this.versionListener = listener;
    }

    /**
     * Starting at -1 lets the first call to next pick index 0.
     */
    private int current = -1;

    public void runVersions(){
        if(!Shared.getConfig().supportsRegion())
            return;

        if(tags == null || tags.length == 0 || versionListener == null)
            return;

        // new Handler() binds to the calling thread's looper, so runVersions must be called from a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        }, 1000);
    }

    private void runVersions(final String tag){

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Version constructor refreshes at once, and its callback drives update, which
                // moves on to the next tag.
                new Version(new Version.VersionListener() {
                    @Override
                    public void onVersionUpdate(Version version) {
                        Versions.this.update(version);
                    }
                }, tag);
            }
        }).start();


    }

    private void next(){
        current++;
        if(current >= tags.length)
            return;

        String check = tags[current];

        // Versions already cached in the selected tags are posted to the main looper and skipped,
        // with recursion going through them one after another.
        final Version version = Shared.getConfig().selectedTags().getVersion(check);
        if(version == null){
            runVersions(check);
        }else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    versionListener.onValidate(version);
                }
            });
            next();
        }
    }

    private void update(final Version version){

        if(versionListener != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    versionListener.onValidate(version);
                }
            });
        }

        next();
    }

    public interface VersionListener{
        void onValidate(Version data);
    }

    // Interface
    public interface UpdateListener {
        void onUpdateValidate(Apps oldApps, Apps newApps);
    }

}
