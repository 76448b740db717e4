/*
 * Records and suggests past search queries for one screen, identified by the type string. add
 * trims the query, makes it the current query and inserts it into the search table only when that
 * type has no row with the same value. filter reads the matching rows, newest id first, into an
 * in-memory cursor and wraps it in a one-line adapter. Each call opens and closes its own database
 * handle.
 */
package sollerix.lib.search;

import sollerix.lib.db.Database;
import sollerix.lib.db.SearchTable;
import sollerix.lib.db.SqlDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

/**
 * The search history of one screen, kept in the "search" table under its type; the newest
 * entries come first in the suggestions.
 */
public class SearchData {

    private final String type;
    /**
     * Last query given to add, already trimmed; it is empty before the first add.
     */
    private String current = "";

    public SearchData(String type) {
        this.type = type;
    }

    /**
     * Trims the query, stores a non-empty one once per type and makes it the current query.
     */
    public String add(String query) {
        current = query == null ? "" : query.trim();
        if (current.length() == 0) {
            // A blank query still replaces the current one but is never stored.
            return current;
        }
        SqlDatabase db = Database.openAdventuresWriteble();
        Cursor cursor = db.rawQuery("select _id from " + SearchTable.TABLE_NAME + " where " + SearchTable.TYPE + " = ? and "
                + SearchTable.VALUE + " = ?", new String[]{type, current});
        // Duplicates are checked per type, so the same text may be stored once for each screen.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        if (!exists) {
            ContentValues values = new ContentValues();
            values.put(SearchTable.TYPE, type);
            values.put(SearchTable.VALUE, current);
            db.insert(SearchTable.TABLE_NAME, null, values);
        }
        db.close();
        return current;
    }

    /**
     * Suggestions from the history that start with the text; column 1 of each row is the query.
     */
    public CursorAdapter filter(Context context, String text) {
        String[] columns = {"_id", SearchTable.VALUE};
        // Rows are copied into a MatrixCursor so the database can be closed before the adapter
        // reads them.
        MatrixCursor result = new MatrixCursor(columns);
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor cursor = db.rawQuery("select _id, " + SearchTable.VALUE + " from " + SearchTable.TABLE_NAME + " where "
                + SearchTable.TYPE + " = ? and " + SearchTable.VALUE + " like ? order by _id desc",
                new String[]{type, (text == null ? "" : text.trim()) + "%"});
        while (cursor.moveToNext()) {
            result.addRow(new Object[]{cursor.getLong(0), cursor.getString(1)});
        }
        cursor.close();
        db.close();
        return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, result,
                new String[]{SearchTable.VALUE}, new int[]{android.R.id.text1}, 0);
    }

    public CharSequence getCurrent() {
        return current;
    }
}
