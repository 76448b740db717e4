/*
 * Binds a form layout to one WorkItem taken from a WorkItemHolder. It fills the spinners, text
 * fields and rows from the item and writes them back on save. The constructor looks up the views
 * and builds the location and priority spinners. It then shows either a child list for containers
 * or the sub-type and measurement rows for other items, and only at the end sets loaded so later
 * edits can mark the form dirty. Spinner callbacks feed setTrackPoint and setSubType, which change
 * the item at once. save copies the remaining fields, stores the item, relinks its children in the
 * database and then calls holder.onSave.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class WorkItemEditor
{
    /**
     * Supplies the context, the root view, the item being edited and the two candidate positions,
     * GPS and crosshair, either of which may be null. It also receives photo requests, child add
     * and edit requests, and the saved item.
     */
    public interface WorkItemHolder
    {
        Context getObjectContext();
        boolean supportsPhoto();
        View getRootView();
        WorkItem getLqtPoint();
        TrackPoint getPointCrossHair();
        TrackPoint getPointGps();

        void requestPhoto(ImageView imageView);
        void addChild();
        void editWorkItem(WorkItem item);
        void onSave(WorkItem workItem);
    }

    private Context context;
    private View rootView;
    private WorkItem workItem;
    private WorkItemHolder holder;
    /**
     * True only when an item exists and its project is read-only. It hides the location row,
     * disables the inputs and limits save to the progress text.
     */
    private boolean projectReadOnly;
    private TextView txtType;
    private Spinner spinType;
    private Spinner spinSubType;
    private Spinner spinPriority;
    private TextView lblSize;
    private ImageView imgPhoto;
    private AutoCompleteView txtName;
    private EditText txtWidth;
    private EditText txtLength;
    private EditText txtHeight;
    private EditText txtDepth;
    private EditText txtSlope;
    private EditText txtSize;
    private CheckBox chkRail;
    private AutoCompleteView txtProgress;
    private AutoCompleteView txtComments;
    /**
     * Location choices behind the location spinner. setTrackPoint reads ids from this list by
     * spinner position, so it must stay in the same order as the adapter built from it.
     */
    private WorkItemTypes.Items items;
    private Spinner spinLocationType;
    /**
     * Created only for container items; refresh skips it when null, and getItems needs it.
     */
    private WorkItemsChildAdapter adapter;
    private boolean hasGps;
    private boolean hasCross;
    private boolean isNew;
    /**
     * Set as the constructor's last step. Until then setDirty ignores changes, so text filled in
     * while loading does not count as an edit.
     */
    private boolean loaded;
    private boolean dirty;
    /**
     * Set by setTrackPoint and never cleared in this class; save reads it to decide whether to
     * reset the sign reminder.
     */
    private boolean resetMarkDistance;

    public WorkItemEditor(WorkItemHolder holder)
    {
        // A new item with neither a GPS nor a crosshair point gets no location choices, so the
        // location row is hidden.
        this(holder, false, false, true);
    }

    public WorkItemEditor(WorkItemHolder holder, boolean hasGps, boolean hasCross, boolean isNew)
    {
        this.hasGps = hasGps;
        this.hasCross = hasCross;
        this.isNew = isNew;
        this.holder = holder;

        context = holder.getObjectContext();
        rootView = holder.getRootView();
        workItem = holder.getLqtPoint();
        projectReadOnly = workItem != null && Project.isReadOnly(workItem.getProject());
        txtType = (TextView) rootView.findViewById(R.id.txtType);
        spinType = (Spinner) rootView.findViewById(R.id.spinType);
        spinSubType = (Spinner) rootView.findViewById(R.id.spinSubType);
        spinPriority = (Spinner) rootView.findViewById(R.id.spinPriority);
        lblSize = (TextView) rootView.findViewById(R.id.lblSize);
        txtName = createAutoComplete(R.id.txtName, SearchData.SearchType.Native);
        txtWidth = (EditText) rootView.findViewById(R.id.txtWidth);
        txtLength = (EditText) rootView.findViewById(R.id.txtLength);
        txtHeight = (EditText) rootView.findViewById(R.id.txtHeight);
        txtDepth = (EditText) rootView.findViewById(R.id.txtDepth);
        txtSlope = (EditText) rootView.findViewById(R.id.txtSlope);
        txtSize = (EditText) rootView.findViewById(R.id.txtSize);
        chkRail = (CheckBox) rootView.findViewById(R.id.chkRail);
        txtProgress = (AutoCompleteView) rootView.findViewById(R.id.txtProgress);
        txtComments = createAutoComplete(R.id.txtComments, SearchData.SearchType.Native);

        // setTrackPoint tests the ids: 0 leaves the coordinates alone, 1 is GPS and 2 is
        // crosshair. Positions follow the order of adding, so a new item with only a crosshair
        // point has id 2 at position 0.
        items = WorkItemTypes.Items.create();

        // Only an existing item is offered id 0, which keeps its stored coordinates.
        if (!this.isNew)
            items.add(0, getString(R.string.point_stop));

        if (this.hasGps)
            items.add(1, getString(R.string.point_gps));

        if (this.hasCross)
            items.add(2, getString(R.string.point_cross));

        if (items.size() == 0 || projectReadOnly)
        {
            hideRow(R.id.rowLocationType);
        }
        else
        {
            WorkItemTypes locationTypes = new WorkItemTypes(context, items);

            spinLocationType = (Spinner) rootView.findViewById(R.id.spinLocationType);
            // The listener is attached before the adapter, so the first selection the spinner
            // reports also goes through setTrackPoint.
            spinLocationType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    setTrackPoint(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });
            spinLocationType.setAdapter(locationTypes);
        }

        // This local list shadows the field, which therefore keeps only the location choices.
        // Priority ids 1 to 3 sit at positions 0 to 2.
        WorkItemTypes.Items items = WorkItemTypes.Items.create();
        items.add(1, getString(R.string.label_priority_1));
        items.add(2, getString(R.string.label_priority_2));
        items.add(3, getString(R.string.label_priority_3));
        WorkItemTypes priorities = new WorkItemTypes(context, items);
        spinPriority.setAdapter(priorities);

        // With no item, only the location and priority spinners are set up. loaded stays false, so
        // setDirty never marks the form.
        if (workItem == null)
            return;

        // Containers show a list of child items instead of the type and measurement rows. The add
        // button is wired only in writable projects.
        if (workItem.isContainer())
        {
            hideRow(R.id.rowType);
            hideRow(R.id.rowSubType);
            hideRow(R.id.rowWidth);
            hideRow(R.id.rowLength);
            hideRow(R.id.rowHeight);
            hideRow(R.id.rowDepth);
            hideRow(R.id.rowSlope);
            hideRow(R.id.rowSize);
            hideRow(R.id.rowRail);

            if (!projectReadOnly)
            {
                Button btnAdd = (Button) rootView.findViewById(R.id.btnAdd);
                btnAdd.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        WorkItemEditor.this.holder.addChild();
                    }
                });
            }
            // The adapter's edit callback and a list tap both pass a child position to
            // editWorkItem, which hands that child to the holder.
            adapter = new WorkItemsChildAdapter(context, workItem.getChildren());
            adapter.setOnEditListener(new WorkItemsChildAdapter.EditListener()
            {
                @Override
                public void onEdit(int index)
                {
                    editWorkItem(index);
                }
            });
            ListView listItems = (ListView) rootView.findViewById(R.id.listItems);
            listItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    editWorkItem(i);
                }
            });
            listItems.setAdapter(adapter);
        }
        else
        {
            // Non-container items hide the child list frame. The type rows stay visible only when
            // the item has sub types to choose from.
            rootView.findViewById(R.id.frameContainer).setVisibility(View.GONE);
            WorkItemTypes subTypes = workItem.getSubTypes(context);

            if (subTypes.getCount() == 0)
            {
                hideRow(R.id.rowType);
                hideRow(R.id.rowSubType);
            }
            else
            {
                txtType.setText(workItem.getSubTypeTextId());
                spinType.setAdapter(subTypes);
                spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        setSubType(i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });
            }
            // setRows runs here before the saved sub type is selected, and setSubType runs it
            // again whenever the selection changes the item.
            setRows();

            // getSelectedIndex maps the stored sub type id to its spinner position.
            if (subTypes.getCount() > 0)
                spinType.setSelection(subTypes.getSelectedIndex(workItem.getSubType()));

            lblSize.setText(workItem.getSizeTextId());

            // setText leaves a field blank for 0 and getInt reads a blank field back as 0, so
            // unset measurements pass through a load and a save unchanged.
            setText(txtWidth, workItem.getWidth());
            setText(txtLength, workItem.getLength());
            setText(txtHeight, workItem.getHeight());
            setText(txtDepth, workItem.getDepth());
            setText(txtSlope, workItem.getSlope());
            setText(txtSize, workItem.getSize());
            chkRail.setChecked(workItem.getRail());
            txtProgress.setText(workItem.getProgress());
            // Priorities 1 to 3 map to positions 0 to 2; for example, priority 2 selects position
            // 1, and save adds the 1 back.
            spinPriority.setSelection(workItem.getPriority() - 1);
        }

        // imgPhoto is looked up only here, so it stays null when the holder or the item does not
        // support photos.
        if (holder.supportsPhoto() && workItem.supportsPhoto())
        {
            imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);
            imgPhoto.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    selectPhoto();
                }
            });

            setPhoto();
        }
        else
        {
            setRow(R.id.rowPhoto, false);
        }
        txtName.setText(workItem.getName());
        txtComments.setText(workItem.getComments());
        // Runs after imgPhoto is assigned, so the null check in disableItems sees whether a photo
        // view exists.
        disableItems();

        // WORKITEM_SIGN with sub type 3 never shows the type rows, whatever its sub types.
        if (workItem.getType() == WorkItem.WORKITEM_SIGN && workItem.getSubType() == 3)
        {
            hideRow(R.id.rowType);
            hideRow(R.id.rowSubType);
        }
        // The item fills its own extra views from the stub and shows its custom data; save writes
        // them back through saveCustomData.
        workItem.finishLayout((ViewStub) rootView.findViewById(R.id.viewStub));
        workItem.showCustomData();
        loaded = true;
    }

    /**
     * Does nothing in writable projects. txtProgress is not disabled, which matches save: it still
     * stores the progress text in read-only projects.
     */
    private void disableItems()
    {
        if (!projectReadOnly)
            return;

        spinType.setEnabled(false);
        spinSubType.setEnabled(false);
        txtName.setEnabled(false);
        txtWidth.setEnabled(false);
        txtLength.setEnabled(false);
        txtHeight.setEnabled(false);
        txtDepth.setEnabled(false);
        txtSlope.setEnabled(false);
        txtSize.setEnabled(false);
        chkRail.setEnabled(false);
        txtComments.setEnabled(false);

        // the photo view only exists when photos are supported
        if (imgPhoto != null)
            imgPhoto.setEnabled(false);
        spinPriority.setEnabled(false);
    }

    /**
     * Decodes the stored photo file as a full-colour ARGB_8888 bitmap. An empty path or a missing
     * file leaves the image view unchanged. It is only called after imgPhoto has been found.
     */
    private void setPhoto()
    {
        String photo = workItem.getPhoto();

        if (photo == null || photo.length() == 0)
            return;

        File imgFile = new  File(photo);

        if (imgFile.exists())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            imgPhoto.setImageBitmap(bmp);
        }
    }

    /**
     * Picking the photo is left to the holder, which is given the image view.
     */
    private void selectPhoto()
    {
        holder.requestPhoto(imgPhoto);
    }

    /**
     * Shows each measurement row the current item supports. It is called again after a sub type
     * change because that can change which rows apply. The progress row is visible only in
     * read-only projects.
     */
    private void setRows()
    {
        setRow(R.id.rowWidth, workItem.hasWidth());
        setRow(R.id.rowLength, workItem.hasLength());
        setRow(R.id.rowHeight, workItem.hasHeight());
        setRow(R.id.rowDepth, workItem.hasDepth());
        setRow(R.id.rowSlope, workItem.hasSlope());
        setRow(R.id.rowSize, workItem.hasSize());
        setRow(R.id.rowRail, workItem.hasRail());
        setRow(R.id.rowProgress, projectReadOnly);
    }

    /**
     * Stores the spinner position as the sub type. Then it rebuilds the third-type spinner for
     * that sub type and shows its row only when the item supports third types.
     */
    private void setSubType(int index)
    {
        workItem.setSubType(index);
        setRow(R.id.rowSubType, workItem.supportsThirdTypes());
        WorkItemTypes thirdTypes = workItem.getThirdTypes(context);
        spinSubType.setAdapter(thirdTypes);
        // An empty list has no position to select (the spinner would ask it for the id of row 0).
        if (thirdTypes.getCount() > 0)
            spinSubType.setSelection(workItem.getThirdType());
        setRows();
    }

    public void save()
    {
        // When no writable database is available, nothing is saved and onSave is not called.
        SqlDatabase database = Database.openSecondWriteble();

        if (database == null)
            return;

        // A spinner with no selection, for example when no adapter was set because the item has no
        // sub types, reports -1; that is stored as 0.
        int subType = spinType.getSelectedItemPosition();

        if (subType < 0)
            subType = 0;

        // In read-only projects only the progress text below is written; every other field keeps
        // its stored value.
        if (!projectReadOnly)
        {
            workItem.setSubType(subType);
            workItem.setName(getString(txtName));
            workItem.setWidth(getInt(txtWidth));
            workItem.setLength(getInt(txtLength));
            workItem.setHeight(getInt(txtHeight));
            workItem.setDepth(getInt(txtDepth));
            workItem.setSlope(getInt(txtSlope));
            workItem.setSize(getInt(txtSize));
            workItem.setRail(chkRail.isChecked());
            workItem.setComments(getString(txtComments));
            workItem.setThirdType(spinSubType.getSelectedItemPosition());
            workItem.setPriority(spinPriority.getSelectedItemPosition() + 1);
            workItem.saveCustomData();
        }
        workItem.setProgress(getString(txtProgress));
        // The id returned by save becomes the parent id of every child, so children added to a new
        // container are linked to its row.
        long parentId = workItem.save(database);

        // Each child gets the parent id both in memory and in the workitems table, and its
        // parent_size is written too, in two separate updates.
        for (WorkItem item : workItem.getChildren())
        {
            item.setParent(parentId);
            database.execSQL("update workitems set parent_id = " + parentId + " where _id = " + item.getId());
            database.execSQL("update workitems set parent_size = " + item.getParentSize() + " where _id = " + item.getId());
        }

        // Only WORKITEM_MARK items reset the sign reminder, and only when setTrackPoint asked for it.
        if (resetMarkDistance && workItem.getType() == WorkItem.WORKITEM_MARK)
            SignReminder.reset();

        // The database is closed before the holder is told about the saved item.
        database.close();
        holder.onSave(workItem);
    }

    /**
     * Applies the chosen location to the item. Id 0 changes nothing, id 1 prefers the GPS point
     * and id 2 prefers the crosshair point, and each falls back to the other when the preferred
     * one is null. If neither point exists, the item keeps its coordinates. Choosing GPS while a
     * GPS point exists sets resetMarkDistance.
     */
    private void setTrackPoint(int index)
    {
        int item = items.get(index).getId();

        if (item == 0)
            return;

        TrackPoint trackPoint = item == 1 ? holder.getPointGps() : holder.getPointCrossHair();

        if (trackPoint == null)
        {
            trackPoint = item == 1 ? holder.getPointCrossHair() : holder.getPointGps();

            if (item != 1 && holder.getPointCrossHair() != null && holder.getPointCrossHair().distanceTo(holder.getPointGps()) < Preferences.instance().getSignReminderInterval())
            {
                // Abstand ist zu klein
                resetMarkDistance = true;
            }
        }
        else if (item == 1)
        {
            // GPS Passpunkt
            resetMarkDistance = true;
        }

        if (trackPoint == null)
            return;

        workItem.setLatitude(trackPoint.getLatitude());
        workItem.setLongitude(trackPoint.getLongitude());
        workItem.setAltitude(trackPoint.getAltitude());
    }

    private String getString(int strId)
    {
        return context.getString(strId);
    }

    /**
     * Blank or non-numeric text, such as "12a", and values outside the int range all give 0
     * instead of failing.
     */
    private int getInt(EditText textView)
    {
        String text = textView.getText().toString();

        if (text.length() == 0)
            return 0;

        try
        {
            return Integer.parseInt(text);
        }
        catch (Exception ignored)
        {
        }
        return 0;
    }

    /**
     * Passes non-empty text to SearchData.add as a side effect of reading it; empty text is
     * returned without that call.
     */
    private String getString(AutoCompleteView textView)
    {
        String text = textView.getText().toString();

        if (text.length() > 0)
            SearchData.add(text, "");

        return text;
    }

    private void setText(EditText textView, int value)
    {
        textView.setText(value == 0 ? "" : Integer.toString(value));
    }

    private void hideRow(int rowId)
    {
        setRow(rowId, false);
    }

    /**
     * Row ids not found in the layout are ignored, so layouts that lack some rows still work.
     */
    private void setRow(int rowId, boolean show)
    {
        TableRow tableRow = (TableRow) rootView.findViewById(rowId);

        if (tableRow== null)
            return;

        tableRow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The watcher's text callback replaces the field's text, and its plain change callback marks
     * the editor dirty. The editor action handler below always returns true, so it consumes every
     * action.
     */
    private AutoCompleteView createAutoComplete(int id, SearchData.SearchType type)
    {
        final AutoCompleteView ret = (AutoCompleteView) rootView.findViewById(id);

        ret.addTextChangedListener(new AutoCompleteWatcher(type, context, ret, new AutoCompleteWatcher.ChangeListener()
        {
            @Override
            public void onChange(String s)
            {
                ret.setText(s);
            }

            @Override
            public void onChange()
            {
                setDirty();
            }
        }));
        ret.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                boolean requested = false;
                // For any action other than Next, the listener detaches itself, lets the view run
                // the action and then reattaches, so the call does not come back into this
                // handler.
                if (actionId != EditorInfo.IME_ACTION_NEXT)
                {
                    textView.setOnEditorActionListener(null);
                    textView.onEditorAction(actionId);
                    textView.setOnEditorActionListener(this);
                }
                else
                {
                    // Next moves focus to the view on the right, or else to the one below. If
                    // neither takes focus, the default Next action runs the same way as above.
                    TextView next = (TextView) textView.focusSearch(View.FOCUS_RIGHT);

                    if (next != null)
                        requested = next.requestFocus(View.FOCUS_RIGHT);
                    else
                    {
                        next = (TextView)textView.focusSearch(View.FOCUS_DOWN);

                        if (next != null)
                            requested = next.requestFocus(View.FOCUS_DOWN);
                    }

                    if (!requested)
                    {
                        textView.setOnEditorActionListener(null);
                        textView.onEditorAction(actionId);
                        textView.setOnEditorActionListener(this);
                    }
                }
                return true;
            }
        });
        return ret;
    }

    /**
     * index is a position in the child adapter, which matches the list order.
     */
    private void editWorkItem(int index)
    {
        WorkItem item = (WorkItem)adapter.getItem(index);
        holder.editWorkItem(item);
    }

    public void refresh()
    {
        if (adapter == null)
            return;

        adapter.notifyDataSetChanged();
    }

    /**
     * imgPhoto is non-null only when photos are supported, so this must only be called in that
     * case. A null bitmap resets the view to the transparent background drawable.
     */
    public void setPhoto(Bitmap bitmap)
    {
        if (bitmap == null)
            imgPhoto.setImageResource(R.drawable.button_background_transparent);
        else
            imgPhoto.setImageBitmap(bitmap);
    }

    /**
     * Only valid for container items, because adapter is created only for them.
     */
    public WorkItems getItems()
    {
        return adapter.getItems();
    }

    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * Calls made before the constructor finishes are ignored. Once set, the flag is never cleared
     * in this class.
     */
    public void setDirty()
    {
        if (!loaded)
            return;
        dirty = true;
    }
}
