/*
 * Defines the protective work item, type 11. It has four sub-types and is measured by height and
 * length. It is shown in the browser, and its other flags are false.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class Protection extends WorkItem {
     
    public Protection(TrackPoint trackPoint) {
        super(11, trackPoint);

        Context context = AppBase.context();
        var items = WorkItemTypes.Items.create();
        items.add(0, context.getString(R.string.sign_type_wood));
        items.add(1, context.getString(R.string.sign_type_stone));
        items.add(2, context.getString(R.string.sign_type_metal_o));
        // The keys jump from 2 to 5, so the sub-type keys are 0, 1, 2 and 5, not a gapless range.
        items.add(5, context.getString(R.string.sign_type_wipe_rope));
        subTypes = new WorkItemTypes(context, items);

    }

    public int getTextId() {
        return R.string.sign_add_work_protective;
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
		return true;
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
