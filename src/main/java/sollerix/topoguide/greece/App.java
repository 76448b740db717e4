package sollerix.topoguide.greece;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public class App extends AppBase {

    @Override
    public Class<?> getConfigClass() {
        // Gives the shared base this variant's BuildConfig.
        return sollerix.topoguide.greece.BuildConfig.class;
    }

    /**
     * Returns the service to download adventures
     * @return service class
     */
    @Override
    public Class<?> getAppAdventureService() {
        return AdventureServiceToponavigator.class;
    }

    /**
     * Returns the service to download map tiles
     * @return service class
     */
    @Override
    public Class<?> getAppTileDownloadService() {
        return TileDownloadServiceToponavigator.class;
    }

    /**
     * Returns the regions (maps) managed by the app
     * @return map regions
     */
    @Override
    public MapRegion[] getMapRegions() {
        // This variant manages only the Greece map region.
        return new MapRegion[]{MapRegion.Greece };
    }

    @Override
    public Class<?> getStartUpActivity() {
        return ActivityMain.class;
    }

    @Override
    protected sollerix.lib.appvariant.AppImplementation createAppImplementation() {
        // Fully qualified because the library type has the same simple name; the purchase
        // activities cast to this class.
        return new sollerix.topoguide.greece.AppImplementation();
    }

    @Override
    public int getStartActivityResource() {
        return R.layout.activity_start_topoguide;
    }
}
