/*
 * A list of points that is either loaded from lqt_points or built as one group of predefined types
 * with a localized header. The database loaders default to the selected project and read every row
 * when the project id is 0 or less.
 */
package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.signs.Project;

import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;

public class LqtPoints extends ArrayList<LqtPoint> {
    private String name;
    private int type;

    public static LqtPoints loadFromDb() {
        return loadFromDb(Project.getSelectedId());
    }

    public static LqtPoints loadFromDb(long project) {
        LqtPoints points;
        SqlDatabase db = Database.openSecondReadable();
        points = loadFromDb(db, project);
        db.close();
        return points;
    }

    /**
     * The caller owns db and closes it.
     */
    public static LqtPoints loadFromDb(SqlDatabase db, long project) {
        LqtPoints points = new LqtPoints();
        String sql = "select * from lqt_points";
        if (project > 0) sql += " where project_id = "+project;
        Cursor crs = db.rawQuery(sql, null);
        while (crs.moveToNext()) {
            points.add(new LqtPoint(crs));
        }
        crs.close();
        return points;
    }

    private LqtPoints() {}

    public static LqtPoints empty() {
        return new LqtPoints();
    }

    /**
     * Header text comes from lqt_header_<type>; the points get codes type*10+1 through
     * type*10+count, e.g. type 2 with count 6 gives 21 to 26.
     */
    public LqtPoints(Resources res, int type, int count) {
        String id;
        this.type = type;
        id = "lqt_header_"+type;
        name = res.getString(res.getIdentifier(id, "string", Shared.getConfig().applicationId()));

        for (int i = 1; i <= count; i ++) {
            super.add(new LqtPoint(res, type*10+i));
        }
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
