/*
 * Shows one adventure in a three-page ViewPager and keeps the pages live. onCreate loads the
 * adventure from the id extra, starts the location listener and builds the adapter. GPS fixes and
 * compass changes are then pushed into the adapter so the POI page can show distances and
 * bearings. The favourite star writes straight to the adventures database and tells the map. The
 * map button either returns the adventure as a result or opens the map. A static instance lets the
 * image viewer page through the photos while this screen is open.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.data.adventures.fragments.AdventureBaseFragment;
import sollerix.lib.maps.data.adventures.fragments.AdventureMainFragment;
import sollerix.lib.maps.data.adventures.fragments.AdventuresPageAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.Orientation;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

/**
 * A trail's details on three pages: statistics with the elevation graph, the description with
 * photos, and its points of interest. Opened with the extra adventure_id.
 */
public class ActivityAdventureDetails extends BaseActivity implements AdventureBaseFragment.AdventureFragmentListener,
        ILocationConsumer, Orientation.onChangeListener {

    /**
     * Set only after a valid id loads and cleared only if it still points here. A newer details
     * screen opened from a linked adventure is therefore not wiped out when an older one is
     * destroyed.
     */
    private static ActivityAdventureDetails instance;

    private Adventure adventure;
    private AdventuresPageAdapter adapter;
    private ImageView imgFavorite;
    private GpsListener gpsProvider;
    private Orientation orientation;

    /**
     * The open details screen, which the image viewer asks for the previous and next photos; null
     * when none is open.
     */
    public static ActivityAdventureDetails getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTransition();
        // A missing extra reads as 0, which ends the screen before any view is set and before
        // instance is assigned.
        adventure = new Adventure(super.getIntent().getLongExtra("adventure_id", 0));
        if (adventure.getId() == 0) {
            super.finish();
            return;
        }
        instance = this;
        // GPS starts before the adapter exists, which is why the location and orientation
        // callbacks check adapter for null.
        startGps();
        super.setContentView(R.layout.activity_adventure_details);
        super.setHomeButtonEnabled();
        super.setTitle(adventure.getName());
        super.setSubtitle(R.string.menu_adventures);

        imgFavorite = (ImageView) super.findViewById(R.id.imgFavorites);
        imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        super.findViewById(R.id.imgMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap("");
            }
        });

        adapter = new AdventuresPageAdapter(super.getSupportFragmentManager(), this);
        adapter.setOnAdventureEventListener(new AdventuresPageAdapter.AdventureEventListener() {
            @Override
            public void showPoi(Poi poi) {
                ActivityAdventureDetails.this.showPoi(poi);
            }

            @Override
            public void showAdventure(long idAdventure) {
                // No flags are added, so the linked adventure stacks a new details screen, and
                // instance then points to it.
                Intent intent = new Intent(ActivityAdventureDetails.this, ActivityAdventureDetails.class);
                intent.putExtra("adventure_id", idAdventure);
                startActivity(intent);
            }
        });
        adapter.showRecord(adventure);
        ViewPager pager = (ViewPager) super.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // The description is the first page shown; statistics lie to its left, POIs to its right.
        pager.setCurrentItem(1);

        orientation = new Orientation(this, this, 5.0f);
        // setMenus uses imgFavorite, so it must come after that view is found.
        setMenus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // gpsProvider stays null when startGps declined, so resuming never starts a listener the
        // screen was not allowed.
        if (gpsProvider != null && !gpsProvider.isRunning())
            gpsProvider.startLocationProvider(this);
        if (orientation != null)
            orientation.start();
    }

    @Override
    protected void onPause() {
        // Stopping the sensors here keeps them from running while the screen is in the background;
        // onResume starts them again.
        if (gpsProvider != null)
            gpsProvider.stopLocationProvider();
        if (orientation != null)
            orientation.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            return super.closeForm();
        return super.onOptionsItemSelected(item);
    }

    private void toggleFavorite() {
        // The flag is flipped in memory first, so the database row, the map refresh and the star
        // icon all read the new value.
        adventure.setFavorite(!adventure.isFavorite());
        SqlDatabase db = Database.openAdventuresWriteble();
        ContentValues values = new ContentValues();
        values.put("favorite", adventure.isFavorite() ? 1 : 0);
        // The row is matched by the database id, while the map and the intents use getId.
        db.update("adventures", values, "_id = ?", new String[]{String.valueOf(adventure.getDbId())});
        db.close();
        // Tells the map screen the new favourite and done state.
        ActivityMap.refreshAdventures(adventure.getId(), adventure.isFavorite(), adventure.isDone());
        setMenus();
    }

    /**
     * Shows the trail, and the POI with the given key when not empty, on the map: as the result
     * when the map opened this screen, otherwise by opening the map.
     */
    private void showOnMap(String poiKey) {
        // getCallingActivity is non-null only when this screen was started for a result.
        boolean forResult = super.getCallingActivity() != null;
        Intent intent = forResult ? new Intent() : Shared.createMapIntent(this);
        intent.putExtra("ADVENTURES_SOURCE", adventure.getId());
        // The map button passes an empty key, meaning the trail without a POI.
        intent.putExtra("ADVENTURES_POI", poiKey);
        if (forResult) {
            super.closeForm(RESULT_OK, intent);
        } else {
            super.startActivity(intent);
            // Finishing keeps this screen from staying behind the newly opened map.
            super.finish();
        }
    }

    // region AdventureFragmentListener

    @Override
    public void setupData() {
        // Pages get the last known fix, or null when GPS was not started.
        adapter.setTrackPoint(gpsProvider == null ? null : gpsProvider.getLastKnownPoint());
    }

    @Override
    public void setMenus() {
        imgFavorite.setImageResource(adventure.getFavoriteIcon());
    }

    @Override
    public void showPhoto(int index) {
        // Indexes outside the photo list are ignored.
        if (index < 0 || index >= adventure.getPhotos().size())
            return;
        AdventurePhoto photo = adventure.getPhotos().get(index);
        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra(ActivityImageViewer.ARGS_IMAGE_FILENAME, Adventure.getAdventurePhoto(photo, false).getAbsolutePath());
        intent.putExtra(ActivityImageViewer.ARGS_IMAGE_TITLE, photo.getTitle());
        intent.putExtra(ActivityImageViewer.ARGS_IMAGE_DESRCIPTION, photo.getDescription());
        super.startActivity(intent);
    }

    @Override
    public Resources getContentResources() {
        return super.getResources();
    }

    /**
     * A POI with a page of its own opens it; any other is shown on the map.
     */
    @Override
    public void showPoi(Poi poi) {
        if (poi == null)
            return;
        PoiLink link = new PoiLink(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
        // A POI whose link is not valid has no page of its own, so it is shown on the map.
        if (!link.isValid()) {
            showPoiOnMap(poi);
            return;
        }
        Intent intent = Shared.createLinkPoiIntent(this);
        intent.putExtra(ActivityLinkPoi.ARGS_POI_ID, link.getPoiId());
        intent.putExtra(ActivityLinkPoi.ARGS_LATITUDE, link.getLatitude());
        intent.putExtra(ActivityLinkPoi.ARGS_LONGITUDE, link.getLongitude());
        super.startActivity(intent);
    }

    @Override
    public void showPoiOnMap(Poi poi) {
        if (poi != null)
            showOnMap(poi.getKey());
    }

    // endregion

    // region Photos, for the image viewer

    public AdventureMainFragment.PhotoInfo movePhotoPrevious() {
        return adapter.movePhotoPrevious();
    }

    public AdventureMainFragment.PhotoInfo movePhotoNext() {
        return adapter.movePhotoNext();
    }

    public boolean canPhotoMovePrevious() {
        return adapter.canPhotoMovePrevious();
    }

    public boolean canPhotoMoveNext() {
        return adapter.canPhotoMoveNext();
    }

    // endregion

    // region Location, for the distances and bearings of the POIs

    @Override
    protected boolean requireGpsSimple() {
        // Returning true marks location as required when startGps checks useGpsSimple.
        return true;
    }

    @Override
    protected void startGps() {
        // When location cannot be used, gpsProvider stays null and the pages work without a fix.
        if (!super.useGpsSimple())
            return;
        gpsProvider = new GpsListener(this);
        gpsProvider.startLocationProvider(this, 0, 0);
    }

    @Override
    public void onLocationChanged(ILocationProvider provider, TrackPoint trackPoint) {
        // Fixes may arrive during onCreate, before the adapter is built.
        if (adapter != null)
            adapter.setTrackPoint(trackPoint);
    }

    @Override
    public void onOrientationChange(final float degrees) {
        // The heading is posted to the UI thread, so the pages update there whichever thread
        // reports it.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.setOrientation(degrees);
            }
        });
    }

    /**
     * Provider and satellite changes are ignored; only positions matter here.
     */
    @Override
    public void onProviderDisabled(ILocationProvider provider, String providerName) {
    }

    @Override
    public void onProviderEnabled(ILocationProvider provider, String providerName) {
    }

    @Override
    public void onSatellitesStatusChanged(Satellites satellites) {
    }

    @Override
    public void onStatusChanged(ILocationProvider provider, String providerName, int status, Bundle extras) {
    }

    // endregion
}
