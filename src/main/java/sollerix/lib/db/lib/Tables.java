/*
 * Table list that SQLiteHelper walks for schema creation, upgrade and lookup.
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;

public class Tables extends ArrayList<Table> {
    private static final long serialVersionUID = 2039376221423793664L;

    public Tables() {
        super();
    }
}
