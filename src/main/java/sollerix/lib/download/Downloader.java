/*
 * Starts the download of the adventure list through a DialogDownload and handles its result.
 * download prepares the target file and a DownloadType, then shows the dialog with this object as
 * its DownloaderListener. The dialog's callbacks decide whether the file is parsed and saved, the
 * adventure service is set, and the caller is told. The caller is the activity itself when it
 * implements DownloaderListener, or the listener passed in.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.os.StatusBar;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.LocaleUtils;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class Downloader implements DialogDownload.DownloaderListener {

    public interface DownloaderListener {
        void onDownLoad(boolean success, String message);
    }
	private final FragmentActivity activity;
    private DownloaderListener listener;
    /**
     * Stored by download and read in onFileDownload when the adventure service is requested.
     */
    private boolean withMap;

    public Downloader(FragmentActivity activity){

        this.activity = activity;

        if (activity instanceof DownloaderListener){
            this.listener = (DownloaderListener)this.activity;
        }
    }

    public Downloader(FragmentActivity activity, DownloaderListener listener ){
        this.activity = activity;
        this.listener = listener;
    }

    public void download(boolean withMap){

		// Without a connection the method returns and no callback is ever made.
		if (! Preferences.instance().hasInternetConnection()){
			return;
		}

        this.withMap = withMap;

        // A file left from an earlier run is deleted; otherwise its folder is created so the
        // download has a place to write.
        File file = Storage.getAdventuresFile();

        if (file.exists()){
            file.delete();
        }
        else{
            if (! file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
        }

        DownloadType downloadType = new DownloadType(
                DownloadType.Type.Adventures,
                this.activity.getString(R.string.label_downloading_adventures),
                file.getAbsolutePath(), 0, LocaleUtils.getLocale().getLanguage());

        // When the application tag is missing, no dialog is shown and no callback follows.
        if (downloadType.isTagNull()) {
			return;
		}

        Shared.orientationPreserve(activity);

        DialogDownload dialog = new DialogDownload();
        dialog.setOnDownloaderListener(this);
        dialog.setOnlyData();
        dialog.setParams(downloadType, null);

        dialog.show(this.activity.getSupportFragmentManager(), "DownloadAdventures");
    }

    @Override
    public void onFileDownload(DownloadType args) {
        File file = new File(args.fileName);

        // A missing file ends here without telling the listener.
        if (! file.exists()){
            return;
        }

        if (args.type == DownloadType.Type.Adventures){

            // When a region is needed, BoundaryDownload takes the file. Otherwise the file is
            // parsed and saved, and an empty list returns without any listener call.
            if (AppBase.instance().needsRegion()){
                BoundaryDownload.downloadAdventures(file);
            }
            else{
                Adventures adventures = new Adventures(file);

                if (adventures.size() == 0){
                    return;
                }

                adventures.save(false);
            }
        }

        // Reached for every type whose file exists, not only for Adventures.
        AppBase.setService(AppBase.instance().getAdventureService(withMap), true);

        StatusBar.setStatusBarState(activity, true);

        if (listener == null){
            return;
        }

        listener.onDownLoad(true, "");
    }

    @Override
    public void onDownloadError(String error) {

        if (listener == null){
            return;
        }

        listener.onDownLoad(false, error);
    }

    @Override
    public void onDownloadCancel() {

        if (listener == null){
            return;
        }

        // A cancel is reported to the listener as a failure carrying the cancel message.
        listener.onDownLoad(false, this.activity.getString(R.string.msg_cancel_download));
    }
}
