/*
 * Defines a fountain work item of type 12 that records length, width, size and depth but no rail,
 * height or slope.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Fountain extends WorkItem {
    /**
     * No subtype list is built here, and the point becomes the item's position.
     */
    public Fountain(final TrackPoint pointGps) {
        super(12, pointGps);
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_work_fountain;
    }

    @Override
    public boolean hasLength() {
        return true;
    }

    @Override
    public boolean hasWidth() {
        return true;
    }

    @Override
    public boolean hasRail() {
        return false;
    }

    @Override
    public boolean hasSize() {
        return true;
    }

    @Override
    public boolean hasDepth() {
        return true;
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
