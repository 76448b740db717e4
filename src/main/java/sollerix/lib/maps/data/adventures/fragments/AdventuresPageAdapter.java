/*
 * Pages the three adventure-detail fragments (statistics, main info and POIs, at positions 0 to 2)
 * and routes calls from the activity to the right page. It overrides the FragmentPagerAdapter
 * hooks to batch add and remove operations in one transaction, which finishUpdate commits and runs
 * straight away. saveState and restoreState keep each fragment under the key "f" plus its index,
 * and after a restore the info and pois fields point at the restored instances. Events from the
 * info page are passed on to an optional listener.
 */
package sollerix.lib.maps.data.adventures.fragments;

import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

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

public class AdventuresPageAdapter extends FragmentPagerAdapter {

	/**
	 * Opened on demand by instantiateItem or destroyItem and closed in finishUpdate.
	 */
	private FragmentTransaction currentTransaction = null;
	private final FragmentManager fragmentManager;
	/**
	 * Per-position saved fragment states. Only restoreState fills this list.
	 */
	private final ArrayList<Fragment.SavedState> savedState = new ArrayList<Fragment.SavedState>();
	/**
	 * Page order: index is the pager position.
	 */
	private final ArrayList<AdventureBaseFragment> fragments = new ArrayList<AdventureBaseFragment>();
	private Fragment currentPrimaryItem = null;

	private AdventureMainFragment info;
	private final ActivityAdventureDetails activity;
	private AdventurePoisFragment pois;

	private AdventureEventListener listener;

	public AdventuresPageAdapter(FragmentManager fm, ActivityAdventureDetails activity) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		this.fragmentManager = fm;
		this.activity = activity;

		info = new AdventureMainFragment();
		info.setListener(this.activity);
		info.setOnAdventureEventListener(new AdventureMainFragment.AdventureEventListener() {
			@Override
			public void showPoi(Poi poi) {
				raiseGoToPoi(poi);
			}

			@Override
			public void showAdventure(long idAdventure) {
				raiseGoToAdventure(idAdventure);
			}
		});

		AdventureStatisticsFragment statistics = new AdventureStatisticsFragment();
		statistics.setListener(this.activity);

		pois = new AdventurePoisFragment();
		pois.setListener(this.activity);

		// This insertion order fixes the tabs: statistics first, then info, then POIs.
		fragments.add(statistics);
		fragments.add(info);
		fragments.add(pois);
	}

	/**
	 * Passes the same adventure to every page.
	 */
	public void showRecord(Adventure adventure) {
		for (AdventureBaseFragment f : fragments) {
			f.show(adventure);
		}
	}

	/**
	 * Updates only the info page.
	 */
	public void refresh(Adventure adventure) {
		info.show(adventure);
	}

	public boolean goToLink(String link) {
		return info.goToLink(link);
	}

	public AdventureMainFragment.PhotoInfo movePhotoPrevious() {
		return info.movePhotoPrevious();
	}

	public AdventureMainFragment.PhotoInfo movePhotoNext() {
		return info.movePhotoNext();
	}

	public boolean canPhotoMovePrevious() {
		return info.canPhotoMovePrevious();
	}

	public boolean canPhotoMoveNext() {
		return info.canPhotoMoveNext();
	}

	/**
	 * Uses the string resource returned by each fragment's getTitle.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(fragments.get(position).getTitle());
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Adds the fragment kept for this position to the container inside the batched transaction,
	 * after giving it any saved state from an earlier save.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		// Any exception from setInitialSavedState is ignored, so the page is still added.
		if (savedState.size() > position) {
			Fragment.SavedState fss = savedState.get(position);
			if (fss != null) {
				try {
					fragment.setInitialSavedState(fss);
				} catch (Exception e) {
				}
			}
		}

		while (fragments.size() <= position) {
			fragments.add(null);
		}

		fragments.set(position, (AdventureBaseFragment) fragment);
		currentTransaction.add(container.getId(), fragment);
		return fragment;
	}

	/**
	 * Removes the fragment rather than detaching it, so a page that comes back is added again by
	 * instantiateItem.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		currentTransaction.remove(fragment);
	}

	/**
	 * Only the page being shown has its options menu visible. Switching pages turns off the
	 * previous page's menu first.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		AdventureBaseFragment fragment = (AdventureBaseFragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
			}

			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}

			currentPrimaryItem = fragment;
		}
	}

	/**
	 * Commits even after the state has been saved. The field is cleared before the pending
	 * transactions run, so any nested page operation opens a new transaction.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			// Running the transactions now gives the fragments their views before isViewFromObject
			// compares them.
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Returns null when there are no saved states and no fragments. Otherwise the bundle holds
	 * "states" plus an entry "f0", "f1" and so on for each non-null page.
	 */
	@Override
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
				// For example, the POI page at index 2 is stored under "f2". Failures are
				// swallowed, so one page does not block the others.
				String key = "f" + i;
				try {
					fragmentManager.putFragment(state, key, f);
				} catch (Exception e) {
				}
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			savedState.clear();
			// Restored fragments replace the ones made in the constructor; info and pois follow
			// them, and pages without a restored fragment keep the constructor instance.
			ArrayList<AdventureBaseFragment> built = new ArrayList<AdventureBaseFragment>(fragments);
			fragments.clear();
			if (fss != null) {
				for (Parcelable fs : fss) {
					savedState.add((Fragment.SavedState) fs);
				}
			}
			Iterator<String> keys = bundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// "states" does not start with "f", so only fragment entries are parsed here.
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						while (fragments.size() <= index) {
							fragments.add(null);
						}
						// Restored pages start with their menus hidden until setPrimaryItem picks
						// one.
						f.setMenuVisibility(false);
						fragments.set(index, (AdventureBaseFragment) f);
						// Points info and pois at the restored instances, so refresh, goToLink and
						// the POI setters reach the live fragments.
						if (f instanceof AdventureMainFragment) {
							info = (AdventureMainFragment) f;
						} else if (f instanceof AdventurePoisFragment) {
							pois = (AdventurePoisFragment) f;
						}
					}
				}
			}
			// For example, if only "f1" was restored, positions 0 and 2 get the constructor's
			// statistics and POI fragments.
			for (int i = 0; i < built.size(); i++) {
				if (fragments.size() <= i) {
					fragments.add(built.get(i));
				} else if (fragments.get(i) == null) {
					fragments.set(i, built.get(i));
				}
			}
		}
	}

	/**
	 * Forwards to the POI page; this does nothing if there is none.
	 */
	public void setTrackPoint(TrackPoint point) {
		if (pois == null)
			return;

		pois.setTrackPoint(point);
	}

	public void setOrientation(float orientation) {
		if (pois == null)
			return;

		pois.setOrientation(orientation);
	}

	/**
	 * Both raise methods do nothing when no listener is set.
	 */
	private void raiseGoToPoi(Poi poi) {
		if (this.listener == null)
			return;

		this.listener.showPoi(poi);
	}

	private void raiseGoToAdventure(Long idAdventure) {
		if (this.listener == null)
			return;

		this.listener.showAdventure(idAdventure);
	}

	/**
	 * Receives the POI and adventure navigation requests coming from the info page.
	 */
	public interface AdventureEventListener {
		void showPoi(Poi poi);

		void showAdventure(long idAdventure);
	}

	public void setOnAdventureEventListener(AdventureEventListener listener) {
		this.listener = listener;
	}
}
