/*
 * Supplies the project screen's pager with seven DataBaseFragment tabs and forwards their events
 * to a single DataEventListener. The constructor creates the fragments and wires the event
 * listeners of five of them to the raise methods. It also gives all seven the context and the
 * project id. instantiateItem and destroyItem queue fragment adds and removes in one shared
 * FragmentTransaction, which finishUpdate commits. saveState and restoreState keep saved states
 * and fragment references in a Bundle; restored fragments stay in the fragments list until
 * instantiateItem replaces them with the adapter's own instances.
 */
package sollerix.lib.signs.data;

import sollerix.lib.maps.data.fragments.DataBaseFragment;
import sollerix.lib.maps.data.fragments.FragmentPoints;
import sollerix.lib.maps.data.fragments.FragmentTracks;
import sollerix.lib.maps.data.fragments.FragmentTracksWorks;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Iterator;

public class ProjectsPageAdapter extends FragmentPagerAdapter {

    /**
     * Callbacks for the hosting code. The point and track tabs report focus, change, check and
     * load; the sign and works tabs report only focus.
     */
    public interface DataEventListener {
        public void onPointItemFocus(long id);
        public void onPointItemChange();
        public void onTrackItemFocus(long id);
        public void onTrackItemChange();
        public void onItemCheck();
        public void onItemLoaded();
        public void onSignFocus(long id);
        public void onWorkFocus(long id);
    }

    private final FragmentManager fragmentManager;

    /**
     * Shared by instantiateItem and destroyItem so that all changes of one pager update are
     * committed together in finishUpdate. It is null when nothing is pending.
     */
    private FragmentTransaction currentTransaction=null;
    /**
     * Filled only by restoreState. Entry i is applied to the fragment at position i the next time
     * that position is instantiated.
     */
    private ArrayList<Fragment.SavedState> savedState = new ArrayList<Fragment.SavedState>();
    /**
     * Records the fragment at each position, with null where there is none. After restoreState it
     * can hold fragments recreated by the FragmentManager rather than the instances in
     * dataFragments.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * The page whose options menu is currently shown.
     */
    private Fragment currentPrimaryItem = null;
    private DataEventListener listener;
    /**
     * Fixed tabs indexed by page position: 0 FragmentPoints, 1 FragmentTracks, 2
     * FragmentTracksWorks, 3 FragmentSigns, 4 and 5 FragmentWorks without and with the repair
     * flag, 6 FragmentLqtPoints. getDefaultIndex, refreshSigns and refreshWorks rely on these
     * indexes.
     */
    private DataBaseFragment[] dataFragments;


    public ProjectsPageAdapter(FragmentManager fragmentManager, Context context, long projectId) {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        this.dataFragments = new DataBaseFragment[7];

        dataFragments[0] = new FragmentPoints();
        // Point events are turned into the point-specific callbacks. The two-argument onItemFocus
        // and onItemTarget are not forwarded.
        dataFragments[0].setOnDataEventListener(new DataBaseFragment.DataEventListener() {

            @Override
            public void onItemFocus(long id) {
                raiseOnPointFocus(id);
            }

            @Override
            public void onItemCheck() {
                raiseOnItemCheck();
            }

            @Override
            public void onItemChange() {
                raiseOnPointChange();
            }

            @Override
            public void onItemFocus(long id, DataBaseFragment.ItemTypeEnum itemType) {

            }

            @Override
            public void onItemTarget(long id) {

            }

            @Override
            public void loaded() {
                raiseOnItemLoaded();
            }
        });

        dataFragments[1] = new FragmentTracks();
        // Track events take the same path, mapped to the track callbacks.
        dataFragments[1].setOnDataEventListener(new DataBaseFragment.DataEventListener() {

            @Override
            public void onItemFocus(long id) {
                raiseOnTrackFocus(id);
            }

            @Override
            public void onItemCheck() {
                raiseOnItemCheck();
            }

            @Override
            public void onItemChange() {
                raiseOnTrackChange();
            }

            @Override
            public void onItemFocus(long id, DataBaseFragment.ItemTypeEnum itemType) {

            }

            @Override
            public void onItemTarget(long id) {

            }

            @Override
            public void loaded() {
                raiseOnItemLoaded();
            }
        });

        // No event listener is set on this tab or on the tab at index 6.
        dataFragments[2] = new FragmentTracksWorks();
        dataFragments[3] = new FragmentSigns();
        // Only focus is forwarded, reported as a sign focus.
        dataFragments[3].setOnDataEventListener(new DataBaseFragment.DataEventListener() {

            @Override
            public void onItemFocus(long id) {
                raiseOnSignFocus(id);
            }

            @Override
            public void onItemCheck() {

            }

            @Override
            public void onItemChange() {

            }

            @Override
            public void onItemFocus(long id, DataBaseFragment.ItemTypeEnum itemType) {

            }

            @Override
            public void onItemTarget(long id) {

            }

            @Override
            public void loaded() {

            }
        });

        {
            FragmentWorks fragment = new FragmentWorks();
            // The repair flag is set before the fragment is stored in the array and handed to the
            // pager.
            fragment.setPepair(false);
            dataFragments[4] = fragment;
            dataFragments[4].setOnDataEventListener(new DataBaseFragment.DataEventListener() {

                @Override
                public void onItemFocus(long id) {
                    raiseOnWorkFocus(id);
                }

                @Override
                public void onItemCheck() {

                }

                @Override
                public void onItemChange() {

                }

                @Override
                public void onItemFocus(long id, DataBaseFragment.ItemTypeEnum itemType) {

                }

                @Override
                public void onItemTarget(long id) {

                }

                @Override
                public void loaded() {

                }
            });
        }

        {
            FragmentWorks fragment = new FragmentWorks();
            // This second FragmentWorks has the repair flag set. Both works tabs forward focus
            // through raiseOnWorkFocus, so the listener gets the same callback from either tab.
            fragment.setPepair(true);
            dataFragments[5] = fragment;
            dataFragments[5].setOnDataEventListener(new DataBaseFragment.DataEventListener() {

                @Override
                public void onItemFocus(long id) {
                    raiseOnWorkFocus(id);
                }

                @Override
                public void onItemCheck() {

                }

                @Override
                public void onItemChange() {

                }

                @Override
                public void onItemFocus(long id, DataBaseFragment.ItemTypeEnum itemType) {

                }

                @Override
                public void onItemTarget(long id) {

                }

                @Override
                public void loaded() {

                }
            });
        }

        dataFragments[6] = new FragmentLqtPoints();

        // Runs after all seven slots are filled; a null slot would throw a NullPointerException
        // here.
        for(DataBaseFragment fragment : dataFragments) {
            fragment.setContext(context);
            fragment.setProjectId(projectId);
        }
    }

    public DataBaseFragment[] getFragments() {

        return dataFragments;
    }

    /**
     * Position 2 is the FragmentTracksWorks tab.
     */
    public int getDefaultIndex() {

        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Positions outside 0 to 6 throw ArrayIndexOutOfBoundsException, as getItem does.
        return dataFragments[position].getTitle();
    }

    public void refreshSigns() {

        dataFragments[3].refresh();
    }

    public void refreshWorks() {

        // constructions and repairs
        dataFragments[4].refresh();
        dataFragments[5].refresh();
    }

    @Override
    public Fragment getItem(int position) {

        // Returns the same instance for a position every time instead of creating a new fragment,
        // so each tab keeps its state in these seven objects.
        return dataFragments[position];
    }

    @Override
    public int getCount() {

        return dataFragments.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Starts the batch on the first add or remove of an update.
        if (currentTransaction == null)
            currentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = getItem(position);

        // A fragment restored at this position is replaced by the tab's own fragment.
        if (fragments.size() > position && fragments.get(position) != null && fragments.get(position) != fragment)
            currentTransaction.remove(fragments.get(position));

        // Saved state exists only after restoreState. setInitialSavedState throws if the fragment
        // is already added; the exception is caught, so the page still shows, just without that
        // state.
        if(savedState.size() > position) {
            Fragment.SavedState fs = savedState.get(position);

            if (fs != null)
                try {
                    fragment.setInitialSavedState(fs);
                } catch(Exception e) {
                }
        }

        // Pads the list with nulls so that set can be used. For example, an empty list and
        // position 3 get four nulls, and then index 3 is set.
        while(fragments.size() <= position)
            fragments.add(null);

        fragments.set(position, fragment);

        // The add is only queued here and takes effect when finishUpdate commits.
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        Fragment fragment = (Fragment)object;

        if (currentTransaction == null)
            currentTransaction = fragmentManager.beginTransaction();

        // The fragment is removed rather than detached. Its instance stays in dataFragments, and
        // instantiateItem adds it again later.
        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        Fragment fragment = (Fragment)object;

        // Acts only when the page changes: the previous primary page hides its menu items and the
        // new one shows them.
        if (fragment != currentPrimaryItem) {

            if (currentPrimaryItem != null)
                currentPrimaryItem.setMenuVisibility(false);

            if (fragment != null)
                fragment.setMenuVisibility(true);

            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        if (currentTransaction != null) {

            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state. executePendingTransactions then runs it at once instead of later on the
            // main thread.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;

            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // A page view matches when it is the fragment's root view.
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState() {

        // Stays null, and null is returned, when there are neither saved states nor recorded
        // fragments.
        Bundle state=null;

        if (savedState.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedState.size()];
            savedState.toArray(fss);
            state.putParcelableArray("states", fss);
        }

        // Each recorded fragment is stored under "f" plus its position, so position 4 gives "f4".
        // putFragment throws for a fragment that the manager does not hold, and such a fragment is
        // then left out.
        for(int i=0; i<fragments.size(); i++) {
            Fragment f = fragments.get(i);

            if (f != null) {
                if (state == null)
                    state=new Bundle();
                String key = "f" + i;

                try {
                    fragmentManager.putFragment(state, key, f);
                } catch (Exception e) {
                }
            }
        }

        return (state);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        if (state != null) {
            Bundle bundle = (Bundle)state;
            // The class loader is set before any parcelable is read, so the SavedState entries can
            // be unparcelled.
            bundle.setClassLoader(loader);

            Parcelable[] fss = bundle.getParcelableArray("states");
            savedState.clear();
            fragments.clear();

            if (fss != null) {
                for(int i=0; i<fss.length; i++)
                    savedState.add((Fragment.SavedState)fss[i]);
            }

            Iterator<String> keys = bundle.keySet().iterator();
            while(keys.hasNext()) {
                String key = keys.next();

                // Only fragment keys written by saveState start with "f"; "states" does not. The
                // rest of the key is parsed as the position, so "f12" gives 12.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);

                    if (f != null) {
                        while(fragments.size() <= index)
                            fragments.add(null);

                        // Restored fragments start with their menus hidden until setPrimaryItem
                        // shows the one for the current page.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    /**
     * Each raise method drops the event while no listener is set, so events sent before
     * setOnDataEventListener do not reach any listener.
     */
    private void raiseOnPointChange() {
        if(listener == null)
            return;

        listener.onPointItemChange();
    }

    private void raiseOnPointFocus(long id) {
        if(listener == null)
            return;

        listener.onPointItemFocus(id);
    }

    private void raiseOnTrackChange() {
        if(listener == null)
            return;

        listener.onTrackItemChange();
    }

    private void raiseOnTrackFocus(long id) {
        if(listener == null)
            return;

        listener.onTrackItemFocus(id);
    }

    private void raiseOnItemLoaded() {
        if(listener == null)
            return;
        listener.onItemLoaded();
    }

    private void raiseOnItemCheck() {
        if(listener == null)
            return;
        listener.onItemCheck();
    }

    private void raiseOnSignFocus(long id) {
        if(listener == null)
            return;
        listener.onSignFocus(id);
    }

    private void raiseOnWorkFocus(long id) {
        if(listener == null)
            return;
        listener.onWorkFocus(id);
    }

    /**
     * Replaces any previous listener. Passing null stops all forwarding.
     */
    public void setOnDataEventListener(DataEventListener listener) {
        this.listener = listener;
    }
}
