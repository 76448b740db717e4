/*
 * Shows a project's LQT points in the fragment's list view, loaded by LoaderTask. refresh puts the
 * fragment into its wait state and runs the task with the inherited projectId. The task builds an
 * LqtPointAdapter from the activity and that id, and setData installs it, restores the remembered
 * list position and clears the wait state. There are no row click handlers, and the folder,
 * visibility, selection and delete overrides return false or 0 or have empty bodies.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.fragments.DataBaseFragment;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.LqtPointAdapter;

import android.app.Activity;

public class FragmentLqtPoints extends DataBaseFragment {

    private final String className;

    private LqtPointAdapter adapter;
    private int currentPosition;

    public FragmentLqtPoints() {
        // The key returned when registering with AppBase is the key under which Preferences keeps
        // this list's item index, which setData reads back.
        className = AppBase.instance().addListActivity(this);
    }

    @Override
    public void refresh() {
        super.setWaitStatus(true);
        (new LoaderTask(getActivity(), this)).execute(projectId);
    }

    @Override
    protected void initData() {
        refresh();
    }

    /**
     * The adapter must be on the list before setSelection so the stored index refers to the loaded
     * rows. raiseLoaded is sent once the rows are in place, and the wait state is cleared last.
     */
    private void setData(LqtPointAdapter adapter) {
        this.adapter = adapter;
        super.getList().setAdapter(adapter);
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
    }

    @Override
    public void delete() {

    }

    @Override
    public int getDeleteMsgId() {
        return 0;
    }

    @Override
    public String getTitle() {
        return super.getAppContext().getString(R.string.sign_lqt_certicication);
    }

    @Override
    public boolean hasFolders() {
        return false;
    }

    @Override
    public boolean hasVisibility() {
        return false;
    }

    @Override
    public boolean hasItems() {
        return false;
    }

    @Override
    public boolean supportsVisibility() {
        return false;
    }

    @Override
    public void selectAll(boolean isSelected, boolean folders) {

    }

    @Override
    public void visibleAll(boolean isVisible, boolean folders) {

    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public boolean areAllSelected(boolean selected) {
        return false;
    }

    @Override
    public boolean areAllVisible(boolean visibility) {
        return false;
    }

    @Override
    public void revertSelection(boolean folders) {

    }

    @Override
    public void revertVisiblility(boolean folders) {

    }

    /**
     * Keeps the activity and fragment given at construction. doInBackground builds the adapter
     * from the project id passed as the first execute argument, and onPostExecute hands that
     * adapter to the fragment's setData.
     */
    private class LoaderTask extends AsyncTask<Long, Void, LqtPointAdapter> {

        private Activity activity;
        private FragmentLqtPoints fragment;

        public LoaderTask(Activity activity, FragmentLqtPoints fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected void onPostExecute(LqtPointAdapter result) {

            fragment.setData(result);
        }

        @Override
        protected LqtPointAdapter doInBackground(Long... args) {
            return new LqtPointAdapter(activity, args[0]);
        }
    }
}
