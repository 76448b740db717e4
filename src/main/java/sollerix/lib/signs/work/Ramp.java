/*
 * Defines the ramp work item, type 6, with no sub-type list. It is shown in the browser and
 * measured by width, slope and length.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Ramp extends WorkItem {

    public Ramp(TrackPoint trackPoint) {
        super(6, trackPoint);
    }

    public int getTextId() {
        return R.string.sign_add_work_ramp;
    }

    public boolean isVisibleInBrowser() {
        return true;
    }

    public boolean hasDepth() {
		return false;
	}

    public boolean hasWidth() {
		return true;
	}

    public boolean hasHeight() {
		return false;
	}

    public boolean hasSlope() {
		return true;
	}

    public boolean isContainer() {
		return false;
	}

    public boolean supportsThirdTypes() {
        return false;
    }

    public boolean hasLength() {
		return true;
	}

    public boolean hasRail() {
		return false;
	}

    public boolean hasSize() {
        return false;
    }

}
