/*
 * Pager adapter holding one AppInfoFragment per help section and forwarding their link events to
 * its own listener, with page keys turned into indexes and adventures into ids. init(AppInfo)
 * wraps each section's HTML in the shared root HTML, recolored in demo mode. Search runs across
 * all pages: searchText starts a find in every fragment, and per-page FindListeners fill
 * matchesPerPage. Once every page has reported, the ISearchCallback gets the totals, and
 * prevResult and nextResult then step through matches, wrapping across pages. The host must keep
 * currentPage in step through setCurrentPage. Only init(AppInfo) allocates the search arrays, so
 * searching after the other init overload fails.
 */
package sollerix.lib.help;

import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.photos.Photo;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;

public class AppInfoPageAdapter  extends FragmentPagerAdapter {

    private final FragmentManager manager;
    private final Context context;
    private AppInfoFragment[] fragments;
    private String[] headers;
    private WebView.FindListener[] searchListeners;
    /**
     * Match count per page. -1 marks a page that has not reported yet during a running search.
     */
    private int[] matchesPerPage;
    /**
     * Zero-based active match of each page, as last reported by its FindListener.
     */
    private int[] curMatchIndices;
    private int totalMatches = 0;
    private boolean isSearching = false;
    private AdventureEventListener listener;
    /**
     * Index of the page the host is showing. prev/next navigation and the reported position are
     * computed from it.
     */
    int currentPage = 0;
    String lastSearchText = "";

    public int getCurrentPage() {
        return currentPage;
    }
    /**
     * Also re-reports the position text, since it depends on which page is current.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        updateSearchIndex();
    }
    /**
     * Receives search progress. Set by searchText and reset to null by clearSearch, which stops
     * updateSearchIndex from reporting.
     */
    ISearchCallback searchCallback;
    public interface ISearchCallback {
        void onSearchCompleted(int[] matchesPerPage);
        void onMatchIdxChanged(String pageHeader, int currentMatchIdx, int totalMatches);
        void changePage(int index);
    }

    public AppInfoPageAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        this.manager = fm;
        this.context = context;
    }

    /**
     * Sizes every per-page array to the section count and then builds one fragment and one find
     * listener per section.
     */
    public void init(AppInfo info)
    {
        fragments = new AppInfoFragment[info.size()];
        searchListeners = new WebView.FindListener[info.size()];
        matchesPerPage = new int[info.size()];
        curMatchIndices = new int[info.size()];
        headers = new String[info.size()];

        String rootHtml = HelpContent.getRootHelp(context.getAssets());

        // Demo mode swaps two colors in the shared root HTML before any page is built.
        if(Shared.getConfig().isDemo())
            rootHtml = rootHtml.replace("#E7E1DB", "#494745").replace("#DFCEBF", "#64605B");

        for(int i = 0; i < info.size(); i++)
        {
            AppInfoSection section = info.get(i);

            String html = HelpContent.createHtml(rootHtml, section.getHtml());
            fragments[i] = createFragment(context, section.getText(), section.getKey(), html);
            this.headers[i] = section.getText();

            // setup a search result tracker for each page
            int pageIdx = i;
            // Each listener captures its own page index, so reports from different web views land
            // in the right slots.
            searchListeners[i] = new WebView.FindListener() {
                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                    if(isDoneCounting) {
                        // During a fresh search each page reports once, and the callback fires
                        // only after every page has reported, then the active index of every
                        // page is reset.
                        if(isSearching) {
                            Log.d("SEARCH", "onFindResultReceived: page:" + pageIdx + " found:" + numberOfMatches);
                            matchesPerPage[pageIdx] = numberOfMatches;
                            if(searchCallback != null) {
                                boolean allDone = true;
                                for (int m : matchesPerPage)
                                    if (m < 0) allDone = false;
                                if(allDone) {
                                    searchCallback.onSearchCompleted(matchesPerPage);
                                    Arrays.fill(curMatchIndices, 0);
                                    updateSearchIndex();
                                    isSearching = false;
                                }
                            }
                        } else {
                            // moving between results - track the active match of this page
                            curMatchIndices[pageIdx] = activeMatchOrdinal;
                            updateSearchIndex();
                        }
                    } else {
                        // Interim reports while counting still move the active match, so the
                        // position text updates during the search.
                        curMatchIndices[pageIdx] = activeMatchOrdinal;
                        updateSearchIndex();
                    }
                }
            };
        }

        super.notifyDataSetChanged();
    }

    /**
     * Reports "header (n/m)" for the current page plus the overall position. Example:
     * matchesPerPage {2,3,0}, currentPage 1, curMatchIndices[1] = 0 gives n = 1, position 2 + 1 =
     * 3 and a total of 5. A page with no matches reports 0.
     */
    public void updateSearchIndex() {
        if(searchCallback == null)
            return;

        int curMatchIdx = matchesPerPage[currentPage] > 0 ? curMatchIndices[currentPage] + 1 : 0;
        int totalAcc = 0;
        int totalMatches = 0;

        for(int i = 0;i<matchesPerPage.length;i++) {
            if(i < currentPage)
                totalAcc += matchesPerPage[i];
            totalMatches += matchesPerPage[i];
        }
        totalAcc += curMatchIdx;
        int resultInfoIndex = totalAcc;
        searchCallback.onMatchIdxChanged(String.format("%s (%d/%d)", headers[currentPage], curMatchIdx, matchesPerPage[currentPage]), resultInfoIndex, totalMatches);
    }

    /**
     * Builds fragments only: keys get baseKey prepended and the HTML is empty, so each page loads
     * its help by key. The headers and search arrays are left untouched.
     */
    public void init(String[] headers, String[] keys, String baseKey)
    {
        fragments = new AppInfoFragment[headers.length];

        for(int i = 0; i < headers.length; i++)
        {
            fragments[i] = createFragment(context, headers[i], baseKey + keys[i], "");
        }

        super.notifyDataSetChanged();
    }

    public String[] getHeaders()
    {
        return headers;
    }

    /**
     * Every fragment gets a listener that converts its events to this adapter's form and passes
     * them on through the raise methods.
     */
    private AppInfoFragment createFragment(Context context, String header, String key, String html)
    {
        AppInfoFragment fragment = new AppInfoFragment();
        fragment.setParams(context, header, key, html);
        fragment.setOnAdventureEventListener(new AppInfoFragment.AdventureEventListener() {
            @Override
            public void gotoAdventure(Adventure adventure) {
                raiseGoToAdventure(adventure.getId());
            }

            @Override
            public void showPaths() {
                raiseShowPaths();
            }

            @Override
            public void showPoi(Poi poi) {
                raiseGoToPoi(poi);
            }

            @Override
            public void showPhoto(Photo photo) {
                raiseShowPhoto(photo);
            }

            @Override
            public void goToPage(String key) {
                goToToPage(key);
            }

            @Override
            public void showGif(String path) {
                raiseShowGif(path);
            }

            @Override
            public void showPanorama(String panoramaUrl) {
                raiseShowPanorama(panoramaUrl);
            }

            @Override
            public void openFile(String path) {
                raiseOpenFile(path);
            }
        });

        return fragment;
    }

    /**
     * Maps a page key to the index of the first fragment with that key. An unknown key is ignored.
     */
    private void goToToPage(String key)
    {
        for(int i = 0; i < fragments.length; i++)
        {
            if(fragments[i].getKey().equals(key)) {
                raiseGoToPage(i);
                break;
            }
        }
    }

    /**
     * Text shorter than three characters clears the search instead. Each count is set to -1 before
     * its page starts searching, so the all-done check in the listeners waits for every page.
     */
    public void searchText(String text, ISearchCallback callback) {
        if(text.isEmpty() || text.length() < 3) {
            clearSearch();
            return;
        }
        isSearching = true;
        searchCallback = callback;
        for(int i = 0; i < fragments.length; i ++) {
            matchesPerPage[i] = -1;
            fragments[i].searchText(text, searchListeners[i]);
        }
    }

    /**
     * Clears highlights in every page and drops the callback. The stored counts and indices are
     * kept.
     */
    public void clearSearch() {
        searchCallback = null;
        for(Fragment f : fragments) {
            if(f instanceof AppInfoFragment) {
                ((AppInfoFragment)f).searchText("", null);
            }
        }
    }

    /**
     * At the first match of the current page, scans backward cyclically for the nearest page with
     * matches. It advances that page to its last match, then asks the host to switch to it. Always
     * returns true.
     */
    public boolean prevResult() {
        if(curMatchIndices[currentPage] == 0) {
            // go to the last match on the previous page
            for(int i = 0; i < matchesPerPage.length; i++) {
                // Example with 4 pages and currentPage 1: the scan visits pages 0, 3, 2, then 1
                // itself last.
                int pageIndex = (matchesPerPage.length - i + currentPage - 1) % matchesPerPage.length;
                if(matchesPerPage[pageIndex] > 0 ){
                    // make sure matching page is on last item
                    int curMatchIdx = curMatchIndices[pageIndex];
                    if(curMatchIdx != matchesPerPage[pageIndex] - 1) {

                        // Steps forward matches - 1 - current times, e.g. from match 0 of 3 it
                        // calls findNext(true) twice.
                        for(int k = curMatchIdx; k < matchesPerPage[pageIndex] - 1; k++) {
                            fragments[pageIndex].findNext(true);
                        }
                    }
                    searchCallback.changePage(pageIndex);
                    return true;
                }
            }
        }
        // go to prev result on the current page
        if(currentPage < fragments.length) {
            // Otherwise steps back one match within the current page.
            fragments[currentPage].findNext(false);
        }
        return true;
    }

    /**
     * Leaves the page when it has no matches or sits on its last one. Always returns true.
     */
    public boolean nextResult() {
        // if not more matches on current page, go to the next available match
        if(matchesPerPage[currentPage] == 0 || curMatchIndices[currentPage] == matchesPerPage[currentPage] - 1) {
            // go to the first match on next page
            for(int i = 0; i < matchesPerPage.length; i++) {
                // Example with 4 pages and currentPage 1: the scan visits pages 2, 3, 0, then 1.
                int pageIndex = (currentPage + i + 1) % matchesPerPage.length;
                if(matchesPerPage[pageIndex] > 0 ) {
                    // make sure matching page is reset to first item
                    int curMatchIdx = curMatchIndices[pageIndex];
                    if(curMatchIdx != 0){
                        // Rewinds the target page to its first match by stepping back once per
                        // current index.
                        for(int k = 0; k < curMatchIdx; k++)
                            fragments[pageIndex].findNext(false);
                    }
                    searchCallback.changePage(pageIndex);
                    return true;
                }
            }
        }
        // Otherwise steps forward one match within the current page.
        if(currentPage < fragments.length) {
            fragments[currentPage].findNext(true);
        }
        return true;
    }

    /**
     * Removes every AppInfoFragment the manager holds, committing even after state is saved. It
     * then empties the array so getCount drops to 0.
     */
    public void clear() {
        List<Fragment> fragments = manager.getFragments();
        FragmentTransaction ft = manager.beginTransaction();

        for(Fragment fr : fragments)
        {
            if(fr instanceof AppInfoFragment)
                ft.remove(fr);
        }

        ft.commitAllowingStateLoss();

        this.fragments = new AppInfoFragment[0];

        super.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) { return fragments[position]; }

    @Override
    public int getCount() { return fragments.length; }

    /**
     * Positions past the end get an empty title instead of an index error.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if(position > getCount()-1)
            return "";

        return fragments[position].getHeader();
    }

    /**
     * Each raise method is a no-op while no listener is set.
     */
    private void raiseShowPaths()
    {
        if(listener == null)
            return;

        listener.showPaths();
    }

    private void raiseGoToPage(int index)
    {
        if(listener == null)
            return;

        listener.goToPage(index);
    }

    private void raiseGoToAdventure(long adventureId)
    {
        if(listener == null)
            return;

        listener.gotoAdventure(adventureId);
    }

    private void raiseGoToPoi(Poi poi)
    {
        if(listener == null)
            return;

        listener.showPoi(poi);
    }

    private void raiseShowPhoto(Photo photo)
    {
        if(listener == null)
            return;

        listener.showPhoto(photo);
    }

    private void raiseShowGif(String path)
    {
        if(listener == null)
            return;

        listener.showGif(path);
    }

    private void raiseShowPanorama(String panoramaUrl)
    {
        if(listener == null)
            return;

        listener.showPanorama(panoramaUrl);
    }

    private void raiseOpenFile(String path)
    {
        if(listener == null)
            return;

        listener.openFile(path);
    }

    public void setOnAdventureEventListener(AdventureEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Host-facing events. Unlike the fragment's interface, adventures arrive as ids and pages as
     * pager indexes.
     */
    public interface AdventureEventListener
    {
        void gotoAdventure(long adventureId);
        void showPaths();
        void showPoi(Poi poi);
        void goToPage(int index);
        void showPhoto(Photo photo);
        void showGif(String path);
        void showPanorama(String panoramaUrl);
        void openFile(String path);
    }
}
