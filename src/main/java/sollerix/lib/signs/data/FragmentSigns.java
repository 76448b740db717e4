/*
 * Lists a project's signs and work items, as gathered by SignsData, in the fragment's list view.
 * refresh shows the wait state and starts LoaderTask with the inherited projectId. The task builds
 * a SignsData and wraps it in a SignsDataAdapter, which setData installs before restoring the
 * saved list position. Tapping a row and the adapter's edit action both lead to onSignFocus.
 * onSignFocus reports the row's id to the fragment's listener and writes the list index to
 * Preferences under the key received from AppBase.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.fragments.DataBaseFragment;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

public class FragmentSigns extends DataBaseFragment {

    private final String className;

    private SignsDataAdapter adapter;
    private int currentPosition;

    public FragmentSigns() {
        // className is the Preferences key for this list's item index: setData reads it and
        // onSignFocus writes it.
        className = AppBase.instance().addListActivity(this);
    }

    @Override
    public void refresh() {
        super.setWaitStatus(true);
        (new LoaderTask(getActivity(), this)).execute(projectId);
    }

    @Override
    protected void initData() {

        // The click listener is registered before refresh and reads the adapter field when a row
        // is clicked, so it uses the adapter installed by the most recent load.
        super.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSignFocus((SignsData.Item)adapter.getItem(position));
            }
        });

        refresh();
    }

    private void setData(SignsDataAdapter adapter) {

        this.adapter = adapter;

        // Edit actions raised by the adapter take the same path as row clicks, so both report the
        // same item id.
        adapter.setOnEditListener(new SignsDataAdapter.EditListener() {
            @Override
            public void onEdit(int position) {
                onSignFocus((SignsData.Item)adapter.getItem(position));
            }
        });

        super.getList().setAdapter(adapter);
        // Restores the index last stored under className, so the list reopens at the same place.
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
    }

    /**
     * For rows of type Work, the id passed on is the negated work id that SignsData stored, so
     * work 12 arrives as -12.
     */
    private void onSignFocus(SignsData.Item item) {
        super.raiseOnItemFocus(item.getId());
        Preferences.instance().setListItemIndex(className, currentPosition);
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
        return super.getAppContext().getString(R.string.label_signs_fragment);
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

    private class LoaderTask extends AsyncTask<Long, Void, SignsDataAdapter> {

        private Activity activity;
        private FragmentSigns fragment;

        public LoaderTask(Activity activity, FragmentSigns fragment) {

            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected void onPostExecute(SignsDataAdapter result) {

            fragment.setData(result);
        }

        @Override
        protected SignsDataAdapter doInBackground(Long... args) {

            long projectId = args[0];

            // SignsData loads signs and works for the project while it is constructed, so the
            // loading happens inside doInBackground.
            SignsData data = new SignsData(projectId);
            return new SignsDataAdapter(activity, data);
        }
    }
}
