/*
 * Lists the stored tracks and lets the user open, check, show or hide, and delete them, writing
 * each change straight to the adventures database. The mode is fixed in getLayoutId: when the
 * shared config supports signs, complex becomes true and the tracks are grouped by project in an
 * expandable list fed by ProjectTracksAdapter; otherwise a flat TracksAdapter lists the tracks of
 * projectId. initData wires the click handler and calls refresh, whose background loader hands its
 * adapter to setData or setComplexData on completion. Row actions from the adapters and results
 * from DialogTrack come back to this instance, which then notifies the base class through
 * raiseOnItemChange, raiseOnItemCheck or raiseOnItemFocus.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogTrack;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Projects;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * Implements both listener interfaces so that the row buttons of either adapter and the edit
 * dialog report to this same fragment.
 */
public class FragmentTracks extends DataBaseFragment implements TracksAdapter.TrackAction,
        DialogTrack.TrackChangeListener {
    /**
     * Key returned when this fragment registers with AppBase during construction; Preferences uses
     * it to store and restore the list position.
     */
    private final String className = AppBase.instance().addListActivity(this);
   
    /**
     * Flat-mode adapter, assigned only in setData, so it stays null until the flat loader has
     * finished.
     */
    private TracksAdapter adapter;
    /**
     * Grouped-mode adapter, assigned only in setComplexData, so it stays null until the grouped
     * loader has finished.
     */
    private ProjectTracksAdapter projectsAdapter;
    /**
     * Assigned only inside getLayoutId, so it stays false until the base class asks for the
     * layout; every other method branches on it.
     */
    private boolean complex;
    /**
     * Position given to edit, saved as the list index by onTrackFocus; the click handlers in
     * initData always pass 0.
     */
    private int currentPosition;

    @Override
    public void refresh() {
        // The wait state set here is cleared by setData or setComplexData once loading finishes;
        // projectId is the base class field, and the grouped loader does not read it.
        super.setWaitStatus(true);
        if (complex)
            (new ComplexLoaderTask(getActivity(), this)).execute(projectId);
        else
            (new LoaderTask(getActivity(), this)).execute(projectId);
    }

    @Override
    public void selectByColor(int color) {
        // Forwards to the adapter of the current mode; before that adapter has loaded, the call
        // does nothing.
        if (complex) {
            if (projectsAdapter == null)
                return;
            projectsAdapter.selectByColor(color);
        } else {
            if (adapter == null)
                return;
            adapter.selectByColor(color);
        }
    }

    @Override
    public void selectByActivity(int activity) {
        // Same dispatch as selectByColor, keyed by activity.
        if (complex) {
            if (projectsAdapter == null)
                return;
            projectsAdapter.selectByActivity(activity);
        } else {
            if (adapter == null)
                return;
            adapter.selectByActivity(activity);
        }
    }

    @Override
    public void selectByCategory(int category) {
        // Same dispatch as selectByColor, keyed by category.
        if (complex) {
            if (projectsAdapter == null)
                return;
            projectsAdapter.selectByCategory(category);
        } else {
            if (adapter == null)
                return;
            adapter.selectByCategory(category);
        }
    }

    @Override
    protected int getLayoutId() {
        // The assignment is deliberate: asking for the layout also records the mode, and the casts
        // to ExpandableListView in initData and setComplexData rely on this layout whenever
        // complex is true.
        if (complex = Shared.getConfig().supportsSigns())
            return R.layout.activity_pois;
        else
            return super.getLayoutId();
    }

    @Override
    protected void initData() {
        ListView list = super.getList();
        if (complex)
            ((ExpandableListView) list).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Reads projectsAdapter when the click happens, which is after setComplexData
                    // has bound it, since the list has no rows before then.
                    Track track = (Track) projectsAdapter.getChild(groupPosition, childPosition);
                    edit(track, 0);
                    // Returning true reports the child click as handled.
                    return true;
                }
            });
        else
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position maps directly onto the flat adapter's items, because the list
                    // has no headers or groups in this mode.
                    Track track = (Track) adapter.getItem(position);
                    edit(track, 0);
                }
            });

        // Starts the first load; the listeners above are registered before it, so they are in
        // place when the rows appear.
        refresh();
    }

    //======================================================================================================================
    private void setData(TracksAdapter adapter) {
        // Runs on the UI thread from the loader's onPostExecute and replaces any adapter from an
        // earlier load.
        this.adapter = adapter;
        // The listener is attached before binding, so row actions never reach an adapter with no
        // listener.
        this.adapter.setOnTrackAction(this);
        super.getList().setAdapter(adapter);
        // Restores the index last stored by onTrackFocus under className.
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
    }

    //======================================================================================================================
    private class LoaderTask extends AsyncTask<Long, Void, TracksAdapter> {
        private final Activity activity;
        private final FragmentTracks fragment;


        //======================================================================================================================
        public LoaderTask(Activity activity, FragmentTracks fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        //======================================================================================================================
        @Override
        protected void onPostExecute(TracksAdapter result) {
            fragment.setData(result);
        }

        //======================================================================================================================
        @Override
        protected TracksAdapter doInBackground(Long... params) {
            // The single parameter is the projectId passed to execute in refresh.
            long projectId = params[0];
            Tracks tracks = new Tracks(projectId, false);
            // The last argument is true only for a positive id: projectId 5 passes true, while 0
            // or -1 passes false.
            return new TracksAdapter(activity, tracks, projectId > 0);
        }
    }

    //======================================================================================================================
    private class ComplexLoaderTask extends AsyncTask<Long, Void, ProjectTracksAdapter> {
        private Activity activity;
        private FragmentTracks fragment;



        //======================================================================================================================
        public ComplexLoaderTask(Activity activity, FragmentTracks fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        //======================================================================================================================
        @Override
        protected void onPostExecute(ProjectTracksAdapter result) {
            fragment.setComplexData(result);
        }

        //======================================================================================================================
        @Override
        protected ProjectTracksAdapter doInBackground(Long... params) {
            // Opens one readable connection for all projects and closes it before the adapter is
            // built, so the adapter holds only loaded objects.
            Projects projects = Projects.loadAll();
            SqlDatabase database = Database.openAdventuresReadable();
            for (Project project : projects)
                project.load(database, true, false);
            database.close();
            return new ProjectTracksAdapter(activity, projects);
        }
    }

    //======================================================================================================================
    private void setComplexData(ProjectTracksAdapter adapter) {
        // Grouped counterpart of setData, with the same order of steps.
        this.projectsAdapter = adapter;
        this.projectsAdapter.setOnTrackAction(this);

        ((ExpandableListView) super.getList()).setAdapter(adapter);
        // Shares the saved index with flat mode because both use the same className key.
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
    }

    //======================================================================================================================
    @Override
    public String getTitle() {
        // Resolves the title through the app context from the base class.
        return super.getAppContext().getString(R.string.label_data_tracks);
    }

    //======================================================================================================================
    public void edit(Track track, int position) {
        // Remembers the position for onTrackFocus, then opens DialogTrack with this fragment as
        // its change listener, so edits come back to onTrackChange.
        currentPosition = position;
        DialogTrack dialog = new DialogTrack();
        dialog.setParams(track, false);
        dialog.setOnTrackChangeListener(this);
        dialog.show(super.getFragmentManager(), "Track");
    }

    //======================================================================================================================
    @Override
    public void onItemSelected(Track track, int position) {
        // Ignores the incoming position; onTrackFocus stores currentPosition instead.
        onTrackFocus(track);
    }

    //======================================================================================================================
    @Override
    public void onVisibilityChange(Track track) {
        // Flips the flag in memory first so the UPDATE writes the new value; a track that was
        // hidden becomes visible and is stored as visible = 1.
        track.invertVisibility();
        SqlDatabase database = Database.openAdventuresWriteble();
        database.execSQL("update tracks set visible = " + (track.isVisible() ? 1 : 0) + " where _id = " + track.getId());
        database.close();
        super.raiseOnItemChange();
    }

    //======================================================================================================================
    @Override
    public void onFavouriteChange(Track track) {
        // Nothing is written to the database here; only listeners of the base class are told.
        super.raiseOnItemChange();
    }

    //======================================================================================================================
    @Override
    public void onCheckChange(Track track) {
        // Same pattern as onVisibilityChange, on the checked column, and it raises the check event
        // instead of the change event.
        track.invertChecked();
        SqlDatabase database = Database.openAdventuresWriteble();
        database.execSQL("update tracks set checked = " + (track.isChecked() ? 1 : 0) + " where _id = " + track.getId());
        database.close();
        super.raiseOnItemCheck();
    }

    //======================================================================================================================
    @Override
    public void onTrackChange(Track track, boolean editPoints) {
        // Saves the whole track through its own save method on a writable connection that is
        // closed right after; editPoints is not used.
        SqlDatabase database = Database.openAdventuresWriteble();
        track.save(database);
        database.close();

        // Redraws the rows of the current mode so that edited names or colours show without a
        // reload.
        if (complex)
            this.projectsAdapter.notifyDataSetChanged();
        else
            this.adapter.notifyDataSetChanged();

        // Notifies after the data is stored, so listeners that read the database see the new
        // values.
        super.raiseOnItemChange();
    }

    //======================================================================================================================
    @Override
    public void onCancel(Track track) {
    }

    //======================================================================================================================
    @Override
    public void onResume(Track track) {
    }

    //======================================================================================================================
    @Override
    public void onTrackFocus(Track track) {
        // Publishes the track id as focused and stores currentPosition as the list index that the
        // next setData or setComplexData restores.
        super.raiseOnItemFocus(track.getId());
        Preferences.instance().setListItemIndex(className, currentPosition);
    }

    //======================================================================================================================
    @Override
    public void onTrackDelete(Track track) {
        // Removes the track row and then its points by track_id, within one writable connection.
        SqlDatabase database = Database.openAdventuresWriteble();
        database.execSQL("delete from tracks where _id = " + track.getId());
        database.execSQL("delete from trackpoints where track_id = " + track.getId());
        database.close();

        // Listeners are notified before the row leaves the adapter.
        super.raiseOnItemChange();

        // Removes the row by id from the current mode's adapter instead of reloading the list.
        if (complex)
            this.projectsAdapter.remove(track.getId());
        else
            this.adapter.remove(track.getId());
    }

    //======================================================================================================================
    @Override
    public void onTrackEdit(Track track) {
    }

    //======================================================================================================================
    @Override
    public boolean supportsVisibility() {
        // Tells the shared UI that each track row has a visibility toggle, handled by
        // onVisibilityChange.
        return true;
    }

    //======================================================================================================================
    @Override
    public void onTrackGeneralize(Track track) {
    }

    //======================================================================================================================
    @Override
    public boolean supportsTrackEdit() {
        // Reports that track editing is not offered from this list.
        return false;
    }

    //======================================================================================================================
    @Override
    public void selectAll(boolean selected, boolean activity) {
        // Runs up to two passes: projectsAdapter is set only by the grouped loader and adapter
        // only by the flat one, so the mode that loaded decides which pass has work; if neither is
        // set, nothing changes.
        if (projectsAdapter != null) {
            SqlDatabase database = Database.openAdventuresWriteble();   
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks()) {
                    track.setChecked(selected);
                    // Each track gets its own UPDATE; with selected true and a track with id 42,
                    // this runs UPDATE tracks SET checked = 1 WHERE _id = 42.
                    database.execSQL("UPDATE tracks SET checked = " + (selected ? "1" : "0") + " WHERE _id = " + track.getId());
                }

            projectsAdapter.notifyDataSetChanged();
            database.close();
        }

        //----------------------------------------------------------------------------------------------------------------------
        if (adapter == null)
            return;
        // If no writable connection is returned, nothing is changed in the flat list.
        SqlDatabase database = Database.openAdventuresWriteble();
        if (database == null)
            return;
            
        for (Track track : adapter.getTracks()) {
            track.setChecked(selected);
            database.execSQL("UPDATE tracks SET checked = " + (selected ? "1" : "0") + " WHERE _id = " + track.getId());
        }

        database.close();
        adapter.notifyDataSetChanged();
    }

    //======================================================================================================================
    @Override
    public void revertSelection(boolean activity) {
        // Each track is inverted on its own, so mixed states swap rather than become uniform: A
        // checked and B unchecked become A unchecked and B checked.
        if (projectsAdapter != null) {
            SqlDatabase database = Database.openAdventuresWriteble();
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks()) {
                    track.invertChecked();
                    // Reads the flag after inverting, so the stored value matches the new state.
                    database.execSQL("UPDATE tracks SET checked = " + (track.isChecked() ? "1" : "0") + " WHERE _id = " + track.getId());
                }
            projectsAdapter.notifyDataSetChanged();
            database.close();
        }

        if (adapter == null)
            return;
        SqlDatabase database = Database.openAdventuresWriteble();
        if (database == null)
            return;
        for (Track track : adapter.getTracks()) {
            track.invertChecked();
            database.execSQL("UPDATE tracks SET checked = " + (track.isChecked() ? "1" : "0") + " WHERE _id = " + track.getId());
        }
        database.close();
        adapter.notifyDataSetChanged();
    }

    //======================================================================================================================
    @Override
    public boolean areAllSelected(boolean selected) {
        // Returns true when there are no tracks at all and the flat adapter exists. If the flat
        // adapter is null, it returns true only when the project adapter exists and every project
        // track matches.
        if (projectsAdapter != null)
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks())
                    if (track.isChecked() != selected)
                        return false;

        if (adapter == null)
            return projectsAdapter != null;
        for (Track track : adapter.getTracks())
            if (track.isChecked() != selected)
                return false;

        return true;
    }

    //======================================================================================================================
    @Override
    public boolean hasSelection() {
        // Stops at the first checked track, scanning project tracks before the flat list; returns
        // false when no adapter has loaded.
        if (projectsAdapter != null)
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks())
                    if (track.isChecked())
                        return true;

        if (adapter == null)
            return false;
        for (Track track : adapter.getTracks())
            if (track.isChecked())
                return true;

        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasFolders() {
        // Tracks are not arranged in folders in either mode.
        return false;
    }

    //======================================================================================================================
    @Override
    public void visibleAll(boolean visible, boolean activity) {
        // Same two-pass pattern as selectAll, applied to the visible column.
        if (projectsAdapter != null) {
            SqlDatabase database = Database.openAdventuresWriteble();
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks()) {
                    track.setVisible(visible);
                    database.execSQL("UPDATE tracks SET visible = " + (visible ? "1" : "0") + " WHERE _id = " + track.getId());
                }

            projectsAdapter.notifyDataSetChanged();
            database.close();
        }

        if (adapter == null)
            return;
        SqlDatabase database = Database.openAdventuresWriteble();
        if (database == null)
            return;
        for (Track track : adapter.getTracks()) {
            track.setVisible(visible);
            database.execSQL("UPDATE tracks SET visible = " + (visible ? "1" : "0") + " WHERE _id = " + track.getId());
        }

        database.close();
        adapter.notifyDataSetChanged();
    }

    //======================================================================================================================
    @Override
    public void revertVisiblility(boolean activity) {
        // Same per-track inversion as revertSelection, applied to visibility.
        if (projectsAdapter != null) {
            SqlDatabase database = Database.openAdventuresWriteble();   
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks()) {
                    track.invertVisibility();
                    database.execSQL("UPDATE tracks SET visible = " + (track.isVisible() ? "1" : "0") + " WHERE _id = " + track.getId());
                }

            projectsAdapter.notifyDataSetChanged();
            database.close();
        }

        if (adapter == null)
            return;
        SqlDatabase database = Database.openAdventuresWriteble();
        if (database == null)
            return;
        for (Track track : adapter.getTracks()) {
            track.invertVisibility();
            database.execSQL("UPDATE tracks SET visible = " + (track.isVisible() ? "1" : "0") + " WHERE _id = " + track.getId());
        }
        database.close();
        adapter.notifyDataSetChanged();
    }

    //======================================================================================================================
    @Override
    public boolean areAllVisible(boolean visible) {
        // Mirrors areAllSelected: an empty flat list gives true, and with only the grouped adapter
        // it is true when every project track matches, including when there are none.
        if (projectsAdapter != null)
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks())
                    if (track.isVisible() != visible)
                        return false;

        if (adapter == null)
            return projectsAdapter != null;
        for (Track track : adapter.getTracks())
            if (track.isVisible() != visible)
                return false;

        return true;
    }

    //======================================================================================================================
    @Override
    public boolean hasVisibility() {
        // True at the first visible track found, scanning project tracks before the flat list;
        // false when no adapter has loaded.
        if (projectsAdapter != null)
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks())
                    if (track.isVisible())
                        return true;

        if (adapter == null)
            return false;
        for (Track track : adapter.getTracks())
            if (track.isVisible())
                return true;

        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasItems() {
        // Checks only the adapter of the current mode; in grouped mode it counts groups rather
        // than tracks.
        if (complex) {
            if (projectsAdapter == null)
                return false;
            if (projectsAdapter.getGroupCount() <= 0)
                return false;
            return true;
        } else {
            if (adapter == null)
                return false;
            if (adapter.getCount() <= 0)
                return false;
            return true;
        }
    }

    //======================================================================================================================
    @Override
    public int getDeleteMsgId() {
        // String resource for the confirmation text shown before delete runs.
        return R.string.menu_delete_data_msg_tracks;
    }

    //======================================================================================================================
    @Override
    public void delete() {
        // Deletes each checked track and its points. Unlike onTrackDelete, the adapters are not
        // edited in place: refresh reloads them in the background, and the map screen is asked to
        // reload its tracks.
        if (projectsAdapter != null) {
            SqlDatabase database = Database.openAdventuresWriteble();
            for (Project project : projectsAdapter.getProjects())
                for (Track track : project.getTracks())
                    if (track.isChecked()) {
                        database.execSQL("DELETE FROM tracks WHERE _id = " + track.getId());
                        database.execSQL("DELETE FROM trackpoints WHERE track_id = " + track.getId());
                    }

            database.close();
            this.refresh();
            ActivityMap.refreshTracks();
            super.raiseOnItemChange();
        }

        if (adapter == null)
            return;
        // Same as the grouped pass above, but it returns early if no writable connection is
        // returned.
        SqlDatabase database = Database.openAdventuresWriteble();
        if (database == null)
            return;
        for (Track track : adapter.getTracks())
            if (track.isChecked()) {
                database.execSQL("DELETE FROM tracks WHERE _id = " + track.getId());
                database.execSQL("DELETE FROM trackpoints WHERE track_id = " + track.getId());
            }

        database.close();
        this.refresh();
        ActivityMap.refreshTracks();
        super.raiseOnItemChange();
    }

    //======================================================================================================================
    @Override
    public boolean hasSelectMenu() {
        // Enables the select menu, backed by selectAll, revertSelection and the related checks.
        return true;
    }
}
