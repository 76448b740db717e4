/*
 * Defines the refuge work item, type 14, with no sub-type list. It is shown in the browser, and
 * every measurement, container and rail flag is false.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Reguge extends WorkItem {

    public Reguge(TrackPoint trackPoint) {
        super(14, trackPoint);
    }

    public int getTextId() {
        return R.string.sign_add_work_refuge;
    }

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
		return false;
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
