/*
 * Shows one help page inside a pager. For the key "paths" it shows a list of adventures grouped by
 * region; for any other key it renders HTML in a web view. The HTML comes from setParams or, when
 * that is empty, from HelpContent by key, and is loaded on a background task. Clicked links are
 * URL-decoded and dispatched by scheme to the AdventureEventListener or to other activities.
 * setParams must run before onCreateView, which reads key. The pager adapter drives cross-page
 * search through searchText and findNext.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.DialogAdventure;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adapters.AdventureRegionAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.AdventureListItems;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AppInfoFragment extends Fragment implements AdventureRegionAdapter.AdventureAction {

    /**
     * Set by setParams and replaced by the attached context in onAttach. Used to build the list
     * adapter and, in onShowInfo, cast to FragmentActivity.
     */
    private Context context;
    private String header;
    private String key;
    private TnWebView webView;
    private FrameLayout wait;
    private ListView list;
    private AdventureRegionAdapter adapter;
    /**
     * HTML handed in by setParams; when null or empty, loadHtml fetches the page by key instead.
     */
    private String html;
    /**
     * Only present in the web layout, so it stays null on the "paths" page; setWaitStatus checks
     * for that.
     */
    private View frameDark;

    /**
     * Must be called before the view is created, because onCreateView dereferences key and a null
     * key would throw there.
     */
    public void setParams(Context context, String header, String key, String html) {
        this.context = context;
        this.header = header;
        this.key = key;
        this.html = html;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; the
     * values come from setParams.
     */
    public AppInfoFragment()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // retain this fragment when activity is re-initialized
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;

        // The key picks the layout: "paths" gets the adventure list, every other key gets the help
        // web view.
        if(key.equals("paths")) {
            contentView = inflater.inflate(R.layout.fragment_data, container, false);
            wait = (FrameLayout)contentView.findViewById(R.id.frameWait);

            list = (ListView)contentView.findViewById(R.id.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showAdventure(position);
                }
            });

            // The task's constructor calls setWaitStatus(true) at once, so wait and list must
            // already be looked up before this line.
            new AdventureLoaderTask(this).execute();
        } else {
            contentView = inflater.inflate(R.layout.activity_help, container, false);
            wait = (FrameLayout)contentView.findViewById(R.id.frameWait);
            frameDark = contentView.findViewById(R.id.frameDark);

            try {
                webView = contentView.findViewById(R.id.webViewHelp);
            } catch (Exception e) {

            }

            // Without a web view, no link handling, font scaling or HTML loading is set up.
            if(webView != null) {
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        String data = url;
                        try {
                            data = URLDecoder.decode(url, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }

                        if (data.startsWith("goto://paths/")) {
                            // go to paths
                            raiseShowPaths();
                            return true;
                        } else if (data.startsWith("poi://")) {
                            raiseShowPoi(data.substring(6));
                            return true;
                        } else if (data.startsWith("poitext://")) {
                            raiseShowPoiLink(data.substring(10));
                            return true;
                        } else if (data.startsWith("photo://")) {
                            raiseShowPhoto(data.substring(8));
                            return true;
                        } else if (data.startsWith("gif://")) {
                            raiseShowGif(data);
                            return true;
                        } else if (data.startsWith("panorama://")) {
                            raiseShowPanorama(data.substring(11));
                            return true;
                        } else if (data.startsWith("page://")) {
                            raiseGoToPage(data.substring(7));
                            return true;
                        } else if (data.startsWith("adv://")) {
                            raiseAdventure(data.substring(6));
                            return true;
                        } else if (data.startsWith("file://")) {
                            raiseOpenFile(data.substring(7));
                            return true;
                        } else {
                            // Any other link goes to an ACTION_VIEW intent. A missing handler is
                            // ignored, and the page still consumes the click.
                            Intent intent;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            return true;
                        }
                    }

                    // Reveals the page and hides the wait overlay once rendering ends, in addition
                    // to showHtml hiding it when the load starts.
                    public void onPageFinished(WebView view, String url) {
                        if (webView != null)
                            webView.setVisibility(View.VISIBLE);

                        wait.setVisibility(View.GONE);
                    }
                });

                // A setting of 0 keeps the default size, 1 scales by 1.25 and any other positive
                // value by 1.5. The compound assignment truncates to int, e.g. 13 * 1.25 = 16.25
                // becomes 16.
                int webFontSize = Preferences.instance().getWebFontSize();
                if(webFontSize > 0) {
                    WebSettings webSettings = webView.getSettings();

                    int fontSize = webSettings.getDefaultFontSize();

                    if(webFontSize == 1)
                        fontSize *= 1.25;
                    else
                        fontSize *= 1.5;

                    webSettings.setDefaultFontSize(fontSize);
                }

                // Passes this fragment as the task parameter; the task reads it back in
                // doInBackground.
                new HtmlLoaderTask().execute(this);
            }
        }

        return contentView;
    }

    /**
     * Fetches the page HTML off the fragment and hands it to showHtml. The fragment field is only
     * set in doInBackground, so onPostExecute relies on that step having run first.
     */
    private class HtmlLoaderTask extends AsyncTask<AppInfoFragment, Void, String> {
        private AppInfoFragment fragment;

        @Override
        protected String doInBackground(AppInfoFragment... params) {
            fragment = params[0];

            return fragment.loadHtml();
        }

        @Override
        protected void onPostExecute(String html) {
            fragment.showHtml(html);
        }
    }

    /**
     * Prefers the HTML given to setParams and falls back to the key-based help content when that
     * is null or empty.
     */
    private String loadHtml()
    {
        String html;

        if(this.html == null || this.html.length() == 0)
            html = HelpContent.getHelp(context, key);
        else
            html = this.html;

        return html;
    }

    /**
     * Loads the string with no base URL and the "utf-8" encoding. The wait overlay is cleared
     * right away instead of waiting for onPageFinished.
     */
    private void showHtml(String html)
    {
        if(webView != null)
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);

        setWaitStatus(false);
    }

    public String getHeader()
    {
        return header;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Positions are those of the list adapter set in loadAdventures. Each item is cast to
     * AdventureListItem and its adventure is forwarded through the listener.
     */
    private void showAdventure(int position)
    {
        AdventureListItem item = (AdventureListItem) adapter.getItem(position);
        raiseGoToAdventure(item.getAdventure());
    }

    /**
     * While loading, hides the list, shows the wait frame and the dark frame; the reverse when
     * done. list and frameDark are each null in one of the two layouts, so both are null-checked,
     * but wait is assumed present.
     */
    private void setWaitStatus(boolean show)
    {
        if(show) {
            if(list != null)
                list.setVisibility(View.INVISIBLE);

            wait.setVisibility(View.VISIBLE);

            if(frameDark != null)
                frameDark.setVisibility(View.VISIBLE);
        } else {
            wait.setVisibility(View.GONE);

            if(list != null)
                list.setVisibility(View.VISIBLE);

            if(frameDark != null)
                frameDark.setVisibility(View.GONE);
        }
    }

    /**
     * A null result leaves the list without an adapter.
     */
    private void loadAdventures(AdventureListItems adventures)
    {
        if(adventures == null)
            return;

        adapter = new AdventureRegionAdapter(context, adventures);

        list.setAdapter(adapter);
    }

    /**
     * Builds the adventure list for the "paths" page. The constructor shows the wait state, and
     * onPostExecute installs the adapter and then clears it.
     */
    private class AdventureLoaderTask extends AsyncTask<Void, Void, AdventureListItems> {

        private final AppInfoFragment fragment;

        public AdventureLoaderTask(AppInfoFragment fragment) {
            this.fragment = fragment;
            fragment.setWaitStatus(true);
        }

        @Override
        protected void onPostExecute(AdventureListItems adventures)
        {
            fragment.loadAdventures(adventures);
            fragment.setWaitStatus(false);
        }

        @Override
        protected AdventureListItems doInBackground(Void... voids) {
            // Items are sorted by region and given the selected tags' applicationUniqueId.
            return new AdventureListItems(new Adventures(true), Adventure.SortType.Region, Shared.getConfig().selectedTags().applicationUniqueId());
        }
    }

    /**
     * Empty text clears the highlights. Otherwise match counts arrive asynchronously on
     * findListener. On the list page there is no web view, so nothing is reported.
     */
    public void searchText(String text, WebView.FindListener findListener) {
        if(webView == null)
            return;

        if(text.isEmpty()) {
            webView.clearMatches();
        } else {
            webView.setFindListener(findListener);
            webView.findAllAsync(text);
        }
    }

    /**
     * true steps to the next match and false to the previous one, in the web view's own order.
     */
    public void findNext(boolean next) {
        if(webView == null)
            return;

        webView.findNext(next);
    }

    @Override
    public void addToFavorites(Adventure adventure) {

    }

    @Override
    public void onNavigate(Adventure adventure, int position)
    {

    }

    /**
     * Requires the host context to be a FragmentActivity; the dialog is shown through its
     * getFragmentManager.
     */
    @Override
    public void onShowInfo(Adventure adventure)
    {
        DialogAdventure dialog = new DialogAdventure();
        dialog.setParams(adventure, true, true);
        dialog.show(((FragmentActivity)context).getFragmentManager(), "Adventure");
    }

    @Override
    public void removeFromFavorites(Adventure adventure)
    {
    }

    /**
     * Opens the details screen with the adventure id under the "adventure_id" extra.
     */
    @Override
    public void onShowDetails(Adventure adventure, int position)
    {
        Intent intent = new Intent(context, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", adventure.getId());
        super.startActivity(intent);
    }

    /**
     * Each raise method does nothing while no listener is set.
     */
    private void raiseGoToPage(String key)
    {
        if(listener == null)
            return;

        listener.goToPage(key);
    }

    /**
     * Finds the adventure whose web_path ends with webPath (a LIKE pattern "%" + webPath, so % or
     * _ inside it also act as wildcards). It takes tn_id from the first row and gives up when no
     * row matches or the id is 0. The listener is checked before the database is opened.
     */
    private void raiseAdventure(String webPath)
    {
        if(listener == null)
            return;

        SqlDatabase db = Database.openAdventuresReadable();

        String sql = "select * from adventures where web_path like ?";
        Cursor cursor = db.rawQuery(sql, new String[] { "%" + webPath });

        long tnId = 0;

        if(cursor.moveToFirst()) {
            tnId = cursor.getLong(cursor.getColumnIndex("tn_id"));
        }

        cursor.close();

        db.close();

        if(tnId == 0)
            return;

        listener.gotoAdventure(new Adventure(tnId));
    }

    private void raiseShowPoi(String poiId)
    {
        if(listener == null)
            return;

        listener.showPoi(new Poi(poiId));
    }

    private void raiseShowPaths()
    {
        if(listener == null)
            return;

        listener.showPaths();
    }

    private void raiseGoToAdventure(Adventure adventure) {
        if(listener == null)
            return;

        listener.gotoAdventure(adventure);
    }

    private void raiseShowPhoto(String photoId)
    {
        if(listener == null)
            return;

        listener.showPhoto(new Photo(photoId));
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

    /**
     * Strips one trailing slash, e.g. "abc/" becomes "abc". Nothing happens if the link is invalid
     * or the fragment is detached. This path uses an intent, not the listener.
     */
    private void raiseShowPoiLink(String link)
    {
        if(link.endsWith("/"))
            link = link.substring(0, link.length() - 1);

        PoiLink poiLink = PoiLink.getPoiLink(link);
        if(poiLink == null || !poiLink.isValid())
            return;

        Activity activity = getActivity();
        if(activity == null)
            return;

        Intent intent = Shared.createLinkPoiIntent(activity);
        intent.putExtra("poi_id", poiLink.getPoiId());
        intent.putExtra("args_lat", poiLink.getLatitude());
        intent.putExtra("args_lng", poiLink.getLongitude());
        activity.startActivity(intent);
    }

    /**
     * Set by the pager adapter for each fragment. While it is null, all link and list events
     * except poitext, generic URLs, info and details are dropped.
     */
    private AdventureEventListener listener;

    public void setOnAdventureEventListener(AdventureEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Events this fragment raises for links and list taps. AppInfoPageAdapter implements it per
     * fragment and forwards to its own listener.
     */
    public interface AdventureEventListener
    {
        void gotoAdventure(Adventure adventure);
        void showPaths();
        void showPoi(Poi poi);
        void goToPage(String key);
        void showPhoto(Photo photo);
        void showGif(String path);
        void showPanorama(String panoramaUrl);
        void openFile(String path);

    }
}
