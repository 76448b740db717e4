/*
 * Stores native and English term pairs in the autocomplete table and serves prefix matches from it
 * as SearchAdapter instances. The static helpers open and close their own connection. filter
 * copies its query results into an in-memory MatrixCursor before closing the database, so the
 * returned adapter does not need an open connection.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.utils.LocaleUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Locale;

public class SearchData
{
	public enum SearchType
	{
		Native,
		English
	}

	private MatrixCursor cursor;
	private SearchType type;
	private String current = "";
	/**
	 * Both placeholders are filled in filter: the first with the upper-case column to match, the
	 * second with the normal-case column to sort by.
	 */
	private String sql = "select * from autocomplete where %s like ? order by %s";
	private Locale locale = LocaleUtils.getLocale();

	/**
	 * Null arguments count as empty, and a pair with both strings empty is not stored; a pair is
	 * skipped when a row already has the same upper-case forms of both strings, so entries
	 * differing only in letter case are not duplicated.
	 */
	static public void add(String nativeString, String englishString)
	{
		// No empty strings
		if (nativeString == null) nativeString = "";
		if (englishString == null) englishString = "";
		if (nativeString.length() == 0 && englishString.length() == 0) return;

		// Prepare strings
		Locale locale = LocaleUtils.getLocale();
		String nastiveUpper = nativeString.toUpperCase(locale);
		String englishUpper = englishString.toUpperCase(locale);

		// Check existance
		boolean exist;
		SqlDatabase db = Database.openSecondReadable();
		String sql = "select _id from autocomplete where nat_upper = ? and en_upper = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{nastiveUpper, englishUpper});
		exist = cursor.getCount() > 0;
		db.close();

		// Do not add existing
		if (exist) return;

		// Add
		db = Database.openSecondWriteble();
		ContentValues values = new ContentValues();
		values.put("nat_normal", nativeString);
		values.put("nat_upper", nastiveUpper);
		values.put("en_normal", englishString);
		values.put("en_upper", englishUpper);
		db.insert("autocomplete", null, values);
		db.close();
	}

	public SearchAdapter filter(Context context, String text, SearchType type)
	{
		if (text == null) text = "";
		text = text.toUpperCase(locale);
		if (cursor == null || this.type != type || current.equals(type) == false) {
			String[] columns = {"nat_normal", "en_normal", "nat_upper", "en_upper", "_id"};
			cursor = new MatrixCursor(columns);
			// Empty text gives an empty cursor without touching the database. Example: typing ab
			// for a Native search becomes AB% matched against nat_upper and sorted by nat_normal.
			if (text.length() > 0) {
				SqlDatabase db = Database.openSecondReadable();
				String sqlStatement = String.format(sql, type == SearchType.Native ? "nat_upper" : "en_upper", type == SearchType.Native ? "nat_normal" : "en_normal");
				// Prefix match on the typed text
				Cursor result = db.rawQuery(sqlStatement, new String[]{text + "%"});
				while (result.moveToNext()) {
					cursor.addRow(new Object[]{
						result.getString(result.getColumnIndex(columns[0])),
						result.getString(result.getColumnIndex(columns[1])),
						result.getString(result.getColumnIndex(columns[2])),
						result.getString(result.getColumnIndex(columns[3])),
						result.getString(result.getColumnIndex(columns[4]))
					});
				}
				result.close();
				db.close();
			}
		}
		return new SearchAdapter(context, cursor, type);
	}

	static public void clearHistory()
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		db.execSQL("delete from search");
		db.close();
	}

	public String getCurrent()
	{
		return current;
	}
}
