/*
 * Base for screens that hold one picture. A popup offers picking an image, taking a photo, or
 * viewing the current picture. Subclasses supply the current image URI string through getImageFile
 * and receive the result through setImage. The IPhotoActivity callbacks setPhotoResult and
 * setBitmapPhoto pass through setPic and setPicBmp, which always call setImage with either a
 * loaded bitmap or an empty name and null.
 */
package sollerix.lib.signs;

import sollerix.lib.BaseActivity;
import sollerix.lib.IPhotoActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.photos.Photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.documentfile.provider.DocumentFile;

public abstract class ActivityWorkPhoto extends BaseActivity implements IPhotoActivity {

    /**
     * Returns null when the path is null or empty, when parsing or lookup throws, or when the file
     * does not exist. A bad stored URI therefore behaves like having no picture.
     */
    private DocumentFile imageFile() {
        String path = getImageFile();
        if (path == null || path.length() == 0) return null;

        DocumentFile file = null;
        try {
            file = DocumentFile.fromSingleUri(this, Uri.parse(path));
        } catch (Exception e) {
        }

        if (file == null || !file.exists())  return null;

        return file;
    }

    protected void openOrTakePicture(View v) {
        final DocumentFile file = imageFile();
        boolean ok = (file != null);

        PopupMenu popupMenu = new PopupMenu(this, v);

        Menu menu = popupMenu.getMenu();
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.picture, menu);

        if (!ok) {
            // Show is hidden when there is no existing file, so showPhoto is never reached with
            // null from this menu.
            menu.findItem(R.id.action_show_picture).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();

                if (id == R.id.action_select_picture) {
                    selectPicture();
                } else if (id == R.id.action_take_picture) {
                    dispatchTakePictureIntent();
                } else if (id == R.id.action_show_picture) {
                    // Uses the file found when the popup was built, not a fresh lookup.
                    showPhoto(file);
                }
                return true;
            }
        });

        popupMenu.show();
    }

    private void showPhoto(DocumentFile file) {
        Intent i = new Intent(this, ActivityImageViewer.class);
        // The viewer receives the URI string and the flag is_local set to true.
        i.putExtra("image_filename", file.getUri().toString());
        i.putExtra("is_local", true);
        startActivity(i);
    }


    private void selectPicture() {
        selectPicture(this);
    }

    private void dispatchTakePictureIntent() {
        takePicture(this);
    }

    /**
     * Any parse or lookup failure, null or thrown, returns early and leaves the current image
     * unchanged.
     */
    protected void setPic(String path) {
        try {
            Uri uri = Uri.parse(path);
            if (uri == null) return;

            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            if (file == null) return;

            setPic(file);
        } catch (Exception e) {
        }
    }

    /**
     * If the picture loads, the subclass gets the file's URI string and the bitmap. Otherwise it
     * gets an empty name and null.
     */
    protected void setPic(DocumentFile file) {
        Bitmap bitmap = Photo.loadPicture(file);
        if (bitmap != null) {
            setImage(file.getUri().toString(), bitmap);
        } else {
            setImage("", null);
        }
    }

    /**
     * A bitmap without a file always gets an empty name, and a null bitmap clears the image.
     */
    protected void setPicBmp(Bitmap bitmap) {
        if (bitmap != null) {
            setImage("", bitmap);
        } else {
            setImage("", null);
        }
    }

    protected abstract String getImageFile();
    protected abstract void setImage(String filename, Bitmap bitmap);

    @Override
    public void saveStatus() {

    }

    @Override
    public void setPhotoResult(DocumentFile file) {
        setPic(file);
    }

    @Override
    public void setBitmapPhoto(Bitmap bitmap) {
        setPicBmp(bitmap);
    }
}
