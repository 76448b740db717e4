/*
 * Default implementation of the app-variant hooks: almost every method is a no-op or returns
 * false, null or a fixed value, so a variant changes behaviour by overriding only the hooks it
 * needs. The one piece of shared state is the ActivityMap passed in through setActivityMap, which
 * getString prefers over the application context once it is set. getTags loads the full Regions
 * list on each call. The id overload of isAdventureValid delegates to the Adventure overload, so
 * overriding the latter changes both.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.exchange.ImportObject;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.ITrackRenderer;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.Track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.oscim.android.MapView;

/**
 * Base class for the implementations of the app variants.
 */
public class AppImplementation {

    public void validateApplication(Activity activity) {
    }

    public void validateAppState(Apps apps) {
    }


    public boolean menuClick(BaseActivityWithResults activity, int id) {
        return false;
    }


    public boolean addPoint() {
        return false;
    }


    public boolean supportsActivityType() {
        return false;
    }

    public boolean supportsImport() {
        return false;
    }

    /**
     * Returns a new ImportObject built with false and true rather than null, so callers always
     * receive an object even though supportsImport reports false.
     */
    public ImportObject importData(Activity activity, Uri uri) {
        return new ImportObject(false, true);
    }

    public boolean exportData(Activity activity, String fileName, boolean autosave) {
        return false;
    }


    /**
     * The base variant supplies no renderer and returns null.
     */
    public ITrackRenderer createTrackRenderer(Track track) {
        return null;
    }

    public void addMapLayers(MapView mapView) {

    }

    public void refreshLayers() {

    }

    /**
     * Null until setActivityMap is called; subclasses can read it directly because it is
     * protected.
     */
    protected ActivityMap activityMap;

    public void setActivityMap(ActivityMap activityMap) {
        this.activityMap = activityMap;
    }

    /**
     * Resolves the resource through the map activity when one is attached, otherwise through the
     * application context, so it works before any map exists or after the field is reset to null.
     */
    public String getString(int resId) {
        if (activityMap == null) {
            return AppBase.context().getString(resId);
        }
        return activityMap.getString(resId);
    }

    public String getSubtitle(String suffix) {
        return suffix;
    }


    public Intent getPurchaseIntent(FragmentActivity activity, boolean start) {
        return null;
    }

    public String validatePurchase(Intent data, boolean startupCheck) {
        return null;
    }

    public void buyApp(Activity activity, App app) {

    }

    public Class getAppInfoClass() {
        return ActivityAppInfo.class;
    }

    public SQLiteHelper createDatabase() {
        return null;
    }

    public void deleteProject(SqlDatabase db, long projectId) {

    }

    public void setProjectVisiblility(SqlDatabase db, Project project, boolean visibility) {

    }

    public void setProjectSelection(SqlDatabase projects, Project uxProjectSign, boolean newValue) {

    }

    public Intent getProjectsActivity() {
        return null;
    }

    public void showProject(ActivityProjects activity, Project project) {

    }

    public INavigationMenu createStartNavigationMenu(FragmentActivity activityMain, ListView listViewMenu) {
        return null;
    }

    /**
     * Builds and loads a fresh Regions instance on every call; context and selectedOnly are
     * ignored here.
     */
    public AdventureTags getTags(Context context, boolean selectedOnly) {
        // the base implementation always returns all tags
        Regions regions = new Regions();
        regions.load();
        return regions.getAllAdventures();
    }

    /**
     * Wraps the given list in a one-element array without filtering; context and selectedOnly are
     * unused.
     */
    public AdventureTags[] getTags(Context context, AdventureTags fullList, boolean selectedOnly) {
        return new AdventureTags[]{fullList};
    }

    public void reloadTags(Context context) {

    }

    /**
     * A newly constructed Adventure is never null, so with the base Adventure overload this
     * returns true for every id.
     */
    public boolean isAdventureValid(Activity activity, long adventure) {
        return isAdventureValid(activity, new Adventure(adventure));
    }

    public boolean isAdventureValid(Activity activity, Adventure adventure) {
        return adventure != null;
    }


    public Store validateStore() {
        return new Store(true, true, true);
    }


    public Intent getAdventureSelectionClass(FragmentActivity activity) {
        return null;
    }

    public void setSettingsHeader(ActivityPreference activity, List<PreferenceActivity.Header> target) {

    }

    public boolean needsFavouriteTracks() {
        return false;
    }

    public String getStartupString(Context context) {
        return null;
    }

    public void checkForDatabaseUpdate(Activity activity, boolean selected) {

    }
}
