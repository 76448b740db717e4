/*
 * Represents a photo identified by a name, with an optional title, a source URL, a lookup key and
 * a local file path, and downloads it from that URL into the local file. When encrypt is set the
 * stored file is prefixed with the ID_BYTES header, which loadPhoto removes when reading the file
 * back. Static helpers read bytes through the content resolver, decode them into a Bitmap and
 * rotate it by its EXIF orientation. downloadAsync runs download in a DownloadTask and then
 * notifies a DownloadListener, and the downloaded flag short-circuits later downloads.
 */
package sollerix.lib.photos;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.WorkerThread;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Photo {
    private String name = "";
    private String title = "";
    private String url = "";
    private String key = "";
    /**
     * Set only by the three-argument constructor; the AdventurePhoto constructor leaves it false,
     * so those files get no header.
     */
    private boolean encrypt;
    private boolean downloaded = false;
    private String fileName = "";
    private DownloadListener listener;

    public static final byte VERSION = 0x01;
    /**
     * Four-byte marker written before the downloaded content when encrypt is set; loadPhoto uses
     * it to recognise and remove that prefix.
     */
    public static final byte[] ID_BYTES = {0x0f, 0x14, 0x19, 0x1e};

    public Photo(String name) {
       this(name, null);
    }

    public Photo(String name, String url) {
        this(name, url, true);
    }

    public Photo(String name, String url, boolean encrypt) {
        // A null name leaves every field at its default, including the empty strings.
        if (name==null) return;
        this.encrypt = encrypt;
        // Checks if there is a title in the 'name' string...
        int index = name.indexOf("#");
        // Text after the first '#' becomes the title, e.g. "a.jpg#Sea" gives name "a.jpg" and
        // title "Sea", replaced by WebClient.decode's result when that is non-empty; a '#' at
        // index 0 is not split.
        if (index>0) {
            title = name.substring(index+1);
            name = name.substring(0,index);
            String t = WebClient.decode(title);
            if (t.length()>0) title = t;
        }
        this.url = url;

        this.name = name;

        // A URL ending in "/" is used as a base, so the name is appended: "photos/" with name
        // "a.jpg" becomes "photos/a.jpg".
        if (url!=null && url.endsWith("/"))
            this.url = url + name;

        // Build the key for photo...
        key = name.toLowerCase(LocaleUtils.getLocale());

        // Build file name for photo...
        fileName = Storage.getAdventurePhotoFile(name).getAbsolutePath();
    }

    /**
     * The address serves as both name and URL; no title is set and encrypt stays false.
     */
    public Photo (AdventurePhoto adventurePhoto) {
        name = adventurePhoto.getAddress();
        url = name;

        // Build the key for photo...
        key = name.toLowerCase(LocaleUtils.getLocale());

        // Build file name for photo...
        fileName = Adventure.getAdventurePhoto(adventurePhoto, false).getAbsolutePath();
    }

    public String getName() { return name; }
    public String getTitle() { return title; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getKey() {
        return key;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean value) {
        downloaded = value;
    }

    public String getFileName() {
        return fileName;
    }

    @WorkerThread
    public void download() {

        // If already downloaded...
        if (downloaded)
            return;

        OutputStream out = null;
        InputStream in = null;

        File file = new File(fileName);
        if (file.exists()) {
            // An existing SVG file is deleted so it is downloaded again.
            if (name.toLowerCase().endsWith(".svg")) {
                if (!file.delete())
                    return;
            }
        }

        Preferences pref = Preferences.instance();
        // Without a connection the method returns with downloaded still false, so a later call
        // tries again.
        if (!pref.hasInternetConnection()) return;

        // Spaces in the URL are replaced by a %20 sequence.
        String filename = url.replaceAll(" ", "%20");

        HttpURLConnection connection = null;
        try {
            URL url = new URL(filename);
            connection = WebClient.createConnection(url, pref.getConnectionTimeOut(), pref.getScriptTimeOut(), WebClient.ActionType.None);
            connection.connect();

            // If the status is OK...
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // do copy to file...
                int total = connection.getContentLength();

                // The expected size on disk includes the header when encrypt is set, e.g. 5000
                // content bytes give 5004. When the server reports no length, total stays -1, no
                // file length matches and the file is fetched again.
                if (total > 0 && encrypt) total += ID_BYTES.length;

                // If file exists, check the size...
                if (file.length() == total) {
                    // A file whose length already matches is kept without reading the stream; a
                    // missing file has length 0, so a response reporting zero length is also
                    // marked downloaded.
                    downloaded = true;
                    return;
                } else {
                    // Otherwise any existing copy is removed and the body is written again; if
                    // delete fails the file still exists and nothing is written.
                    if (file.exists())
                        file.delete();
                    if (!file.exists()) {
                        in = connection.getInputStream();

                        out = new FileOutputStream(file);

                        if (encrypt) {
                            // The header goes first so loadPhoto can detect it at offset 0.
                            out.write(ID_BYTES, 0, ID_BYTES.length);
                        }

                        byte[] buffer = new byte[2048];

                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }

                        // Reached only after the whole body is copied, and this is the only path
                        // that writes a file and sets downloaded.
                        FileUtils.refreshFile(file);

                        downloaded = true;
                    }
                }
            }
        } catch(Exception e) {
            // Any failure leaves downloaded false, so a later call retries.
            e.printStackTrace();
        } finally {
            // Streams and connection are released on every path, including the early return for a
            // matching size.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }

            if (connection!=null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null for a null, missing or unreadable file, or when its bytes can't be read;
     * decoding or rotation errors are logged and the method returns whatever bitmap was built
     * before the failure.
     */
    public static Bitmap loadPicture(DocumentFile docFile) {
        if (docFile == null || !docFile.exists() || !docFile.canRead())
            return null;

        Bitmap bm = null;
        try {
            byte[] pictureData = getBytes(docFile.getUri());
            if (pictureData==null) return null ;

            bm = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            // The orientation is read from the same URI in a second pass, because decodeByteArray
            // does not apply EXIF orientation.
            bm = rotateImageIfRequired(AppBase.context(), bm, docFile.getUri());
        } catch (Exception e) {
            e.printStackTrace();
            AppBase.instance().getCustomExceptionHandler().writeToFile(e, Photo.class);
        }
        return bm;
    }

    /**
     * Reads the whole content behind the URI into memory in 1 KB chunks; any failure is logged
     * through the app's exception handler and yields null.
     */
    public static byte[] getBytes(Uri uri){
        InputStream inputStream = null;
        try {
            inputStream = AppBase.context().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch(Exception e) {
            e.printStackTrace();
            AppBase.instance().getCustomExceptionHandler().writeToFile(e, Photo.class);
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ex) {}
        }
    }
    public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {

        // "openInputStream" may fail; then the image is returned unchanged.

        InputStream input = null;

        // Check if need to apply rotation...
        try {
            input = context.getContentResolver().openInputStream(selectedImage);
        } catch (Exception e) {
        }

        if (input==null) return img;

        ExifInterface ei;
        // Above API 23 ExifInterface reads from the opened stream; otherwise it is given the URI's
        // path as a file name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(selectedImage.getPath());

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int orientationDegrees;
        // Only the three plain rotations are handled; flipped or transposed orientations fall
        // through to 0 and the image is returned as is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientationDegrees = 270;
                break;
            default:
                orientationDegrees = 0;
                break;
        }

        // If no need for rotation...
        if (orientationDegrees==0) return img;

        Matrix matrix = new Matrix();
        matrix.postRotate(orientationDegrees);
        // Creates a new bitmap; for 90 or 270 degrees a 400x300 image becomes 300x400.
        return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    }
    /**
     * Returns null when the file is missing or empty, the raw bytes when they don't start with
     * ID_BYTES, and the bytes after the header otherwise.
     */
    public static byte[] loadPhoto(File file) {
        if (!file.exists()) return null;

        // The whole file is read in one call into an array sized from its length; read failures
        // are ignored and leave the unread part zero-filled.
        int size = (int)file.length();
        byte[] pictureData = new byte[size];

        BufferedInputStream buf = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            buf = new BufferedInputStream(fileInputStream);
            buf.read(pictureData, 0, pictureData.length);
        } catch (Exception e) {
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (size == 0) return null;

        // Header Check
        for (int i=0; i<ID_BYTES.length; i++) {
            // Compared byte by byte; the first mismatch means no header, so a plain image file is
            // returned unchanged.
            if (pictureData[i]!=ID_BYTES[i]) return pictureData;
        }

        // Remove ID bytes...
        byte[] newArray = new byte[pictureData.length - ID_BYTES.length];
        if (newArray.length >= 0)
            System.arraycopy(pictureData, ID_BYTES.length, newArray, 0, newArray.length);
        return newArray;
    }
    /**
     * Stores the listener for raiseDownload; a later call replaces the listener of an earlier one.
     */
    public void downloadAsync(DownloadListener downloadListener) {
        this.listener = downloadListener;
        DownloadTask task = new DownloadTask(this);
        task.execute();
    }
    /**
     * doInBackground calls download only while the photo is not yet downloaded, and onPostExecute
     * notifies the listener whatever the download's outcome, so the listener has to check
     * isDownloaded itself.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        private final Photo photo;

        DownloadTask(Photo photo){
            this.photo = photo;

        }

        @Override
        protected void onPostExecute(Void data) {
            photo.raiseDownload();

        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (!photo.downloaded) photo.download();
            return null;
        }
    }

    /**
     * A null listener is allowed and simply skips the notification.
     */
    private void raiseDownload() {
        if (listener == null) return;

        listener.onDownload();
    }
    public interface DownloadListener {
        void onDownload();
    }
}
