/*
 * Defines a fallen tree repair item of type 51 with no measurement fields at all.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class FallenTree extends WorkItem {
    /**
     * No subtype list is built here; the point is passed straight on as the item's position.
     */
    public FallenTree(final TrackPoint pointGps) {
        super(51, pointGps);
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_repair_fallen_tree;
    }

    @Override
    public boolean hasLength() {
        return false;
    }

    @Override
    public boolean hasWidth() {
        return false;
    }

    @Override
    public boolean hasRail() {
        return false;
    }

    @Override
    public boolean hasSize() {
        return false;
    }

    @Override
    public boolean hasDepth() {
        return false;
    }

    @Override
    public boolean hasHeight() {
        return false;
    }

    @Override
    public boolean hasSlope() {
        return false;
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    @Override
    public boolean isVisibleInBrowser() {
        return true;
    }


    @Override
    public boolean supportsThirdTypes() {
        return false;
    }
}
