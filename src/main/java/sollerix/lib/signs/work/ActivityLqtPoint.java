/*
 * Form for creating or editing one LqtPoint. onCreate reads the intent: a nonzero id loads an
 * existing point, otherwise a nonzero type creates one at the GPS position. A spinner offers up to
 * three location choices (keep the current point, use the GPS fix, or use the map crosshair), and
 * each selection updates the point's track point. The base ActivityWorkPhoto handles the photo
 * through getImageFile and setImage. Saving stores the name and the point and returns its id,
 * while deleting removes the lqt_points row and returns the deleted id. Edits to the name mark the
 * form dirty, and leaving a dirty form asks for confirmation first.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class ActivityLqtPoint extends ActivityWorkPhoto {

    /**
     * Intent extra keys; the coordinate extras default to 0 when absent, and 0 is treated as no
     * point.
     */
    public static final String ARGS_ALTITUDE = "alt";
    public static final String ARGS_DELETED_ID = "deleted_id";
    public static final String ARGS_FROM_MAP = "from_map";
    public static final String ARGS_ID = "id";
    public static final String ARGS_LATITUDE = "lat";
    public static final String ARGS_LATITUDE_CROSS = "lat_cross";
    public static final String ARGS_LONGITUDE = "lng";
    public static final String ARGS_LONGITUDE_CROSS = "lng_cross";
    public static final String ARGS_PARENT_ID = "id";
    public static final String ARGS_TYPE = "type";

    private boolean fromMap;
    private boolean projectReadOnly;
    private ImageView imgPhoto;
    private Menu menu;
    private boolean isNew;
    private LqtPoint lqtPoint;
    private Spinner spinLocationType;
    private WorkItemTypes.Items items;
    private TrackPoint pointGps;
    private TrackPoint pointCrossHair;
    private AutoCompleteView txtName;
    /**
     * loaded becomes true only at the end of onCreate, and setDirty does nothing before then.
     */
    private boolean loaded;
    private boolean dirty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Passing null discards any saved instance state, so the form is always rebuilt from the
        // intent.
        super.onCreate(null);
        super.setContentView(R.layout.activity_lqt_point);
        Shared.orientationPreserve(this);

        super.setTitle(R.string.app_name);
        super.setHomeButtonEnabled(true);

        Intent intent = super.getIntent();
        // Without an intent the form is left unfilled.
        if (intent == null) {
            return;
        }

        fromMap = intent.getBooleanExtra(ARGS_FROM_MAP, false);
        txtName = createAutoComplete(R.id.txtName, SearchData.SearchType.Native);

        isNew = false;

        pointGps = new TrackPoint(intent.getDoubleExtra(ARGS_LATITUDE, 0),
                intent.getDoubleExtra(ARGS_LONGITUDE, 0),
                intent.getDoubleExtra(ARGS_ALTITUDE, 0));
        // A zero on either axis counts as no fix; for example, latitude 47.1 with longitude 0.0
        // leaves out the GPS choice.
        boolean hasPointGPS = (
                pointGps.getLatitude() != 0.0 && pointGps.getLongitude() != 0.0);

        pointCrossHair = new TrackPoint(intent.getDoubleExtra(ARGS_LATITUDE_CROSS, 0),
                intent.getDoubleExtra(ARGS_LONGITUDE_CROSS, 0));
        boolean hasPointCrossHair = (
                pointCrossHair.getLatitude() != 0.0 && pointCrossHair.getLongitude() != 0.0);

        long id = intent.getLongExtra(ARGS_ID, 0);
        // An id of 0 means a new point; that also needs a nonzero type, otherwise onCreate returns
        // early with lqtPoint still null.
        if (id == 0) {

            final int locationType = intent.getIntExtra(ARGS_TYPE, 0);
            if (locationType == 0) {
                return;
            }

            isNew = true;
            lqtPoint = new LqtPoint(super.getResources(), locationType, pointGps);

        } else {

            lqtPoint = new LqtPoint(id);
        }

        // Existing points open with the soft keyboard hidden.
        if (lqtPoint.getId() > 0) {
            super.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        super.setSubtitle(lqtPoint.getName());
        projectReadOnly = Project.isReadOnly(lqtPoint.getProject());
        items = WorkItemTypes.Items.create();

        // Choice ids are 0 for keeping the current point, 1 for GPS and 2 for crosshair, which
        // setTrackPoint relies on; keeping the current point is offered only when editing.
        if (!isNew) {
            items.add(0, getString(R.string.point_stop));
        }

        if (hasPointGPS) {
            items.add(1, getString(R.string.point_gps));
        }

        if (hasPointCrossHair) {
            items.add(2, getString(R.string.point_cross));
        }

        // The spinner is shown only when there is at least one choice and the project can be
        // edited; otherwise its row is hidden.
        if (items.size() != 0 && !projectReadOnly) {

            WorkItemTypes types = new WorkItemTypes(this, items);

            spinLocationType = (Spinner)super.findViewById(R.id.spinLocationType);

            spinLocationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setTrackPoint(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinLocationType.setAdapter(types);

        } else {

            hideRow(R.id.rowLocationType);
        }

        txtName.setText(lqtPoint.getName());

        TextView txtTypeName = (TextView)super.findViewById(R.id.lblTypeName);
        txtTypeName.setText(lqtPoint.getTypeName());

        TextView txtTypeDescription = (TextView)super.findViewById(R.id.lblTypeDescription);
        txtTypeDescription.setText(lqtPoint.getTypeDescription());

        imgPhoto = (ImageView)super.findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestPhoto();
            }
        });

        setPhoto();
        setupMenus();
        // Set last, so any change callbacks raised while the form is being filled do not mark it
        // dirty.
        loaded = true;
    }

    public void requestPhoto() {
        openOrTakePicture(imgPhoto);
    }

    /**
     * Decodes the stored photo only when the path is non-empty and the file exists; otherwise the
     * view keeps its layout image.
     */
    private void setPhoto() {

        String file = lqtPoint.getPhoto();
        if (file != null && file.length() != 0) {
            File imgFile = new File(file);
            if (imgFile.exists()) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                imgPhoto.setImageBitmap(bitmap);
            }
        }
    }

    private static final int NO_ORIENTATION = 1000000;
    private static int currentOrientation = NO_ORIENTATION;

    /**
     * Choice 0 leaves the point untouched; choice 1 prefers the GPS point and choice 2 the
     * crosshair point, each falling back to the other if its own is null.
     */
    private void setTrackPoint(int position) {

        final int id = items.get(position).getId();
        if (id == 0) {
            return;
        }

        TrackPoint p = (id == 1) ? pointGps : pointCrossHair;
        if (p == null) {
            p = (id == 1) ? pointCrossHair : pointGps;
        }

        if (p == null) {
            return;
        }

        lqtPoint.setTrackPoint(p);
    }

    private void hideRow(int id) {
        setRow(id, false);
    }

    /**
     * A missing row id is ignored instead of failing.
     */
    private void setRow(int id, boolean visible) {
        TableRow row = (TableRow)super.findViewById(id);
        if (row == null) {
            return;
        }
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private AutoCompleteView createAutoComplete(int id, SearchData.SearchType searchType) {

        final AutoCompleteView ret = (AutoCompleteView)findViewById(id);
        // The watcher can replace the text with a chosen place, and its plain change callback
        // marks the form dirty.
        ret.addTextChangedListener(new AutoCompleteWatcher(searchType, this, ret, new AutoCompleteWatcher.ChangeListener() {
            @Override
            public void onChange(String place) {
                ret.setText(place);
            }

            @Override
            public void onChange() {
                setDirty();
            }
        }));

        ret.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Next moves focus to the field on the right, then to the one below; if neither
                // takes focus, or for any other action, the default editor handling runs, and the
                // event is always reported as consumed.
                if (actionId != EditorInfo.IME_ACTION_NEXT) {

                    v.onEditorAction(actionId);

                } else {

                    TextView next = (TextView)v.focusSearch(View.FOCUS_RIGHT);
                    if (next != null) {
                        handled = next.requestFocus(View.FOCUS_RIGHT);
                    } else {
                        next = (TextView)v.focusSearch(View.FOCUS_DOWN);
                        if (next != null) {
                            handled = next.requestFocus(View.FOCUS_DOWN);
                        }
                    }

                    if (!handled) {
                        v.onEditorAction(actionId);
                    }
                }

                return true;
            }
        });

        return ret;
    }

    public boolean save() {

        // The typed name is copied onto the point before it is saved.
        lqtPoint.setName(txtName.getText().toString());
        lqtPoint.save();

        // Asks the map to refresh this point only when the form was opened from the map.
        if (fromMap) {
            ActivityMap.refreshWorkItem(lqtPoint.getId());
        }

        Intent result = new Intent();
        // The id is read after save, so the result carries whatever id the point has once stored.
        result.putExtra(ARGS_ID, lqtPoint.getId());

        closeForm(Activity.RESULT_OK, result);
        return true;
    }

    /**
     * Called from both onCreate and onCreateOptionsMenu because either may run first; before the
     * menu exists nothing happens. Delete is hidden for new points.
     */
    private void setupMenus() {

        if (menu == null) {
            return;
        }

        MenuItem del = menu.findItem(R.id.actions_work_delete);
        del.setVisible(!isNew);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.getMenuInflater().inflate(R.menu.work, menu);
        this.menu = menu;
        setupMenus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // Home follows the same path as the back key.
        if (id == android.R.id.home) {

            return closeWithResult();

        } else if (id == R.id.actions_work_save) {

            return save();

        } else if (id == R.id.actions_work_delete) {

            return delete();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true at once; the deletion itself happens only if Yes is chosen.
     */
    private boolean delete() {

        LayoutInflater inflater = super.getLayoutInflater();

        View view = DialogHelper.setDialogTitle(inflater,
                R.drawable.ic_launcher, getString(R.string.app_name));

        new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.delete_selected) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInner();
                    }
                }).setNegativeButton(R.string.label_no, null)
                .setCustomTitle(view).show();

        return true;
    }

    private void deleteInner() {

        SqlDatabase db = Database.openSecondWriteble();
        // If the database cannot be opened, nothing is deleted and the form stays open.
        if (db == null) {
            return;
        }

        db.execSQL("delete from lqt_points where _id = " + lqtPoint.getId());

        db.close();

        Intent result = new Intent();
        // Callers distinguish a deletion from a save by this key instead of ARGS_ID.
        result.putExtra(ARGS_DELETED_ID, lqtPoint.getId());

        closeForm(Activity.RESULT_OK, result);
        super.closeForm(Activity.RESULT_OK);
    }

    private boolean closeWithResult() {

        // For a dirty form, Yes closes it without calling save and No keeps it open; a clean form
        // closes straight away.
        if (isDirty()) {

            LayoutInflater inflater = super.getLayoutInflater();

            View view = DialogHelper.setDialogTitle(inflater,
                    R.drawable.ic_launcher, super.getString(R.string.app_name));

            new AlertDialog.Builder(this)
                    .setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeForm();
                        }
                    }).setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(view).show();

            return true;
        }

        closeForm();

        return true;
    }

    @Override
    protected boolean onBackKey() {
        return closeWithResult();
    }

    /**
     * Gives the base class the point's current photo path.
     */
    @Override
    protected String getImageFile() {
        return lqtPoint.getPhoto();
    }

    @Override
    protected void setImage(String file, Bitmap bitmap) {

        // The path is stored on the point but written to storage only by save; a null bitmap shows
        // the transparent placeholder instead.
        lqtPoint.setPhoto(file);

        if (bitmap == null) {
            imgPhoto.setImageResource(R.drawable.button_background_transparent);
        } else {
            imgPhoto.setImageBitmap(bitmap);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Changes before loading is finished are ignored, so only user edits made after onCreate
     * count.
     */
    public void setDirty() {
        if (!loaded) {
            return;
        }
        dirty = true;
    }
}
