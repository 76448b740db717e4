/*
 * Contract for importing data from a file identified by an Android Uri.
 */
package sollerix.lib.db.lib;

import android.net.Uri;

public interface IDbImport {
    void importData(Uri file);
}
