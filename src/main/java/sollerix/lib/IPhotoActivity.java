/*
 * Callbacks a photo form implements; the photo comes back through one of the two setters, as a
 * document file or as a bitmap.
 */
package sollerix.lib;

import android.graphics.Bitmap;

import androidx.documentfile.provider.DocumentFile;

/**
 * A form that takes a photo from the picker or the camera through BaseActivity.
 */
public interface IPhotoActivity {
    /**
     * Called before the picker or camera opens, so the form can keep its state.
     */
    void saveStatus();

    void setPhotoResult(DocumentFile file);

    void setBitmapPhoto(Bitmap bitmap);
}
