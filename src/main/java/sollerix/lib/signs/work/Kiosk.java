/*
 * Defines a kiosk work item of type 10 with no measurement fields.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Kiosk extends WorkItem {
    /**
     * Whatever point is given here is passed to the base constructor as the item's position, as
     * the other types do with pointGps.
     */
    public Kiosk(final TrackPoint pointCrossHair) {
        super(10, pointCrossHair);
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_work_kiosk;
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
