/*
 * Filters the elements a vector tile loader hands to its process hooks, dropping polygons before
 * any hook sees them. Other elements go to the registered hooks in list order. The first hook that
 * claims an element ends the walk.
 */
package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.tiling.TileSource;
import org.oscim.utils.pool.Inlist;
import org.oscim.utils.pool.LList;

public class TnLineVectorTileLayer
    extends VectorTileLayer
{
    /**
     * Hooks are consulted from the head; an empty list makes callProcessHooks return false for
     * every non-polygon element.
     */
    private Inlist.List<LList<TileLoaderProcessHook>> mLoaderProcessHooks = new Inlist.List<>();

    public TnLineVectorTileLayer(Map map, TileSource tileSource)
    {
        super(map, tileSource);
    }

    /**
     * Polygons are skipped; other elements are passed to the hooks
     */
    @Override
    public boolean callProcessHooks(MapTile tile, RenderBuckets layers, MapElement element)
    {
        // Returning true for polygons reports them as processed, so none of them ever reaches a
        // hook.
        if (element.type == GeometryBuffer.GeometryType.POLY)
            return true;

        // The first hook that returns true stops the loop, and later hooks never see that element.
        for (LList<TileLoaderProcessHook> it = mLoaderProcessHooks.head(); it != null; it = it.next)
        {
            if (it.data.process(tile, layers, element))
                return true;
        }

        return false;
    }
}
