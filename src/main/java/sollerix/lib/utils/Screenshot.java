/*
 * Captures the map view into a bitmap and always answers through the callback exactly once per
 * call: null when the view has no size, otherwise a filled bitmap.
 */
package sollerix.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;

import androidx.fragment.app.FragmentActivity;

import org.oscim.android.MapView;

public class Screenshot {

    public interface BitmapReadyCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Copies what the map view shows into a bitmap and passes it to the callback on the main
     * thread; null when the view has no size yet. The map is drawn by OpenGL on its own surface,
     * so its pixels are read with PixelCopy where the system has it.
     */
    public static void takeScreenshot(FragmentActivity activity, final MapView mapView, final BitmapReadyCallback callback) {
        if (mapView.getWidth() <= 0 || mapView.getHeight() <= 0) {
            callback.onBitmapReady(null);
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // PixelCopy from a SurfaceView needs API 24 (N). On earlier versions the view is drawn
        // straight into a canvas.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mapView.draw(new Canvas(bitmap));
            callback.onBitmapReady(bitmap);
            return;
        }
        PixelCopy.request(mapView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int result) {
                if (result != PixelCopy.SUCCESS) {
                    // If the copy fails, a software draw fills the same bitmap instead, so the
                    // callback still gets a bitmap rather than null.
                    mapView.draw(new Canvas(bitmap));
                }
                callback.onBitmapReady(bitmap);
            }
        }, new Handler(activity.getMainLooper()));
    }
}
