/*
 * A MatrixCursor over an empty column array, so getCount() gives 0 and moveToFirst() gives false.
 */
package sollerix.lib.db.lib;

import android.database.MatrixCursor;

/**
 * An empty cursor with no columns and no rows, returned where no database answered.
 */
public class DummyCursor extends MatrixCursor {

    public DummyCursor() {
        super(new String[0]);
    }
}
