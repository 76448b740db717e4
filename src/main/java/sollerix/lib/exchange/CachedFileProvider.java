/*
 * Serves read-only file descriptors, through a content URI, for files under the app's internal
 * files directory. openFile maps the URI path after the provider's authority onto getFilesDir()
 * and refuses anything missing or outside that directory. The other ContentProvider operations
 * return null or 0.
 */
package sollerix.lib.exchange;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider {
	private final static String LOG_TAG = "CachedFileProvider";
	/**
	 * Built lazily from the configured application id plus ".internalProvider" and cached for
	 * later calls.
	 */
	private static String authority;

	public static String getAuthority() {
		if (authority == null) {
			authority = Shared.getConfig().applicationId() + ".internalProvider";
		}
		return authority;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		// not implemented
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.v(LOG_TAG, "Called with uri: '" + uri.toString() + "', with mode: '" + mode + "'");

		String path = Uri.decode(uri.toString().replace("/*/", "/"));
		String cannonicalAuthority = getAuthority();
		int slashPos = path.indexOf(cannonicalAuthority);
		if (slashPos > 0)
			path = path.substring(slashPos + cannonicalAuthority.length());

		File filesDir = new File(AppBase.context().getFilesDir() + path);
		if (!filesDir.exists() || !isInFilesDir(filesDir)) {
			throw new FileNotFoundException("Unsupported uri: " + uri.toString());
		}
		// The mode argument is ignored; the file is always opened read-only.
		return ParcelFileDescriptor.open(filesDir, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	// rejects paths that escape the app's files directory, e.g. through ".."
	private static boolean isInFilesDir(File file) {
		try {
			String base = AppBase.context().getFilesDir().getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
		// not implemented
		return 0;
	}

	@Override
	public int delete(Uri uri, String s, String[] as) {
		// not implemented
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// not implemented
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		// not implemented
		return null;
	}
}
