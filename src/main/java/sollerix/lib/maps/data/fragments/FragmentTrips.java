/*
 * Lists recorded trips and opens the chosen one in the trip computer screen. refresh runs
 * LoaderTask, which builds a TripsAdapter over a new Trips in the background; setData then binds
 * it, restores the saved list position, reports loading done and clears the wait state. initData
 * registers the click handler before the first refresh, and a click passes the trip's id to
 * ActivityTripComputer. Selection, visibility and deletion are not supported: those methods are
 * empty or return false or 0.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.maps.data.adventures.Trips;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

//==========================================================================================================================
public class FragmentTrips extends DataBaseFragment {
    /**
     * Key from registering with AppBase, used only to read the saved list index.
     */
    private String className = AppBase.instance().addListActivity(this);
    
    /**
     * Null until the loader finishes; the click handler and hasItems read it.
     */
    private TripsAdapter adapter;

    //======================================================================================================================
    @Override
    public void refresh() {
        // The wait state set here is cleared by setData when the loader completes.
        super.setWaitStatus(true);
        (new LoaderTask(getActivity(), this)).execute();
    }

    //======================================================================================================================
    private class LoaderTask extends AsyncTask<Void, Void, TripsAdapter> {
        private final Activity activity;
        private final FragmentTrips fragment;


        //======================================================================================================================
        public LoaderTask(Activity activity, FragmentTrips fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        //======================================================================================================================
        @Override
        protected void onPostExecute(TripsAdapter result) {
            fragment.setData(result);
        }

        //======================================================================================================================
        @Override
        protected TripsAdapter doInBackground(Void... params) {
            // A fresh Trips is built on each refresh, so a reload replaces the previous adapter in
            // setData.
            return new TripsAdapter(activity, new Trips());
        }
    }

    //======================================================================================================================
    @Override
    protected void initData() {

        // Registered before refresh, so the handler is in place once rows appear; it reads adapter
        // when the click happens, after setData has bound it.
        super.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Trip trip = (Trip) adapter.getItem(position);
                showTrip(trip);
            }
        });

        refresh();
    }

    //======================================================================================================================
    private void showTrip(Trip trip) {
    	// getActivity returns null once the fragment is detached, and no screen is started then.
    	Activity activity = super.getActivity();
    	if(activity == null)
    		return;    	
        Intent intent = Shared.createTopIntent(activity, ActivityTripComputer.class);
        // The trip is passed by id under the key "cmd_trip", which the trip computer must read
        // with the same key.
        intent.putExtra("cmd_trip", trip.getId());
        activity.startActivity(intent);
    }

    //======================================================================================================================
    private void setData(TripsAdapter adapter) {
        // Runs on the UI thread from onPostExecute; it binds the adapter first so the restored
        // selection index refers to its rows.
        this.adapter = adapter;
        super.getList().setAdapter(adapter);
        super.getList().setSelection(Preferences.instance().getListItemIndex(className));
        super.raiseLoaded();
        super.setWaitStatus(false);
    }

    //======================================================================================================================
    @Override
    public String getTitle() {
        // Resolves the title through the app context from the base class.
        return super.getAppContext().getString(R.string.label_trips);
    }

    //======================================================================================================================
    @Override
    public boolean supportsVisibility() {
        // Trip rows have no visibility toggle.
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
        return false;
    }

    //======================================================================================================================
    @Override
    public boolean hasItems() {
        // False until the loader has bound the adapter, and also when no trips were loaded.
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
