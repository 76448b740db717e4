/*
 * Shares one location through the platform share sheet or by SMS. A public call formats the
 * point's coordinates into a message; when a SIM serial can be read, a dialog first offers share
 * or SMS. The share path then asks which extras to attach, may run the host's photo picker, may
 * move the map and capture a screenshot, and finally exports a KML file and starts a chooser with
 * text, HTML and file attachments. These steps are chained through callbacks and share one
 * ShareInfo, which is recreated for each share, so the private shareLocation overloads must run in
 * that order.
 */
package sollerix.lib.exchange.share;

import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.IPhotoActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.DialogSendTo;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.exchange.CachedFileProvider;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.gps.GeoUtm;
import sollerix.lib.gps.GpsUtils;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.Screenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

public class ShareLocation implements IPhotoActivity {
    public final static int REQUEST_IMAGE_CAPTURE = 3001;
    public final static int REQUEST_IMAGE_SELECT = 3002;
    private FragmentActivity activity;
    private boolean isCameraActivity;
    private OnActionListener listener;
    private ShareInfo info;
    private AlertDialog dialogWait;
    private Map map;
    private boolean fromMap;
    private boolean tracking;
    private boolean valid;

    /**
     * With a null listener the instance stays invalid and shareLocation does nothing. Leftover PNG
     * files from an earlier share are deleted here so that stale images are never attached.
     */
    public ShareLocation(OnActionListener listener) {
        if (listener == null) {
            return;
        }
        this.listener = listener;
        activity = listener.activity();
        isCameraActivity = (activity instanceof BaseActivityWithResults);

        MapView mapView = this.listener.mapView();
        if (mapView != null) {
            map = mapView.map();
            fromMap = (map != null);
        }
        Tracker tracker = listener.tracker();
        tracking = (tracker != null && tracker.isTracking());

        File file = getBitmapFile(false);
        if (file.exists()) {
            file.delete();
        }
        file = getBitmapFile(true);
        if (file.exists()) {
            file.delete();
        }
        if (activity == null) {
            return;
        }
        if (fromMap && map == null) {
            return;
        }
        valid = true;
    }

    /**
     * Returns silently when the constructor failed or the point is null.
     */
    public void shareLocation(final TrackPoint point, Shared.CoordinatesType coordinatesType) {
        if (!valid) {
            return;
        }
        if (point == null) {
            return;
        }

        double lat = point.getLatitude();
        double lon = point.getLongitude();
        String msg;
        // For UTM the converter's string becomes the whole message, with no text resource around
        // it.
        if (coordinatesType == Shared.CoordinatesType.UTM) {
            msg = GeoUtm.wgs842Utm(lat, lon);
        } else {
            int resId = R.string.label_share_body;
            if (coordinatesType == Shared.CoordinatesType.EGSA) {
                resId = R.string.label_share_body_egsa;
                GeoEgsa egsa = new GeoEgsa();
                GeoEgsa.XYZ xyz = egsa.wgs84_philambda_to_gr87_xy(lat, lon);
                // On a failed conversion the WGS84 values are shared as plain degrees instead.
                if (xyz != null) {
                    // The projected Y goes in the latitude slot and X in the longitude slot,
                    // matching the argument order of the EGSA text resource.
                    lat = xyz.Y;
                    lon = xyz.X;
                } else {
                    resId = R.string.label_share_body;
                    coordinatesType = Shared.CoordinatesType.DD;
                }
            }
            msg = activity.getString(resId, GpsUtils.getCoordinate(coordinatesType, lat, true), GpsUtils.getCoordinate(coordinatesType, lon, false));
        }
        // Without a readable SIM serial the SMS choice is not offered and sharing starts at once.
        if (!hasSimCard()) {
            shareLocation(point, msg);
        } else {
            DialogSendTo dlg = new DialogSendTo();
            final String msg2 = msg;
            dlg.setOnSendToInterface(new DialogSendTo.SendToInterface() {
                @Override
                public void sendWith(SendToType sendToType) {
                    if (sendToType == SendToType.Share) {
                        shareLocation(point, msg2);
                    } else {
                        sendSms(msg2);
                    }
                }
            });
            dlg.show(activity.getSupportFragmentManager(), "SendTo");
        }
    }

    /**
     * A fresh ShareInfo replaces any earlier one, so a photo or bitmap from a previous share is
     * not reused.
     */
    private void shareLocation(TrackPoint point, String msg) {
        info = new ShareInfo();
        info.point = point;
        info.message = msg;

        ShareWhatDialog dlg = new ShareWhatDialog();
        dlg.setParams(new ShareWhatDialog.OnOkListener() {
            @Override
            public void onOk(boolean map, boolean photo) {
                shareLocation(map, photo);
            }
        }, tracking, fromMap);
        dlg.show(activity.getSupportFragmentManager(), "ShareOptions");
    }

    /**
     * When a photo is wanted, the map step is deferred: the photo callbacks call shareLocationMap
     * after the picture arrives, so both extras can be combined.
     */
    private void shareLocation(boolean map, boolean photo) {
        info.map = map;
        info.photo = photo;
        if (photo) {
            shareLocationPhoto();
        } else if (map) {
            shareLocationMap();
        } else {
            shareLocationFinal(null);
        }
    }

    private void shareLocationPhoto() {
        openOrTakePicture();
    }

    private void shareLocationMap() {
        // Checked here because this method is also reached from the photo callbacks, whatever the
        // map choice was.
        if (info.map) {
            dialogWait = new AlertDialog.Builder(activity)
                    .setMessage("\n" + activity.getString(R.string.msg_wait) + "\n")
                    .setCustomTitle(null).show();
            MapPosition mapPosition = map.getMapPosition();
            mapPosition.setPosition(info.point.getGeoPoint());
            // The animation lasts 1000 ms, and the screenshot is scheduled after 2000 ms, leaving
            // a margin for the map to settle.
            map.animator().animateTo(1000, mapPosition);
            // give the map animation time to finish before taking the screenshot
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareLocationMapScreenshot();
                }
            }, 2000);
        } else {
            shareLocationFinal(null);
        }
    }

    private void shareLocationMapScreenshot() {
        // The map view is paused before the capture; shareLocationFinal resumes it whenever the
        // share started from a map.
        listener.mapView().onPause();
        Screenshot.takeScreenshot(activity, listener.mapView(), new Screenshot.BitmapReadyCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                shareLocationFinal(bitmap);
            }
        });
    }

    private void shareLocationFinal(Bitmap bitmap) {
        if (fromMap) {
            listener.mapView().onResume();
        }
        WayPoints points = WayPoints.empty();
        WayPoint wp = new WayPoint(info.point);
        points.add(wp);
        Tracks tracks = null;
        if (tracking) {
            listener.tracker().flushTrack();
            Track temp = Track.loadTemp();
            // The temporary track is attached only when it has at least two points, since one
            // point makes no line.
            if (temp.getPoints().size() > 1) {
                tracks = Tracks.empty();
                tracks.add(temp);
            }
        }
        // Export always receives a track list, empty when not tracking or when the track was too
        // short.
        if (tracks == null) {
            tracks = Tracks.empty();
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String filename = "my_position";
        // The returned string is treated as a file path and attached only if that file exists.
        String fileUri = Exchange.export(Shared.ExchangeFile.KML, new File(Storage.getExportPath()), tracks, points, filename);
        if (fileUri != null) {
            File file = new File(fileUri);
            if (file.exists()) {
                uris.add(getFileUri(file));
            }
        }
        if (bitmap != null) {
            File file = saveBitmap(bitmap, false);
            if (file != null && file.exists()) {
                uris.add(getFileUri(file));
            }
        }
        if (info.photoFile != null && info.photoFile.exists()) {
           uris.add(info.photoFile.getUri());
        }

        if (info.bmp != null) {
            File file = saveBitmap(info.bmp,true);
            if (file != null && file.exists()) {
                uris.add(getFileUri(file));
            }
        }

        // One attachment or none uses ACTION_SEND; two or more, for example KML plus screenshot
        // plus photo, switch to ACTION_SEND_MULTIPLE with a list extra.
        String action = Intent.ACTION_SEND;
        if (uris.size() > 1) {
            action = Intent.ACTION_SEND_MULTIPLE;
        }
        Intent intent = new Intent(action);
        // Lets the receiving app read the content URIs attached below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/html");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.label_share_subject));

        // Locale.US keeps a dot as the decimal separator whatever the device locale; coordinates
        // are written to six decimals, so 37.9838 becomes 37.983800.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, info.message +
                String.format(Locale.US, "\n\n%s: http://maps.google.com/maps?q=loc:@%.6f,%.6f",
                        activity.getString(R.string.label_share_body_link),
                        info.point.getLatitude(), info.point.getLongitude()));

        // The HTML body repeats the message with line breaks turned into br tags and adds a map
        // link at zoom 16.
        CharSequence html = Html.fromHtml("<html><body><p>" +
                info.message.replace("\n", "<br/>") +
                String.format(Locale.US, "<br/><br/><a href=\"https://www.google.com/maps/@%.6f,%.6f,16.00z\">%s</a>",
                        info.point.getLatitude(), info.point.getLongitude(),
                        activity.getString(R.string.label_share_body_link)) +
                "</p></body></html>");
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);

        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The wait dialog exists only when the map screenshot path ran.
        if (dialogWait != null) {
            dialogWait.dismiss();
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.label_share_choose)));

        if (listener != null) {
            listener.onEnd();
        }
    }

    private Uri getFileUri(File file) {
        // Above Android Q the file goes through the app's FileProvider authority; older versions
        // use FileUtils.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return FileProvider.getUriForFile(activity, CachedFileProvider.getAuthority(), file);
        } else {
            return FileUtils.getUri(activity, file);
        }
    }

    private void sendSms(String msg) {
        Intent uri = new Intent(Intent.ACTION_VIEW);
        uri.setData(Uri.parse("sms:"));
        uri.putExtra("sms_body", msg);
        activity.startActivity(uri);
    }

    /**
     * Two fixed names in the export folder: photo.png for the user's picture and my_position.png
     * for the map screenshot, so each save replaces the previous image.
     */
    private File getBitmapFile(boolean photo) {
        return new File(Storage.getExportPath() + (photo ? "photo.png" : "my_position.png"));
    }

    /**
     * Returns null for a null bitmap or a write error, and callers then skip the attachment.
     */
    private File saveBitmap(Bitmap bmp, boolean photo) {
        if (bmp == null) {
            return null;
        }
        File file = getBitmapFile(photo);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream output = new FileOutputStream(file.getAbsolutePath());
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * A SIM is assumed present only when its serial number is non-empty; any exception, such as a
     * denied permission, yields false.
     */
    private boolean hasSimCard() {
        boolean hasSim = false;
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                String sCardNo = telephonyManager.getSimSerialNumber();
                hasSim = (sCardNo != null && sCardNo.length() != 0);
            }
        } catch (Exception ignore) { }
        return hasSim;
    }

//region IPhotoActivity
    @Override
    public void setPhotoResult(DocumentFile file) {
        // Both photo callbacks store their result and continue with the map step, which then
        // finishes the share.
        info.photoFile = file;
        shareLocationMap();
    }

    @Override
    public void setBitmapPhoto(Bitmap bmp) {
        info.bmp = bmp;
        shareLocationMap();
    }
//endregion

//region photo
    private void openOrTakePicture() {
        ContextMenu cm = new ContextMenu();
        cm.setContext(activity);
        cm.add(R.id.action_select_picture, R.drawable.ic_menu_photo_black, R.string.label_select_picture);
        cm.add(R.id.action_take_picture, R.drawable.ic_menu_camera_black, R.string.label_take_picture);
        cm.setOnContextMenuListener(new ContextMenu.ContextMenuListener() {
            @Override
            public void onClick(int id, ContextMenu.CheckState checkState) {
                if (id == R.id.action_select_picture) {
                    selectPicture();
                } else if (id == R.id.action_take_picture) {
                    dispatchTakePictureIntent();
                }
            }
        });
        cm.show(activity.getFragmentManager(), "CompasContextMenu");
    }

    private void selectPicture() {
        // When the host activity cannot return pictures, nothing happens and the share chain stops
        // here.
        if (!isCameraActivity) {
            return;
        }
        ((BaseActivityWithResults) activity).selectPicture(this);
    }

    private void dispatchTakePictureIntent() {
        if (!isCameraActivity) {
            return;
        }
        ((BaseActivityWithResults) activity).takePicture(this);
    }
    @Override
    public void saveStatus() { }
//endregion

    public interface OnActionListener {
        /**
         * Called after the chooser has started, the last step of a share.
         */
        void onEnd();
        /**
         * May return null; a null tracker or one that is not tracking turns off track export and
         * the track checkbox.
         */
        Tracker tracker();
        MapView mapView();
        FragmentActivity activity();
    }

    /**
     * Carries the user's choices and results across the asynchronous steps of a single share.
     */
    private class ShareInfo {
        boolean photo;
        DocumentFile photoFile;
        Bitmap bmp;
        boolean map;
        TrackPoint point;
        String message;
    }
}
