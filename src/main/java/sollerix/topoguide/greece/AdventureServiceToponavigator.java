package sollerix.topoguide.greece;

import sollerix.lib.maps.data.adventures.tasks.AdventureService;

/**
 * Adventure download service that differs from its base only by reporting its own fixed service
 * name.
 */
public class AdventureServiceToponavigator extends AdventureService {
    public static final String SERVICE_NAME = "sollerix.toponavigator.maps.ADVENTURE_DOWNLOAD_SERVICE";

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }
}
