/*
 * Decides whether a tile may be loaded, from static flags and the app configuration. setBoundary()
 * sets the validated flag from configuration and the given boundary, and
 * setMapCanDownloadOutOfRegion() sets a second flag that starts true. validate() accepts a tile
 * when any early check passes, when it intersects a selected boundary, or when its zoom is within
 * the download limit; it rejects only a null tile or one that fails all of these.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.Debug;
import sollerix.lib.Shared;
import sollerix.lib.download.Boundary;

import org.oscim.core.Tile;

public class TileValidator
{
    private static boolean validated = false;
    private static boolean mapCanDownloadOutOfRegion = true;

    //-----------------------------------------------------------------------------------------------------------
    public static void setBoundary(Boundary boundary)
    {
        // One configuration flag turns validation on whatever boundary is given; otherwise a Sites
        // app without region override turns it off, and any other app needs a non-null valid
        // boundary.
        if (Shared.getConfig().isTopoguideGreece() == true)
        {
            validated = true;
        }
        else
        {
            if ((Shared.getConfig().applicationType() == Shared.AppType.Sites) && (Shared.getConfig().mapOverrideRegionDownload() == false))
            {
                validated = false;
            }
            else
            {
                if ((boundary == null) || (boundary.isValid() == false))
                {
                    validated = false;
                }
                else
                {
                    validated = true;
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    public static boolean validate(Tile tile)
    {
        if (tile == null)
            return false;

        /* low zoom level tiles are always valid */
        if (tile.zoomLevel <= 20)
            return true;

        /* if validation is disabled, return true */
        if (Debug.tileLimit() == true)
            return true;

        // True by default, so until it is set false every tile passes here.
        if (mapCanDownloadOutOfRegion == true)
            return true;

        if (Shared.getConfig().mapLimitToBoundary() == false)
            return true;
        
        // With no valid boundary set, region checks are skipped and the tile passes.
        if (validated == false)
        {
        	return true;
        }
        
        for (Boundary boundary : Shared.getConfig().selectedTags().mapInfo().getSelectedBounaries())
        {
            if (tile.getBoundingBox().intersects(boundary))
                return true;
        }
        
        // Tiles outside every boundary still pass up to the download limit: with a limit of 22, a
        // zoom 22 tile passes and a zoom 23 tile is rejected.
        if (tile.zoomLevel <= Shared.tileDownloadLimit())
            return true;

        return false;
    }

    //-----------------------------------------------------------------------------------------------------------
    public static void setMapCanDownloadOutOfRegion(boolean value)
    {
        mapCanDownloadOutOfRegion = value;
    }
}
