/*
 * Defines the seat work item, type 9, with three sub-types keyed 0 to 2. It uses the same wood,
 * stone and metal labels as the first three Protection keys. It is measured by width, height and
 * length and also takes a size.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class Seat extends WorkItem {
    public Seat(TrackPoint trackPoint) {
        super(9, trackPoint);

        Context context = AppBase.context();
        var items = WorkItemTypes.Items.create();
        items.add(0, context.getString(R.string.sign_type_wood));
        items.add(1, context.getString(R.string.sign_type_stone));
        items.add(2, context.getString(R.string.sign_type_metal_o));
        subTypes = new WorkItemTypes(context, items);
    }

    public int getTextId() {
        return R.string.sign_add_work_seats;
    }

    /**
     * Because hasSize is true, this label is used for the size field, which therefore holds a
     * count rather than a dimension.
     */
    public int getSizeTextId() {
        return R.string.label_number;
    }

    @Override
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
        return true;
    }
}
