/*
 * Defines the paving work item, type 8, with no sub-type list. It is shown in the browser and
 * measured by depth, width and length.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class Paving extends WorkItem {
    
    public Paving(TrackPoint trackPoint) {
        super(8, trackPoint);
    }

    public int getTextId() {
        return R.string.sign_add_work_paving;
    }

    public boolean isVisibleInBrowser() {
        return true;
    }

    public boolean hasDepth() {
		return true;
	}
    
    public boolean hasWidth() {
		return true;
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
		return true;
	}

    public boolean hasRail() {
		return false;
	}

    public boolean hasSize() {
        return false;
    }
}
