/*
 * Ordered list of a table's upgrade steps, kept in the order they were added.
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;

public class TableVersions extends ArrayList<TableVersion> {
    private static final long serialVersionUID = -5653250157326028151L;

    public TableVersions() {
        super();
    }
}
