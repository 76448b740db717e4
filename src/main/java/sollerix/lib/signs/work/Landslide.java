/*
 * Defines the landslide repair work item, built from a track point and passed to the WorkItem base
 * with code 53. Its flags leave length as the only measurement it asks for; it shows in the
 * browser, holds no other items and takes no third types.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Landslide extends WorkItem {

    public Landslide(TrackPoint point) {
        super ( 53, point );
    }

    @Override
    public boolean supportsThirdTypes() {
        return false;
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_repair_landslide;
    }

    @Override
    public boolean isVisibleInBrowser() {
        return true;
    }

    @Override
    public boolean hasRail() {
        return false;
    }

    @Override
    public boolean hasSlope() {
        return false;
    }

    @Override
    public boolean hasHeight() {
        return false;
    }

    @Override
    public boolean hasWidth() {
        return false;
    }

    @Override
    public boolean hasDepth() {
        return false;
    }

    @Override
    public boolean hasSize() {
        return false;
    }

    /**
     * Length is the only has-method here that returns true.
     */
    @Override
    public boolean hasLength() {
        return true;
    }

    @Override
    public boolean isContainer() {
        return false;
    }
}
