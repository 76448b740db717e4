/*
 * Builds a fixed set of DataBaseFragment pages from configuration and serves them to a ViewPager.
 * The constructor sizes the page array: the Greece configuration has a combined data page plus
 * routes, other configurations have points, tracks and routes, and a trips page follows routes
 * when the trip service is on. Each page's listener is translated into calls on the adapter's own
 * DataEventListener, so the host receives point, track and route events without knowing the page
 * order. instantiateItem and destroyItem queue adds and removes in one shared transaction that
 * finishUpdate commits. The fragments and savedState lists mirror page positions for saveState and
 * restoreState.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.Shared;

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

@SuppressWarnings("deprecation")
public class DataPageAdapter extends FragmentPagerAdapter {
    private final FragmentManager fragmentManager;
    private final DataBaseFragment[] dataFragments;
    /**
     * Opened lazily by instantiateItem or destroyItem and shared by every change in one pager
     * update until finishUpdate commits it and clears it.
     */
    private FragmentTransaction currentTransaction = null;
    /**
     * Filled in this class only by restoreState; instantiateItem applies entries by position.
     */
    private final ArrayList<Fragment.SavedState> savedState = new ArrayList<>();
    /**
     * Fragment placed at each page position, padded with nulls up to the highest position used;
     * restoreState also fills it with fragments rebuilt by the fragment manager.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Page whose options menu is currently visible; setPrimaryItem keeps exactly one page
     * menu-visible.
     */
    private Fragment currentPrimaryItem = null;
    private DataEventListener listener;

    public DataPageAdapter(FragmentManager manager, Context context) {
        super(manager);
        this.fragmentManager = manager;

        int index = 0;

        // Page count before trips: 2 for the Greece layout, 3 otherwise.
        if (Shared.getConfig().isTopoguideGreece()) {
            index = 2; // We have only Data and Routes at indexes 0,1
        } else {
            index = 3;  // We have Points, Tracks and Routes at indexes 0,1,2
        }

        // routeIndex is taken before the trips slot is added, so routes stays last of the base
        // pages. For example, Greece with trips gives index 2, routeIndex 1, then index 3: Data,
        // Routes, Trips.
        int routeIndex = index - 1;

        if (Shared.getConfig().tripService()) {
            index = index + 1;  // Trips go at index (routeIndex + 1)
        }

        // Every slot of this array is assigned below in both configurations, so later loops and
        // lookups never meet a null page.
        dataFragments = new DataBaseFragment[index];

        if(Shared.getConfig().isTopoguideGreece()) {
            dataFragments[0] = new FragmentData();
            dataFragments[0].setOnDataEventListener(new DataBaseFragment.DataEventListener() {
                @Override
                public void onItemTarget(long pointId) {
                    raiseOnPointTarget(pointId);
                }

                @Override
                public void loaded() {
                    raiseOnItemLoaded();
                }

                @Override
                public void onItemCheck() {
                    raiseOnItemCheck();
                }

                @Override
                public void onItemFocus(long pointId) {
                    raiseOnPointFocus(pointId);
                }

                // The combined data page reports both kinds through the typed overload; Track goes
                // to track focus and any other type to point focus.
                @Override
                public void onItemFocus(long entityId, DataBaseFragment.ItemTypeEnum type) {
                    if (type == DataBaseFragment.ItemTypeEnum.Track) {
                        raiseOnTrackFocus(entityId);
                    } else {
                        raiseOnPointFocus(entityId);
                    }
                }

                @Override
                public void onItemChange() {
                    raiseOnPointChange();
                }
            });
        } else {
            dataFragments[0] = new FragmentPoints();
            dataFragments[0].setOnDataEventListener(new DataBaseFragment.DataEventListener() {
                @Override
                public void onItemTarget(long pointId) {
                    raiseOnPointTarget(pointId);
                }

                @Override
                public void loaded() {
                    raiseOnItemLoaded();
                }

                @Override
                public void onItemCheck() {
                    raiseOnItemCheck();
                }

                @Override
                public void onItemFocus(long pointId) {
                    raiseOnPointFocus(pointId);
                }

                // The points page reports focus only through the untyped overload, so the typed
                // one is ignored here.
                @Override
                public void onItemFocus(long entityId, DataBaseFragment.ItemTypeEnum type) {
                }

                @Override
                public void onItemChange() {
                    raiseOnPointChange();
                }
            });

            dataFragments[1] = new FragmentTracks();
            dataFragments[1].setOnDataEventListener(new DataBaseFragment.DataEventListener() {
                @Override
                public void loaded() {
                    raiseOnItemLoaded();
                }

                @Override
                public void onItemCheck() {
                    raiseOnItemCheck();
                }

                @Override
                public void onItemFocus(long trackId) {
                    raiseOnTrackFocus(trackId);
                }

                @Override
                public void onItemFocus(long entityId, DataBaseFragment.ItemTypeEnum type) {
                }

                @Override
                public void onItemTarget(long pointId) {
                }

                @Override
                public void onItemChange() {
                    raiseOnTrackChange();
                }
            });
        }

        // The routes page forwards only check and focus events; its load, target and change events
        // go nowhere.
        dataFragments[routeIndex] = new FragmentRoutes();
        dataFragments[routeIndex].setOnDataEventListener(new DataBaseFragment.DataEventListener() {
            @Override
            public void onItemTarget(long pointId) {
            }

            @Override
            public void loaded() {
            }

            @Override
            public void onItemCheck() {
                raiseOnItemCheck();
            }

            @Override
            public void onItemFocus(long pointId) {
                raiseOnRouteFocus(pointId);
            }

            @Override
            public void onItemFocus(long entityId, DataBaseFragment.ItemTypeEnum type) {
            }

            @Override
            public void onItemChange() {
            }
        });

        if (Shared.getConfig().tripService()) {
            dataFragments[routeIndex + 1] = new FragmentTrips();
            // Every callback of the trips page is empty, so trip events never reach the adapter's
            // listener.
            dataFragments[routeIndex + 1].setOnDataEventListener(new DataBaseFragment.DataEventListener() {
                @Override
                public void onItemTarget(long pointId) {
                }

                @Override
                public void loaded() {
                }

                @Override
                public void onItemCheck() {
                }

                @Override
                public void onItemFocus(long tripId) {
                }

                @Override
                public void onItemFocus(long entityId, DataBaseFragment.ItemTypeEnum type) {
                }

                @Override
                public void onItemChange() {
                }
            });
        }

        // Page fragments get the adapter's context and fragment manager instead of reading them
        // from their host.
        for (DataBaseFragment fragment : dataFragments) {
            fragment.setContext(context);
            fragment.setFragmentManager(fragmentManager);
        }
    }

    public DataBaseFragment[] getFragments() {
        return dataFragments;
    }

    /**
     * Position shown first: the tracks page at 1 normally, or the combined data page at 0 for
     * Greece.
     */
    public int getDefaultIndex() {
        int i = 1;
        if (Shared.getConfig().isTopoguideGreece()) i = 0;
        return i;
    }

    /**
     * Recomputes the constructor's routeIndex: 3 - 1 = 2 normally, 2 - 1 = 1 for Greece. The trips
     * page comes after routes, so it does not shift this value.
     */
    public int getRouteIndex() {
        int i = 3; // We have Points, Tracks and Routes by default
        if (Shared.getConfig().isTopoguideGreece()) i = 2; // We have only Data and Routes
        return i - 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must lie in 0 to getCount() - 1; titles come from the page fragments
        // themselves.
        return dataFragments[position].getTitle();
    }

    @Override
    public Fragment getItem(int position) {
        // Always returns the instance built in the constructor; no page is created here.
        return dataFragments[position];
    }

    @Override
    public int getCount() {
        return dataFragments.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // The page fragment is always the preset instance for this position, whatever the fragment
        // manager restored.
        Fragment fragment = getItem(position);
        // A page restored by the fragment manager is dropped so only the configured instance stays
        // in the container.
        if (fragments.size() > position) {
            Fragment restored = fragments.get(position);
            if (restored != null && restored != fragment) {
                currentTransaction.remove(restored);
            }
        }
        if (savedState.size() > position) {
            Fragment.SavedState fss = savedState.get(position);
            if (fss != null) {
                // Saved state is applied before the fragment is added. Any exception is swallowed
                // so the page is still added without it.
                try { fragment.setInitialSavedState(fss); } catch (Exception ignore) {}
            }
        }
        // Pads with nulls so set() can address position even when pages are created out of order.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        fragments.set(position, fragment);
        // Only queued; finishUpdate commits it.
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // Only the transaction is changed; the entry in fragments stays, so saveState still writes
        // this page.
        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Menu visibility changes only when the primary page really changes, which avoids repeated
        // toggling on every pager pass.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss does not throw when the update comes after the host saved
            // its state. Executing pending transactions right away lets the added pages have views
            // before the pager calls isViewFromObject.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    /**
     * Returns null when there are neither saved states nor placed fragments. Otherwise states go
     * under "states" and each fragment under "f" plus its position, for example "f2" for position
     * 2. A fragment the manager cannot store is skipped.
     */
    public Parcelable saveState() {
        Bundle state = null;
        if (savedState.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedState.size()];
            savedState.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                try {
                    fragmentManager.putFragment(state, key, f);
                } catch (Exception ignore) {
                }
            }
        }
        return state;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle, so entries from before the restore do not
            // survive.
            savedState.clear();
            fragments.clear();
            if (fss != null) {
                for (Parcelable aFss : fss) savedState.add((Fragment.SavedState) aFss);
            }
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // Only the per-page keys begin with "f", so "states" is not parsed here. A key
                // such as "f3" gives index 3.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored pages start menu-hidden, and setPrimaryItem later shows the
                        // menu of the current one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    /**
     * Each raise helper does nothing when no listener is set, so pages can report events before
     * the host subscribes.
     */
    private void raiseOnPointChange(){
        if (listener == null) return;
        listener.onPointItemChange();
    }

    private void raiseOnPointFocus(long pointId){
        if (listener == null) return;
        listener.onPointItemFocus(pointId);
    }

    private void raiseOnPointTarget(long pointId){
        if (listener == null) return;
        listener.onPointItemTarget(pointId);
    }

    private void raiseOnTrackChange(){
        if (listener == null) return;
        listener.onTrackItemChange();
    }

    private void raiseOnTrackFocus(long trackId){
        if (listener == null) return;
        listener.onTrackItemFocus(trackId);
    }

    private void raiseOnRouteFocus(long routeId){
        if (listener == null) return;
        listener.onRouteItemFocus(routeId);
    }

    private void raiseOnItemLoaded(){
        if (listener == null) return;
        listener.onItemLoaded();
    }

    private void raiseOnItemCheck(){
        if (listener == null) return;
        listener.onItemCheck();
    }

    public void setOnDataEventListener(DataEventListener listener){
        this.listener = listener;
    }

    public interface DataEventListener {
        void onItemLoaded();
        void onRouteItemFocus(long id);
        void onTrackItemChange();
        void onPointItemChange();
        void onPointItemFocus(long id);
        void onTrackItemFocus(long id);
        void onPointItemTarget(long id);
        void onItemCheck();
    }

    /**
     * Uses the same index as the constructor and checks the type, so a layout without a routes
     * page at that slot is ignored.
     */
    public void showRoute(long routeId) {
        int routeIndex = getRouteIndex();

        if (dataFragments.length > routeIndex) {
            Object f = dataFragments[routeIndex];
            if (f instanceof FragmentRoutes) {
                FragmentRoutes frag = (FragmentRoutes) f;
                if (frag != null) frag.ShowRoute(routeId);
            }
        }
    }

    public boolean handleBackKey(int selectedIndex) {
        // selectedIndex must be a valid page position; the page decides whether it consumed the
        // back key.
        return dataFragments[selectedIndex].handleBackKey();
    }

    public boolean hasFolders() {
        // Reads from fragments, not dataFragments, so position 0 must already be instantiated or
        // restored. Layouts other than Greece always report false.
        if(Shared.getConfig().isTopoguideGreece()) return ((DataBaseFragment) fragments.get(0)).hasFolders();
        else return false;
    }

}
