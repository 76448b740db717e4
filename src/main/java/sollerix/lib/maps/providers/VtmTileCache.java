/*
 * Puts VTM's tile cache database in a folder under the app's cache directory, and creates the
 * folder before the parent constructor runs.
 */
package sollerix.lib.maps.providers;

import android.content.Context;

import java.io.File;

import org.oscim.android.cache.TileCache;

/**
 * VTM's SQLite tile cache for the online vector map, kept in a sub folder of the app's cache
 * directory (VTM itself would resolve a bare folder name against the process root).
 */
public class VtmTileCache extends TileCache
{
	public VtmTileCache(Context context, String folder, String dbName)
	{
		// createFolder is static because it runs inside the super call, before the object is
		// constructed.
		super(context, createFolder(context, folder), dbName);
	}

	private static String createFolder(Context context, String folder)
	{
		File dir = new File(context.getCacheDir(), folder);
		// mkdirs leaves an existing folder as it is.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
