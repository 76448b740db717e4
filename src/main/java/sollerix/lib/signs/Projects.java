/*
 * Loads Project rows from the works table, either all of them or those filtered by the closed,
 * visible or selected flags; empty() builds a list without touching the database. The private
 * constructor leaves these factories as the only way to create a list. Each Project is built from
 * the cursor while it sits on its row.
 */
package sollerix.lib.signs;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class Projects extends ArrayList<Project> {
  public static String ROOT_SQL = "select * from works";

  private Projects() {}

  public static Projects empty() {
    return new Projects();
  }

  public static Projects loadOpen() {
    return load(ROOT_SQL + " where closed = 0");
  }

  public static Projects loadAll() {
    return load(ROOT_SQL);
  }

  public static Projects loadVisible() {
    return load(ROOT_SQL + " where visible = 1");
  }

  public static Projects loadSelected() {
    return load(ROOT_SQL + " where selected = 1");
  }

  private static Projects load(String sql) {
    Projects projects = new Projects();
    SqlDatabase database = Database.openSecondReadable();
    Cursor cursor = database.rawQuery(sql, null);
    while (cursor.moveToNext()) projects.add(new Project(cursor));
    database.close();
    return projects;
  }
}
