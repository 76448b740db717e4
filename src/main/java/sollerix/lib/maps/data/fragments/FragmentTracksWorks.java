/*
 * Shows the list of track work types, then adds per-project work data to the same adapter in a
 * second background load. refresh starts LoaderTask, which builds a TrackWorkTypeAdapter; setData
 * binds it, restores the saved position, clears the wait state and only then starts
 * ProjectLoaderTask for projectId. That task wraps the project's tracks in ProjectTrackWorks and
 * hands them to the second setData, which passes them to the already bound adapter. Selection,
 * visibility and deletion are not offered: those methods are empty or return false or 0.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ProjectTrackWorks;
import sollerix.lib.signs.data.TrackWorkTypeAdapter;
import sollerix.lib.tracking.Tracks;

import android.app.Activity;

//==========================================================================================================================
public class FragmentTracksWorks extends DataBaseFragment {
    /**
     * Key from registering with AppBase; this fragment only reads the saved list index with it and
     * never stores one.
     */
    private String className = AppBase.instance().addListActivity(this);

    //======================================================================================================================
    private TrackWorkTypeAdapter adapter;

    //======================================================================================================================
    @Override
    public void refresh() {
        // Starts only the first stage; the project stage follows from setData.
        super.setWaitStatus(true);
        (new LoaderTask(getActivity(), this)).execute();
    }

    //======================================================================================================================
    private class LoaderTask extends AsyncTask<Void, Void, TrackWorkTypeAdapter> {
        private Activity activity;
        private FragmentTracksWorks fragment;

        //======================================================================================================================
        public LoaderTask(Activity activity, FragmentTracksWorks fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        //======================================================================================================================
        @Override
        protected void onPostExecute(TrackWorkTypeAdapter result) {
            fragment.setData(result);
        }

        //======================================================================================================================
        @Override
        protected TrackWorkTypeAdapter doInBackground(Void... params) {
            return new TrackWorkTypeAdapter(activity);
        }
    }

    //======================================================================================================================
    private class ProjectLoaderTask extends AsyncTask<Long, Void, ProjectTrackWorks> {
        private Activity activity;
        private FragmentTracksWorks fragment;

        //======================================================================================================================
        public ProjectLoaderTask(Activity activity, FragmentTracksWorks fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        //======================================================================================================================
        @Override
        protected void onPostExecute(ProjectTrackWorks result) {
            fragment.setData(result);
        }

        //======================================================================================================================
        @Override
        protected ProjectTrackWorks doInBackground(Long... params) {
            // The parameter is the projectId passed in setData(TrackWorkTypeAdapter).
            long projectId = params[0];
            
            Tracks tracks = new Tracks(projectId);
            return new ProjectTrackWorks(tracks);
        }
    }

    //======================================================================================================================
    @Override
    protected void initData() {
        // Only loads data; no click handling is registered for this list.
        refresh();
    }

    //======================================================================================================================
    private void setData(TrackWorkTypeAdapter adapter) {
        // Binding, position restore, loaded signal and clearing the wait state all happen before
        // the project stage starts, so the list is usable while project data is still loading.
        this.adapter = adapter;
        super.getList().setAdapter(adapter);
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
        (new ProjectLoaderTask(getActivity(), this)).execute(projectId);
    }

    //======================================================================================================================
    private void setData(ProjectTrackWorks works) {
        // Java chooses this overload by the argument's type; it adds project data to the existing
        // adapter and does not rebind the list.
        this.adapter.setProjectWorks(works);
    }

    //======================================================================================================================
    @Override
    public String getTitle() {
        // Resolves the title through the app context from the base class.
        return super.getAppContext().getString(R.string.label_data_works);
    }

    //======================================================================================================================
    @Override
    public boolean supportsVisibility() {
        // Work-type rows have no visibility toggle.
        return false;
    }

    //======================================================================================================================
    @Override
    public void selectAll(boolean selected, boolean activity) {
    }

    //======================================================================================================================
    @Override
    public void revertSelection(boolean activity) {
    }

    //======================================================================================================================
    @Override
    public boolean areAllSelected(boolean selected) {
        // No selection exists here, so the answer is always false.
        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasSelection() {
        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasFolders() {
        return false;
    }

    //======================================================================================================================
    @Override
    public void visibleAll(boolean visible, boolean activity) {
    }

    //======================================================================================================================
    @Override
    public void revertVisiblility(boolean activity) {
    }

    //======================================================================================================================
    @Override
    public boolean areAllVisible(boolean visible) {
        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasVisibility() {
        // Reports no visible items, since visibility is not supported.
        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasItems() {
        // Empty until the first stage has bound the adapter; the project stage does not affect
        // this count.
        if (adapter == null)
            return false;
        if (adapter.getCount() <= 0)
            return false;
        return true;
    }

    //======================================================================================================================
    @Override
    public int getDeleteMsgId() {
        // Zero means no delete message resource, matching the empty delete.
        return 0;
    }

    //======================================================================================================================
    @Override
    public void delete() {
    }
}
