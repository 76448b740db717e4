/*
 * Drives the screen for creating or editing one work item and its child items. onCreate reads the
 * intent extras: a GPS point, a crosshair point, and either a stored item id or a type with an
 * optional parent id. From these it builds the WorkItem and a WorkItemEditor that is handed this
 * activity as its holder. Child items are opened in DialogWorkItem, and validateSave merges each
 * saved child back into the editor's list. Deleting removes the row and returns its id, saving
 * returns the saved id, and any close first removes rows whose parent_id is -1.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.signs.DialogSelectWorkItem;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ActivityWorkItem extends ActivityWorkPhoto implements WorkItemEditor.WorkItemHolder {
    public static final String ARGS_ID = "id";
    public static final String ARGS_LATITUDE = "lat";
    public static final String ARGS_LONGITUDE = "lng";
    public static final String ARGS_ALTITUDE = "alt";
    public static final String ARGS_LATITUDE_CROSS = "lat_cross";
    public static final String ARGS_LONGITUDE_CROSS = "lng_cross";
    /**
     * Read only when ARGS_ID is 0; a type of 0 means no item is built.
     */
    public static final String ARGS_TYPE = "type";
    /**
     * ARGS_PARENT_ID holds its own key, separate from ARGS_ID, so a parent id and an item id can
     * both be passed in one intent.
     */
    public static final String ARGS_PARENT_ID = "parent_id";

    /**
     * Result extra holding the id removed by deleteInner.
     */
    public static final String ARGS_DELETED_ID = "deleted_id";
    /**
     * When true, onSave asks ActivityMap to refresh the saved item.
     */
    public static final String ARGS_FROM_MAP = "from_map";

    private static final int NO_ORIENTATION = 1000000;
    private static int currentOrientation = NO_ORIENTATION;

    private boolean fromMap;
    /**
     * True only for an item built from a type; it hides the delete menu entry.
     */
    private boolean isNew;
    /**
     * Stays null until onCreateOptionsMenu runs, and setupMenus does nothing while it is null.
     */
    private Menu menu;
    private WorkItem workItem;
    private TrackPoint pointGps;
    private TrackPoint pointCrossHair;
    private WorkItemEditor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the base class gets no saved state to
        // restore.
        super.onCreate(null);

        setContentView(R.layout.activity_workitem);

        Shared.orientationPreserve(this);

        super.setTitle(R.string.app_name);
        super.setHomeButtonEnabled(true);

        Intent dataIntent = super.getIntent();
        // Without an intent, nothing is built and the editor stays unset.
        if (dataIntent == null) return;

        fromMap = dataIntent.getBooleanExtra(ARGS_FROM_MAP, false);
        boolean hasGps, hasSign;
        isNew = false;

        double lat = dataIntent.getDoubleExtra(ARGS_LATITUDE, 0d),
                lng = dataIntent.getDoubleExtra(ARGS_LONGITUDE, 0d),
                altitude = dataIntent.getDoubleExtra(ARGS_ALTITUDE, 0d);

        pointGps = new TrackPoint(lat, lng, altitude);
        // A coordinate of exactly 0 on either axis counts as no fix; lat 46.1 with lng 0 gives
        // hasGps false.
        hasGps = (pointGps.getLatitude() != 0 && pointGps.getLongitude() != 0);

        lat = dataIntent.getDoubleExtra(ARGS_LATITUDE_CROSS, 0d);
        lng = dataIntent.getDoubleExtra(ARGS_LONGITUDE_CROSS, 0d);
        pointCrossHair = new TrackPoint(lat, lng);
        hasSign = (pointCrossHair.getLatitude() != 0 && pointCrossHair.getLongitude() != 0);
        // An id of 0 selects the new-item branch below.
        long id = dataIntent.getLongExtra(ARGS_ID, 0);

        if (id == 0) {
            int type = dataIntent.getIntExtra(ARGS_TYPE, 0);
            // With no type, the method returns before any item or editor is created.
            if (type == 0) return;
            isNew = true;
            workItem = WorkItem.create(type, pointGps);

            // A new item may be created as a child; the parent id comes under its own key.
            id = dataIntent.getLongExtra(ARGS_PARENT_ID, 0);

            // Only a positive parent id is applied; 0 leaves the new item without a parent.
            if (id > 0) {
                workItem.setParent(id);
            }

        } else {
            workItem = WorkItem.create(id);
        }

        // The soft keyboard starts hidden only for items with a positive id.
        if (workItem.getId() > 0) {
            super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        super.setSubtitle(workItem.getTextId());
        // The editor gets this activity as holder, along with the two position flags and the
        // new-item flag.
        editor = new WorkItemEditor(this, hasGps, hasSign, isNew);
        // Handles the case where the menu already exists; otherwise onCreateOptionsMenu makes this
        // call later.
        setupMenus();
    }

    /**
     * Returns true whatever the editor does; the saved result leaves through onSave.
     */
    public boolean save() {
        editor.save();
        return true;
    }

    /**
     * Both the menu and isNew must be set, which is why this runs from onCreate and from
     * onCreateOptionsMenu, in whichever order they happen.
     */
    private void setupMenus() {
        if (menu == null) return;

        MenuItem menuItem;
        menuItem = menu.findItem(R.id.actions_work_delete);
        menuItem.setVisible(!isNew);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.getMenuInflater().inflate(R.menu.work, menu);

        this.menu = menu;
        setupMenus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button takes the same path as the back key, so unsaved changes are confirmed
        // either way.
        if (itemId == android.R.id.home) {
            return closeWithResult();
        }

        if (itemId == R.id.actions_work_save) {
            return save();
        }

        if (itemId == R.id.actions_work_delete) {
            return delete();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first; only the yes button reaches deleteInner, and the menu event
     * always counts as handled.
     */
    private boolean delete() {
        View titleView = DialogHelper.setDialogTitle(
                super.getLayoutInflater(),
                R.drawable.ic_launcher,
                getString(R.string.app_name)
        );

        new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.delete_selected) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInner();
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();

        return true;
    }

    /**
     * If the database cannot be opened, nothing is deleted and the form stays open. Otherwise the
     * row is removed and its id goes back under ARGS_DELETED_ID with RESULT_OK.
     */
    private void deleteInner() {
        final SqlDatabase database = Database.openSecondWriteble();
        if (database == null) return;

        database.execSQL("delete from workitems where _id = " + workItem.getId());

        database.close();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARGS_DELETED_ID, workItem.getId());
        closeForm(RESULT_OK, resultIntent);
        super.closeForm(RESULT_OK);
    }

    @Override
    protected boolean onBackKey() {
        return closeWithResult();
    }

    /**
     * When the editor is dirty, yes closes and drops the changes, while no keeps the form open. A
     * clean editor closes at once. Both cases return true.
     */
    private boolean closeWithResult() {
        if (editor.isDirty()) {
            View titleView = DialogHelper.setDialogTitle(
                    super.getLayoutInflater(),
                    R.drawable.ic_launcher,
                    super.getString(R.string.app_name)
            );

            new AlertDialog.Builder(this)
                    .setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeFormInner();
                        }
                    })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView)
                    .show();

            return true;
        }

        closeFormInner();
        return true;
    }

    /**
     * Rows with parent_id -1 are removed before the form closes. If the database cannot be opened,
     * the form still closes.
     */
    private void closeFormInner() {
        SqlDatabase database = Database.openSecondWriteble();

        if (database != null) {
            database.execSQL("delete from workitems where parent_id = -1");
            database.close();
        }

        super.closeForm();
    }

    @Override
    public WorkItem getLqtPoint() {
        return workItem;
    }

    @Override
    public TrackPoint getPointGps() {
        return pointGps;
    }

    @Override
    public TrackPoint getPointCrossHair() {
        return pointCrossHair;
    }

    @Override
    public void addChild() {
        final DialogSelectWorkItem dialog = new DialogSelectWorkItem();
        dialog.setParams(true, false);

        dialog.setOnDialogSelectPointListener(new DialogSelectWorkItem.DialogSelectPointListener() {
            @Override
            public void onSelect(int type) {
                addWorkItem(type);
            }
        });

        dialog.show(super.getSupportFragmentManager(), "SelectPoint");
    }

    /**
     * The new child has no position, has the current item as its parent and a parent size of 1;
     * saving it in the dialog routes to validateSave.
     */
    private void addWorkItem(int type) {
        WorkItem subItem = WorkItem.create(type, null);
        subItem.setParent(workItem.getId());
        subItem.setParentSize(1);

        DialogWorkItem dialog = new DialogWorkItem();
        dialog.setParams(
                new DialogWorkItem.SaveListener() {
                    @Override
                    public void onSave(WorkItem workItem) {
                        validateSave(workItem);
                    }
                }, subItem
        );

        dialog.show(getFragmentManager(), "DialogWorkItem");
    }

    @Override
    public void editWorkItem(WorkItem workItem) {
        DialogWorkItem dialog = new DialogWorkItem();
        dialog.setParams(
                new DialogWorkItem.SaveListener() {
                    @Override
                    public void onSave(WorkItem workItem) {
                        validateSave(workItem);
                    }
                }, workItem
        );

        dialog.show(getFragmentManager(), "DialogWorkItem");
    }

    /**
     * Re-points the child's parent to this item, then adds it only if no listed child has the same
     * id. For example, with children [5, 8], saving id 8 just refreshes, while saving id 9 appends
     * it and marks the editor dirty.
     */
    private void validateSave(WorkItem workItem) {
        super.hideKeyboard(250);

        workItem.setParent(this.workItem.getId());
        WorkItems children = editor.getItems();
        boolean exists = false;
        for (WorkItem item : children) {
            if (item.getId() == workItem.getId()) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            children.add(workItem);
            editor.setDirty();
        }

        editor.refresh();
    }

    @Override
    public View getRootView() {
        return super.findViewById(R.id.frameRoot);
    }

    @Override
    public void onSave(WorkItem workItem) {
        if (fromMap) {
            ActivityMap.refreshWorkItem(workItem.getId());
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARGS_ID, workItem.getId());
        closeForm(RESULT_OK, resultIntent);
    }

    @Override
    public boolean supportsPhoto() {
        return true;
    }

    @Override
    protected String getImageFile() {
        return workItem.getPhoto();
    }

    @Override
    protected void setImage(String imagePath, Bitmap scaled) {
        workItem.setPhoto(imagePath);
        editor.setPhoto(scaled);
    }

    @Override
    public void requestPhoto(ImageView iv) {
        openOrTakePicture(iv);
    }

    @Override
    public Context getObjectContext() {
        return this;
    }
}
