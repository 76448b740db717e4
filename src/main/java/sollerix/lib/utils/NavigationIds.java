/*
 * Holds a long array and an index. moveNext and movePrevious step the index before reading and do
 * no bounds checks, so canMoveNext and canMovePrevious must be asked first.
 */
package sollerix.lib.utils;

/**
 * A list of ids with a current position, for previous/next navigation. Before any move the
 * position is in front of the first id.
 */
public class NavigationIds {

    private long[] ids = new long[0];
    private int position = -1;

    public void setIds(long[] ids) {
        this.ids = ids == null ? new long[0] : ids;
        this.position = -1;
    }

    public void moveTo(int position) {
        this.position = position;
    }

    public boolean canMoveNext() {
        return position + 1 < ids.length;
    }

    public boolean canMovePrevious() {
        // Going back needs a position of at least 1. For example, after moveTo(2) on 3 ids,
        // previous is allowed but next is not, because 3 < 3 is false.
        return position > 0 && position - 1 < ids.length;
    }

    public long moveNext() {
        return ids[++position];
    }

    public long movePrevious() {
        return ids[--position];
    }
}
