/*
 * Defines a fallen rock repair item of type 52 in which length is the only measurement.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class FallenRock extends WorkItem {
    /**
     * No subtype list is built here, unlike Bridge and Door; the point becomes the item's
     * position.
     */
    public FallenRock(final TrackPoint pointGps) {
        super(52, pointGps);
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_repair_fallen_rock;
    }

    @Override
    public boolean hasLength() {
        return true;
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
