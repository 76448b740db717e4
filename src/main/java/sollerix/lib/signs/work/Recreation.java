/*
 * Defines the recreation work item, type 3. Among these item classes it is the only one that
 * reports itself as a container. It is shown in the browser and has no measurement fields.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Recreation extends WorkItem {

    public Recreation(TrackPoint trackPoint) {
        super(3, trackPoint);
    }

    public int getTextId() {
        return R.string.sign_add_work_recreation;
    }

    @Override
    public boolean isVisibleInBrowser() {
        return true;
    }

    public boolean hasDepth() {
        return false;
    }

    public boolean hasWidth() {
        return false;
    }

    public boolean hasHeight() {
        return false;
    }

    public boolean hasSlope() {
        return false;
    }

    public boolean isContainer() {
        return true;
    }

    public boolean supportsThirdTypes() {
        return false;
    }

    public boolean hasLength() {
        return false;
    }

    public boolean hasRail() {
        return false;
    }

    public boolean hasSize() {
        return false;
    }
    
}
