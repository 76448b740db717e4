/*
 * Defines the work item of type 1, a mark. It offers four placement sub-types, keyed 0 to 3, and
 * exports as code 96. It is hidden from the browser, and every measurement, photo and container
 * flag is false.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class Mark extends WorkItem {
    
    public Mark(TrackPoint trackPoint) {
        super(1, trackPoint);
        Context context = AppBase.context();
        var items = WorkItemTypes.Items.create();
        // The first argument of add is the key for each label, so the order of these four calls
        // fixes the sub-type numbering.
        items.add(0, context.getString(R.string.label_mark_on_tree));
        items.add(1, context.getString(R.string.label_mark_on_pole));
        items.add(2, context.getString(R.string.label_mark_on_pole_power));
        items.add(3, context.getString(R.string.label_mark_on_rock));
        subTypes = new WorkItemTypes(context, items);

    }

    /**
     * 96 is also the last entry in Sign.getChildTypes, so a mark can appear as a child of a sign.
     */
    public int getExportType() {
		return 96;
	}

    public int getTextId() {
        return R.string.sign_add_sign;
    }

    public boolean isVisibleInBrowser() {
        return false;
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

    public boolean supportsPhoto() {
		return false;
	}

    public boolean hasRail() {
		return false;
	}

    public boolean hasSize() {
        return false;
    }
    
}
