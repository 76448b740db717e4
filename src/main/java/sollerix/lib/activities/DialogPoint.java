/*
 * Shows a dialog for creating or editing a waypoint: its name, comment, icon, folder, coordinates
 * in the user's chosen format, altitude and an attached photo. Callers pass the point and optional
 * GPS and map-cross positions through setParams before the dialog is shown, and onCreateDialog
 * builds the view from those and from a static Status object that carries edits across recreation.
 * Icon, folder and image changes go straight into the WayPoint, while name, comment, coordinates
 * and altitude are copied from the fields only by validatePoint. OK saves the point to the
 * adventures database, and for new points also adds it to the tracker. Delete, target, focus and
 * cancel each act and then report through PointChangeListener.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.IPhotoActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.exchange.CachedFileProvider;
import sollerix.lib.gps.GeoEgsa;
import sollerix.lib.gps.GeoUtm;
import sollerix.lib.gps.GpsUtils;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkItemTypes;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPointIcon;
import sollerix.lib.tracking.WayPointIconShare;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.NQToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Dialog to handle waypoint input
 */
public class DialogPoint extends DialogFragment implements IPhotoActivity  {

    /**
     * With no GPS or cross position, the location chooser is left with at most the "stop" row for
     * an existing point, and the row is hidden in both cases.
     */
    public void setParams(final WayPoint point, final boolean isNew) {
        setParams(point,isNew, null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host is cached for later callbacks, and photo capture and selection work only when
        // it is a BaseActivityWithResults.
        activity = super.getActivity();
        isCameraActivity = (activity instanceof BaseActivityWithResults);

        // After recreation, the point, its isNew flag and the image path saved by Status replace
        // the fields set by setParams.
        if (status != null) {
            status.restoreState(this);
        }
        // Locks the screen orientation while the dialog is open. onDismiss releases it again.
        Shared.orientationPreserve(activity);
        // The coordinate format preference is stored as a numeric string, parsed here into a
        // CoordinatesType that decides how showPoint and validatePoint read the fields.
        type = Shared.CoordinatesType.getValue(Integer.parseInt(Preferences.instance().getCoordinatesOutput()));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_point_new, null);

        WorkItemTypes.Items items = WorkItemTypes.Items.create();
        // Rows are added with ids 0 (the point's stored position), 1 (GPS) and 2 (map cross), and
        // setTrackPoint later maps the chosen id back to one of those positions.
        if (!isNew) items.add(0,getString(R.string.point_stop),R.drawable.ic_btn_check_on);
        if (gps) items.add(1,getString(R.string.point_gps),R.drawable.ic_location_black);
        if (cross) items.add(2,getString(R.string.point_cross),R.drawable.ic_map_cross);

        int selected = 0;
        // For a new point with both sources, the map cross is preselected only when it differs from
        // the GPS fix by more than 0.00001 degrees in latitude or longitude. Otherwise the GPS row
        // stays. A new point has no "stop" entry, so position 0 is the GPS row and 1 the cross row.
        if (isNew && gps && cross) {
            double dLat = Math.abs(pointGps.getLatitude() - pointCross.getLatitude());
            double dLon = Math.abs(pointGps.getLongitude() - pointCross.getLongitude());
            if (dLat > 0.00001 || dLon > 0.00001)
                selected = 1;
        }

        if (items.size() == 0)
            v.findViewById(R.id.rowLocation).setVisibility(View.GONE);
        else {
            final WorkItemTypes adapter = new WorkItemTypes(activity, items, true);
            Spinner spin = (Spinner) v.findViewById(R.id.spinLocationType);
            // Android's Spinner also reports its initial selection once laid out, so the
            // preselected row's position is copied into the point when the dialog opens. For an
            // existing point with both sources, choosing id 2 copies pointCross into the point.
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    adapter.setSelected(position);
                    setTrackPoint(id);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spin.setAdapter(adapter);
            if (selected != 0) spin.setSelection(1);

            // A lone "stop" row would only keep the point where it already is, so the chooser is
            // hidden.
            if (items.size() == 1 && items.get(0).getId() == 0) {
                // Only "stop point", this is not neeeded
                v.findViewById(R.id.rowLocation).setVisibility(View.GONE);
            }
        }

        // If new point, use the last used icon
        if (!Shared.getConfig().isNationalParks()) {
            // A fresh new point starts with the last icon saved by okClick. A point restored after
            // recreation keeps its own icon.
            if (isNew && !status.hasState()) {
                int lastIcon = Preferences.instance().getLastPointIcon();
                point.setSymbol(lastIcon);
            }
        }
        // The lookup uses the symbol set just above, so a new point resolves the last used icon.
        WayPointIcon wpIcon = WayPointCategories.all(activity,isNew).getById(point.getSymbol());
        // Icons not found among the categories fall back to the shared icon set. wpIcon can still
        // be null here, and then the name is taken from the point.
        if (wpIcon == null) wpIcon = WayPointIconShare.get(activity,point.getSymbol());

        txtName = (TextView) v.findViewById(R.id.txtName);
        // A new point gets the icon's text as both its name and its hint. showIco and
        // validatePoint both rely on the hint to tell whether the user has typed a name of their
        // own.
        if (isNew && !status.hasState() && wpIcon != null) {
            txtName.setText(wpIcon.getText());
            txtName.setHint(wpIcon.getText());
        }
        else {
            txtName.setText(point.getName());
        }
        txtComment = (TextView) v.findViewById(R.id.txtComment);
        txtComment.setText(point.getComment());

        txtX = (EditText) v.findViewById(R.id.txtX);
        txtY = (EditText) v.findViewById(R.id.txtY);
        txtZ = (EditText) v.findViewById(R.id.txtZ);

        // UTM is shown as one combined string in the X field, so the Y field and its label are
        // hidden.
        if (type == Shared.CoordinatesType.UTM) {
            ((TextView) v.findViewById(R.id.lblX)).setText("xy:");
            txtY.setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.lblY)).setVisibility(View.GONE);
        }

        Button btnSetTarget = (Button) v.findViewById(R.id.btnSetTarget);
        if (isNew) {
            btnSetTarget.setVisibility(View.GONE);
        } else {
            btnSetTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAsTarget();
                }
            });
        }
        txtFolder = (TextView) v.findViewById(R.id.txtFolder);
        // Must run after the coordinate and folder views are assigned, because it writes into all
        // of them.
        showPoint();

        v.findViewById(R.id.btnIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectIcon();
            }
        });

        imgIco = (ImageView) v.findViewById(R.id.imgIcon);
        txtIconCategory = (TextView) v.findViewById(R.id.txtIcon1);
        txtIconText = (TextView) v.findViewById(R.id.txtIcon2);
        // Runs after txtName is filled, because it may replace the name with the icon text.
        showIco(wpIcon);
        
        if (activity instanceof ActivityMap) {
            ImageView btnSelectPoint = (ImageView) v.findViewById(R.id.imgSelectPoint);
            if (isNew) {
                btnSelectPoint.setVisibility(View.GONE);
            } else {
                btnSelectPoint.setVisibility(View.VISIBLE);
                btnSelectPoint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFocus();
                    }
                });
            }
        }

        ImageView btnCopy = (ImageView) v.findViewById(R.id.imgCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCoordinates();
            }
        });

        ImageView btnFolder = (ImageView) v.findViewById(R.id.imgFolder);
        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFolder();
            }
        });

        btnImage = (ImageView) v.findViewById(R.id.imgCamera);
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrTakePicture();
            }
        });

        chkShare = (CheckBox) v.findViewById(R.id.chkShare);
        // The share choice is offered only for new points and is passed to the listener by
        // okClick.
        chkShare.setVisibility(isNew ? View.VISIBLE : View.GONE);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        // Only the layout's own buttons close the dialog, because the builder adds none of its
        // own.
        builder.setCancelable(false);

        Button btnOk = (Button) v.findViewById(R.id.button_ok);
        Button btnCancel = (Button) v.findViewById(R.id.button_cancel);
        Button btnDelete = (Button) v.findViewById(R.id.button_delete);
        
        btnCancel.setText(R.string.label_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        
        // For new points the back key's release is consumed, and together with
        // setCancelable(false) below only OK or Cancel can close the dialog.
        if (isNew)
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
                }
            });

        // btnImage is already assigned, so an existing image can be shown as the button's
        // thumbnail.
        setPic(point.getImage());
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, point.getName()));

        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                okClick();
            }
        });
        final AlertDialog dialog = builder.create();
        // Existing points may be dismissed by back or an outside touch, which bypasses cancel()
        // and the listener.
        dialog.setCancelable(!isNew);
        dialog.setCanceledOnTouchOutside(!isNew);

        // Keeps the soft keyboard closed when the dialog opens, even though text fields are
        // present.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (!isNew) {

            btnDelete.setText(R.string.label_delete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // delete() only opens a confirmation and returns false. Removal and dismissal
                    // happen in deleteInner once the user confirms.
                    if (delete()) {
                        status = null;
                        dialog.dismiss();
                    }
                }
            });
        }
        else {
            btnDelete.setVisibility(View.INVISIBLE);
        }
        return dialog;
    }

    /**
     * Set by onEdit before the icon editor activity starts. onResume then reopens the icon picker
     * once, so edited icons show up on return.
     */
    private boolean onEditWayPoints;
    @Override
    public void onResume() {
        super.onResume();
        if (onEditWayPoints)
            selectIcon();
        onEditWayPoints = false;
    }

    //** Icon stuf
    private void selectIcon() {
        // The picker reports a chosen icon through setIcon, or asks for the icon editor through
        // onEdit.
        DialogPointType dlg = new DialogPointType();
        dlg.setParams(point.getSymbol(),true,new DialogPointType.DialodPointListener() {
            @Override
            public void onWayPointIcon(final WayPointIcon icon) {
                setIcon(icon);
            }
            @Override
            public void onEdit() {
                DialogPoint.this.onEdit();
            }
        });
        dlg.show(activity.getSupportFragmentManager(), "SelectPointType");
    }
    private void setIcon(final WayPointIcon icon) {
        // The symbol goes straight into the point, so it stays changed even if the dialog is
        // cancelled.
        point.setSymbol(icon.getId());
        showIco(icon);
    }
    private void onEdit() {
        onEditWayPoints = true;
        activity.startActivity(new Intent(activity, ActivityWayPointEditor.class));
    }

    /**
     * Applies an icon to the view and the point. A null icon changes nothing. The name is replaced
     * only when it is empty or equals the hint, ignoring case: with hint "Camp" and name "camp",
     * choosing an icon with text "Spring" sets both to "Spring".
     */
    private void showIco(final WayPointIcon wpIcon) {

        if (wpIcon == null) return;
        // The hotspot placement follows the icon, so it is copied into the point along with the
        // display.
        point.setHotspotPlace(wpIcon.getHotspotPlace());

        String current = txtName.getText().toString().trim();
        if (current.length() == 0 || current.equalsIgnoreCase(txtName.getHint().toString())) {
            txtName.setText(wpIcon.getText());
            txtName.setHint(wpIcon.getText());
        }

        int ico = wpIcon.getIcoId();
        // An id of 0 means the icon has no resource, so its drawable is used instead.
        if (ico == 0)
            imgIco.setImageDrawable(wpIcon.getListDrawable());
        else
            imgIco.setImageResource(ico);

        String iconCategory = wpIcon.getCategory();
        if (iconCategory == null || iconCategory.length() == 0) {
            txtIconCategory.setVisibility(View.GONE);
        } else {
            txtIconCategory.setText(iconCategory);
            txtIconCategory.setVisibility(View.VISIBLE);
        }
        txtIconText.setText(wpIcon.getText());
    }


    private void selectFolder() {

        DialogFolder dialog = new DialogFolder();
        // The folder picker starts at the point's current folder.
        dialog.setParams(point.getFolder(), new DialogFolder.FolderSelectedListener() {
            @Override
            public void onFolderSelected(Folder folder) {
                setFolder(folder);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "SelectFolder");
    }
    private void setFolder(final Folder folder) {
        // As with the icon, the folder is written into the point at once, before OK.
        point.setFolder(folder);
        txtFolder.setText(point.getFolder().getFullPath());
    }

    /**
     * Picks a source position by spinner id: 0 is the stored start point, 1 the GPS fix, and any
     * other id the map cross. When the chosen one is null, id 1 falls back to the cross and the
     * rest to GPS. If both are null the point is left unchanged.
     */
    private void setTrackPoint(final long id) {

        TrackPoint p;
        if (id == 0) {
            p = startPoint;
        }
        else if (id == 1) {
            p = pointGps;
        }
        else
            p = pointCross;
        if (p == null) {
            p = (id == 1) ? pointCross : pointGps;
        }

        if (p == null) return;

        point.setLatitude(p.getLatitude());
        point.setLongitude(p.getLongitude());
        // Altitude is kept as whole units, so any fraction is truncated.
        point.setAltitude((int) p.getAltitude());
        showPoint();
    }



    /**
     * Fills the coordinate, altitude and folder views from the point. EGSA converts WGS84 to grid
     * X/Y first, with Y shown in the latitude field and X in the longitude field. If that
     * conversion returns null, the raw WGS84 values are formatted instead.
     */
    private void showPoint() {

        double lat = point.getLatitude();
        double lon = point.getLongitude();
        if (type == Shared.CoordinatesType.UTM) {
            txtX.setText(GeoUtm.wgs842Utm(lat,lon));
        }
        else {
            if (type == Shared.CoordinatesType.EGSA) {
                GeoEgsa egs = new GeoEgsa();
                GeoEgsa.XYZ egs_xy = egs.wgs84_philambda_to_gr87_xy(lat, lon);
                if (egs_xy != null) {
                    lat = egs_xy.Y;
                    lon = egs_xy.X;
                }
            }
            txtY.setText(GpsUtils.getCoordinate(type, lat, true));
            txtX.setText(GpsUtils.getCoordinate(type, lon, false));
        }

        // Only DD and EGSA fields can be typed in, because validatePoint reads coordinates back
        // only for those two formats. Other formats keep the point's stored values.
        if (type == Shared.CoordinatesType.DD || type == Shared.CoordinatesType.EGSA) {
            // Editable fields
        } else {
            txtX.setEnabled(false);
            txtY.setEnabled(false);
        }
        txtZ.setText(Integer.toString(point.getAltitude()));

        Folder folder = point.getFolder();
        // A new point still in the folder with id 0 is moved to the last folder saved by okClick.
        if (isNew && folder.getId() == 0)
            folder.loadLastFolder();
        txtFolder.setText(folder.getFullPath());
    }

    /**
     * Resolves the point's image URI to an existing document. A missing, empty or unparseable
     * path, or a file that no longer exists, gives null.
     */
    private DocumentFile imageFile() {

        if (point == null)
            return null;

        String imagePath = point.getImage();
        if (imagePath == null || imagePath.length() == 0) {
            return null;
        }
        Uri imageUri = null;
        try { imageUri = Uri.parse(imagePath); } catch (Exception ex) {}
        if (imageUri == null) { return null; }
        try {
            DocumentFile file = DocumentFile.fromSingleUri(activity, imageUri);
            return (file == null || !file.exists()) ? null : file;
        }
        catch (Exception ex) {
            return null;
        }
    }
    private void openOrTakePicture() {

        // The file is resolved once when the menu opens, and the "show" action uses that same
        // file.
        final DocumentFile f = imageFile();
        final boolean hasPhoto = (f != null);

        final PopupMenu popup = new PopupMenu(activity,btnImage);
        final Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.picture, menu);
        // Without an existing photo, the "show" action is hidden, and the click handler checks
        // hasPhoto as well.
        if (!hasPhoto) {
            MenuItem mnuShow = menu.findItem(R.id.action_show_picture);
            mnuShow.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_select_picture) {
                    selectPicture();
                } else if (id == R.id.action_take_picture) {
                    dispatchTakePictureIntent();
                } else if (id == R.id.action_show_picture && hasPhoto) {
                    showPhoto(f);
                }
                return true;
            }
        });
        popup.show();
    }
    private void showPhoto(final DocumentFile f) {

        final Intent intent = new Intent(activity, ActivityImageViewer.class);
        // The viewer receives the document URI as a string, along with the is_local flag.
        intent.putExtra("image_filename", f.getUri().toString());
        intent.putExtra("is_local", true);
        super.startActivity(intent);
    }
    private void dispatchTakePictureIntent() {
        // Only a BaseActivityWithResults host can take photos. Otherwise the menu action does
        // nothing. This dialog is passed as the IPhotoActivity that receives the result.
        if (!isCameraActivity) return;
        BaseActivityWithResults activity = (BaseActivityWithResults)this.activity;
        activity.takePicture(this);
    }

    //** Photo Stuff
    private String imagePath;
    /**
     * The photo menu anchors to this button, and it also shows the current photo's thumbnail.
     */
    private ImageView btnImage;
    private boolean isCameraActivity;

    /**
     * Same lookup as imageFile, but for any path and using the application context, so it also
     * works before the dialog is attached.
     */
    private DocumentFile getFile(final String imagePath) {
        if (imagePath == null || imagePath.length() == 0) {
            return null;
        }
        Uri imageUri = null;
        try { imageUri = Uri.parse(imagePath); } catch (Exception ex) {}
        if (imageUri == null) { return null; }
        try {
            DocumentFile file = DocumentFile.fromSingleUri(AppBase.context(), imageUri);
            return (file == null || !file.exists()) ? null : file;
        }
        catch (Exception ex) {
            return null;
        }
    }
    private void setPic(final String imagePath) {

        if (imagePath == null || imagePath.length() == 0) return;
        DocumentFile file = getFile(imagePath);
        if (file == null) return;
        setPic(file);
    }
    /**
     * The image URI is stored only if the picture can be decoded. Otherwise the image is cleared
     * and the camera icon comes back.
     */
    private void setPic(final DocumentFile f) {
        Bitmap bitmap = Photo.loadPicture(f);
        if (bitmap != null) {
            point.setImage(f.getUri().toString());
            btnImage.setImageBitmap(bitmap);
        }
        else {
            point.setImage("");
            btnImage.setImageResource(R.drawable.ic_btn_camera);
        }
    }

    /**
     * Writes the bitmap as PNG to a fixed file in the export folder, deleting any earlier copy
     * first. Each captured bitmap therefore replaces the last one at the same path. The quality
     * value 100 has no effect on lossless PNG.
     */
    private File saveBitmap(final Bitmap bitmap) {
        if (bitmap == null) return null;
        String filename = Storage.getExportPath() + "photopoint.png";
        File f = new File(filename);
        if (f.exists()) f.delete();
        // Compress to PNG: If writing to a stream, the stream will not be closed.
        try {
            FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return f;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    private android.net.Uri getFileUri(final File f) {
        // Above Android 10, a FileProvider content URI under CachedFileProvider's authority is
        // used. Older versions get FileUtils' URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            return FileProvider.getUriForFile(activity, CachedFileProvider.getAuthority(), f);
        else
            return FileUtils.getUri(activity,f);
    }
    /**
     * A captured bitmap is stored through saveBitmap, and its file URI is recorded as the point's
     * image. A null bitmap or a failed save clears the image and restores the camera icon.
     */
    private void setPicBmp(final Bitmap bitmap) {

        if (bitmap != null) {
            File bm = saveBitmap(bitmap);
            if (bm == null || !bm.exists()) {
                point.setImage("");
                btnImage.setImageResource(R.drawable.ic_btn_camera);
                return;
            }
            android.net.Uri uri = getFileUri(bm);
            point.setImage(uri.toString());
            btnImage.setImageBitmap(bitmap);
        } else {
            point.setImage("");
            btnImage.setImageResource(R.drawable.ic_btn_camera);
        }
    }
    @Override
    public void setBitmapPhoto(Bitmap bitmap) {
        setPicBmp(bitmap);
    }
    private void selectPicture() {
        // Like taking a photo, selecting one depends on the host being a BaseActivityWithResults,
        // which delivers the result through setPhotoResult.
        if (!isCameraActivity) return;
        BaseActivityWithResults activity = (BaseActivityWithResults)this.activity;
        activity.selectPicture(this);
    }
    @Override
    public void setPhotoResult(final DocumentFile f) {
        setPic(f);
    }

    /**
     * Checks the fields and, only if every check passes, copies name, comment, altitude and
     * coordinates into the point, so a rejected field leaves the point as it was. Each rejection
     * shows its own alert.
     */
    private boolean validatePoint() {

        // Check name
        String s = txtName.getText().toString();
        // A new point whose name field was cleared falls back to the icon text held in the hint.
        if (isNew && s.length() == 0) s = txtName.getHint().toString();
        if (s.length() == 0) {
            showMessage(R.string.alert_name);
            return false;
        }

        double lat = point.getLatitude();
        double lon = point.getLongitude();
        if (type == Shared.CoordinatesType.DD || type == Shared.CoordinatesType.EGSA) {
            lat = getDouble(txtY, R.string.alert_latitude);
            // getDouble returns 0 for both unparseable text and a literal zero, and it has already
            // shown the alert, so either case stops validation.
            if (lat == 0) return false;
            lon = getDouble(txtX, R.string.alert_longitude);
            if (lon == 0) return false;
            if (type == Shared.CoordinatesType.EGSA) {
                GeoEgsa egs_conv = new GeoEgsa();
                // In EGSA mode the fields hold grid coordinates, X in txtX and Y in txtY, so they
                // are converted back to WGS84 latitude and longitude before being stored.
                GeoEgsa.PhiLamda egs = egs_conv.gr87_xy_to_wgs84_philambda(lon, lat);
                lat = egs.phi;
                lon = egs.lamda;
            }
        }

        int z = 0;
        try {
            // An altitude that is not a whole number, or an empty field, is stored as 0 without an
            // alert.
            z = Integer.parseInt(txtZ.getText().toString());
        }
        catch (Exception ignored) {}

        point.setName(s);
        point.setComment(txtComment.getText().toString());
        point.setAltitude(z);
        point.setLatitude(lat);
        point.setLongitude(lon);
        return true;
    }

    private void okClick() {

        // A rejected name or coordinate shows its alert and keeps the dialog open, unsaved.
        if (!validatePoint()) return;

        // The point is written to the database only here.
        SqlDatabase database = Database.openAdventuresWriteble();
        point.save(database);
        database.close();
        // The icon and folder remembered here are what the next new point starts with, in
        // onCreateDialog and showPoint.
        Preferences.instance().setLastPointIcon(point.getSymbol());
        point.getFolder().savelastFolder();

        isValid = true;
        // Clearing the shared Status stops saveStatus and onSaveInstanceState from storing this
        // closed dialog.
        status = null;
        super.dismiss();
        // New points are added to the tracker only after the dialog is dismissed. The listener
        // gets the point and the share choice last.
        // No tracker exists when the map was never opened (the home-screen shortcut).
        if (isNew && Tracker.getInstance() != null)
            Tracker.getInstance().addTrackPoint(point);
        if (listener == null) return;
        listener.onPointChange(point, chkShare.isChecked());
    }
    /**
     * Builds "Y, X, Z" from the displayed text, or "XY, Z" for UTM. With fields 37.97, 23.72 and
     * 150, the clipboard gets "37.97, 23.72, 150".
     */
    private void copyCoordinates() {

        String s = "";
        if (type != Shared.CoordinatesType.UTM) {
            s = txtY.getText().toString() + ", ";
        }
        s += txtX.getText().toString() + ", ";
        s += txtZ.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) AppBase.context().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("coordinates", s);
        clipboard.setPrimaryClip(clip);

        NQToast.makeText(AppBase.context(), R.string.action_copy_coordinates_msg, Toast.LENGTH_LONG).show();
    }
    /**
     * The listener gets the point as it now stands, which may already carry icon, folder or image
     * changes made in this dialog, though none of them were saved.
     */
    private void cancel() {

        super.dismiss();
        if (listener == null) return;
        listener.onCancel(point);
    }
    /**
     * Asks for confirmation first. Only the "yes" button runs deleteInner.
     */
    private boolean delete() {

        View v = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setCustomTitle(v)
                .setMessage(activity.getString(R.string.msg_delete_point,point.getName()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInner();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        return false;
    }
    private void deleteInner() {

        SqlDatabase database = Database.openAdventuresWriteble();
        // The row is removed by the point's id in the wpoints table, and the listener is told
        // afterwards.
        database.execSQL("delete from wpoints where _id = " + point.getId());
        database.close();

        status = null;
        super.dismiss();
        if (listener == null) return;
        listener.onPointDelete(point);
    }
    /**
     * Closes the dialog and hands the point to the listener as the new target. The target button
     * exists only for existing points.
     */
    private void setAsTarget() {

        status = null;
        super.dismiss();
        if (listener == null) return;
        listener.onPointTarget(point);
    }
    /**
     * A hidden point is made visible both in memory and in the wpoints row before the listener
     * focuses the map on it.
     */
    private void setFocus() {

        if (!point.getVisible()) {
            point.invertVisibility();
            SqlDatabase database = Database.openAdventuresWriteble();
            database.execSQL("update wpoints set visible = 1 where _id = " + point.getId());
            database.close();
        }
        if (listener != null)
            listener.onPointFocus(point);
        // A new point keeps the dialog open, and for existing points focusing also closes it.
        if (isNew) return;
        super.dismiss();
    }


    private void showMessage(final int message) {

        View v = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setCustomTitle(v)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
    /**
     * Reads a coordinate, accepting a comma as the decimal separator, so "45,5" becomes 45.5.
     * Unparseable text or a value of exactly 0 clears the field, shows the given alert and returns
     * 0.
     */
    private double getDouble(final EditText txtCtl, final int alert) {

        double d = 0;

        // Accept a decimal comma as well as a decimal point
        try { d = Double.parseDouble(txtCtl.getText().toString().replace(",", ".")); }
        catch (Exception ignored) {
        }

        if (d == 0) {
            txtCtl.setText("");
            showMessage(alert);
        }
        return d;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The orientation reset and the superclass handling run only while isValid is true.
        if (!isValid) return;
        // Undoes the orientation lock set in onCreateDialog.
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    /**
     * Lets the host ask the dialog to store its state, for example before it launches a photo
     * activity. Nothing is stored once status has been cleared.
     */
    @Override
    public void saveStatus() {
        if (status != null)
            status.saveState(this);
    }

    private boolean isValid = true;
    /**
     * Static, so it outlives the fragment across recreation and is shared by every DialogPoint.
     * setParams replaces it, and OK, delete, target and focus-close paths set it to null.
     */
    private static Status status;

    private FragmentActivity activity;
    private WayPoint point;

    private TextView txtName;
    private TextView txtComment;
    private TextView txtFolder;
    private EditText txtX;
    private EditText txtY;
    private EditText txtZ;

    private ImageView imgIco;
    private TextView txtIconCategory;
    private TextView txtIconText;

    private CheckBox chkShare;

    private boolean isNew;
    private Shared.CoordinatesType type;
    /**
     * The position restored by the "stop" row: the point's own stored position, or for a null
     * point the GPS or cross position.
     */
    private TrackPoint startPoint;
    private TrackPoint pointGps;
    private TrackPoint pointCross;
    /**
     * Whether a GPS fix or a map-cross position was given. They decide which chooser rows exist.
     */
    private boolean gps = true;
    private boolean cross = true;

    private PointChangeListener listener;

    /**
     * Callbacks for each way the dialog can close. onPointChange also carries whether the user
     * ticked the share box, which is offered only for new points.
     */
    public interface PointChangeListener {
        void onPointChange(WayPoint wayPoint, boolean share);
        void onPointDelete(WayPoint wayPoint);
        void onPointFocus(WayPoint wayPoint);
        void onPointTarget(WayPoint wayPoint);
        void onCancel(WayPoint wayPoint);
    }
    /**
     * Must be called before the dialog is shown. It resets the shared Status and records the
     * point, along with whichever of the GPS and cross positions are non-null.
     */
    public void setParams(WayPoint point, boolean isNew, TrackPoint trackPointGps, TrackPoint trackPointCross) {

        status = new Status();
        this.point = point;
        this.isNew = isNew;

        this.pointGps = trackPointGps;
        this.pointCross = trackPointCross;

        gps = (trackPointGps != null);
        cross = (trackPointCross != null);

        // With no point, the start position is GPS when present, otherwise the cross. With a
        // point, it is the point's stored position.
        if (point == null)
            startPoint = gps ? trackPointGps : trackPointCross;
        else
            startPoint = point.getPoint();
    }

    public void setOnTrackChangeListener(PointChangeListener onTrackChangeListener) {
        listener = onTrackChangeListener;
    }

    @Override
    public void onAttach(Context context) {
        // A host that implements PointChangeListener becomes the listener here. Since attaching
        // happens when the dialog is shown, this replaces a listener set earlier through
        // setOnTrackChangeListener.
        super.onAttach(context);
        try {
            if (context instanceof PointChangeListener) {
                this.listener = (PointChangeListener) context;
            }
        } catch (ClassCastException e) {
        }
    }

    //** For rotation etc
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Before the fragment is destroyed, edits are copied into the point and stored in the
        // static Status.
        if (status != null) {
            status.saveState(this);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Holds a point, its isNew flag and an image path outside the fragment so that onCreateDialog
     * can restore them after recreation.
     */
    private static class Status {

        void saveState(DialogPoint dialog) {

            // Copies the current field values into the point first. When validation fails, the
            // point keeps its earlier values, and an alert may be shown.
            dialog.validatePoint();
            point = dialog.point;
            isNew = dialog.isNew;
            imagePath = dialog.imagePath;
            saved = true;
        }

        void restoreState(DialogPoint dialog) {

            // Nothing is restored until saveState has run at least once.
            if (!saved) return;
            dialog.point = point;
            dialog.isNew = isNew;
            dialog.imagePath = imagePath;
        }

        /**
         * True after a save. onCreateDialog uses it so a restored new point keeps its name and
         * icon instead of taking the last used ones.
         */
        boolean hasState() {
            return saved;
        }

        private boolean saved;
        private WayPoint point;
        private boolean isNew;
        private String imagePath;
    }
}
