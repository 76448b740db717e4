/*
 * Wraps an Android SQLiteDatabase so that queries, statements, inserts and updates are retried
 * after an exception instead of throwing. The wrapper from empty holds no database, so each call
 * on it does nothing and returns a DummyCursor or 0.
 */
package sollerix.lib.db;

import sollerix.lib.db.lib.DummyCursor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlDatabase {

    /**
     * With the 250 ms pause after each failure, a call that keeps throwing gives up after about
     * 2.5 seconds.
     */
    private final int MAX_TIMES = 10;
    private final SQLiteDatabase db;

    public static SqlDatabase empty(){
        return new SqlDatabase(null);
    }

    public static SqlDatabase open(SQLiteDatabase db){
        return new SqlDatabase(db);
    }

    private SqlDatabase(SQLiteDatabase db){
        this.db = db;
    }


    // Each operation is retried up to MAX_TIMES times, pausing between failed attempts.
    public Cursor rawQuery(String sql, String[] selectionArgs) {

        if(db == null)
            return new DummyCursor();

        Cursor cursor;

        for (int i = 0; i < MAX_TIMES; i++) {
            try {
                cursor = db.rawQuery(sql, selectionArgs);
                return cursor;
            } catch (Exception e) {
                sleep();
            }
        }

        // All ten attempts threw; the exceptions are dropped and a DummyCursor is returned instead
        // of null.
        return new DummyCursor();
    }

    public void execSQL(String sql)   {

        if(db == null)
            return;

        for (int i = 0; i < MAX_TIMES; i++) {
            try {
                db.execSQL(sql);
                return;
            } catch (Exception e) {
                sleep();
            }
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values)  {

        if(db == null)
            return 0;

        for (int i = 0; i < MAX_TIMES; i++) {
            try {
                // SQLiteDatabase.insert reports SQL errors by returning -1 rather than throwing,
                // so such a -1 is passed back without a retry; 0 comes only from a missing
                // database or ten thrown attempts.
                return db.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                sleep();
            }
        }

        return 0;
    }

    public int update(String table, ContentValues values,  String whereClause, String[] whereArgs)  {

        if(db == null)
            return 0;

        for (int i = 0; i < MAX_TIMES; i++) {
            try {
                // 0 also stands for no database or ten failed attempts, so a caller cannot tell
                // these apart from an update that matched no rows.
                return db.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                sleep();
            }
        }

        return 0;
    }


    public void close() {
        if(db == null)
            return;

        try {
            db.close();
        } catch (Exception ignore) {}
    }


    private void sleep(){
        try {
            // An interrupt ends the pause early and is swallowed, so the retry loop keeps going.
            Thread.sleep(250);
        }catch(Exception ignored){}
    }
}
