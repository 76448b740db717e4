/*
 * Lists a project's work items in the fragment's list view: repairs or constructions, depending on
 * isRepair. refresh shows the wait state and starts LoaderTask with the inherited projectId and
 * the current isRepair value. The task loads WorkItems.fromProject and wraps the result in a
 * WorkItemsDataAdapter, which setData installs before restoring the saved list position. Row
 * clicks and the adapter's edit action both go through onWorkFocus. onWorkFocus reports the item
 * id to the listener and writes the list index to Preferences.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.fragments.DataBaseFragment;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItems;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

public class FragmentWorks extends DataBaseFragment {

    private final String className;
    /**
     * Chooses both the title and which items are loaded. ProjectsPageAdapter creates one instance
     * with false and one with true.
     */
    private boolean isRepair;

    private WorkItemsDataAdapter adapter;
    private int currentPosition;

    public FragmentWorks() {
        className = AppBase.instance().addListActivity(this);
    }

    @Override
    public void refresh() {
        // isRepair is copied into the task when it is created. Changing the flag later does not
        // affect a load that has already started; only the next refresh picks up the new value.
        super.setWaitStatus(true);
        (new LoaderTask(getActivity(), this, isRepair)).execute(projectId);
    }

    /**
     * Only stores the flag. It takes effect at the next refresh and the next getTitle call.
     */
    public void setPepair(boolean value) {

        isRepair = value;
    }

    @Override
    protected void initData() {

        // Registered before the first load; it reads the adapter field when a row is clicked, so
        // it always uses the adapter from the latest load.
        super.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onWorkFocus((WorkItem)adapter.getItem(position));
            }
        });

        refresh();
    }

    private void setData(WorkItemsDataAdapter adapter) {

        this.adapter = adapter;

        // Edit actions from the adapter report the same item as a click on that row.
        adapter.setOnEditListener(new WorkItemsDataAdapter.EditListener() {
            @Override
            public void onEdit(int position) {
                onWorkFocus((WorkItem)adapter.getItem(position));
            }
        });

        super.getList().setAdapter(adapter);
        // Reads the index that onWorkFocus last stored under className.
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
    }

    private void onWorkFocus(WorkItem item) {
        // The item id goes to the fragment's listener; in ProjectsPageAdapter both works tabs
        // forward it through raiseOnWorkFocus.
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
        // For example, with isRepair true the title is label_repairs, and with false it is
        // label_constructions_u.
        return super.getAppContext().getString(isRepair ? R.string.label_repairs : R.string.label_constructions_u);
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

    private class LoaderTask extends AsyncTask<Long, Void, WorkItemsDataAdapter> {

        private Activity activity;
        private FragmentWorks fragment;
        /**
         * The task's own copy of the flag, fixed at construction.
         */
        private boolean isRepair;

        public LoaderTask(Activity activity, FragmentWorks fragment, boolean isRepair) {

            this.activity = activity;
            this.fragment = fragment;
            this.isRepair = isRepair;
        }

        @Override
        protected void onPostExecute(WorkItemsDataAdapter result) {

            fragment.setData(result);
        }

        @Override
        protected WorkItemsDataAdapter doInBackground(Long... args) {

            long projectId = args[0];
            // The third argument is the repair flag taken from the fragment. The second argument
            // is false here, while SignsData passes true.
            WorkItems items = WorkItems.fromProject(projectId, false, isRepair);
            return new WorkItemsDataAdapter(activity, items);
        }
    }
}
