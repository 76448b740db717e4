/*
 * Defines the sign work item, type 2, with five sub-types keyed 0 to 4. Sub-types 3 and 4 each get
 * a third-level list, which getThirdTypes builds lazily. supportsThirdTypes accepts the same two
 * sub-types, and hasSize is true only for 3. The export code is 91 plus the sub-type, and
 * getChildTypes lists codes 91 to 96.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class Sign extends WorkItem {

    public Sign(TrackPoint trackPoint) {
        super(2, trackPoint);

        var context = AppBase.context();
        var items = WorkItemTypes.Items.create();
        items.add(0, context.getString(R.string.label_sign_network));
        items.add(1, context.getString(R.string.label_sign_areal));
        items.add(2, context.getString(R.string.label_sign_route));
        items.add(3, context.getString(R.string.label_sign_labeling));
        items.add(4, context.getString(R.string.label_sign_nature));

        subTypes = new WorkItemTypes(context, items);
    }

    @Override
    public WorkItemTypes getThirdTypes(Context context) {
        // The list is rebuilt only while it is null or empty. A non-empty list is kept as is, so
        // it reflects the sub-type in force when it was first built.
        if (thirdTypes == null || thirdTypes.getCount() == 0) {
            if (super.getSubType() == 3) {  // Značení
                thirdTypes = new WorkItemTypes(context, WorkItemTypes.Items.create());
                var items = WorkItemTypes.Items.create();
                items.add(0, context.getString(R.string.label_sign_labeling_exposed_portion));
                items.add(1, context.getString(R.string.label_sign_labeling_high_slope));
                items.add(2, context.getString(R.string.label_sign_labeling_loose_soil));
                items.add(3, context.getString(R.string.label_sign_labeling_stone_falls));
                items.add(4, context.getString(R.string.label_sign_labeling_via_ferrata));
                thirdTypes = new WorkItemTypes(context, items);
            } else if (super.getSubType() == 4) { // Příroda
                thirdTypes = new WorkItemTypes(context, WorkItemTypes.Items.create());
                var items = WorkItemTypes.Items.create();
                items.add(0, context.getString(R.string.label_sign_nature_vegetation));
                items.add(1, context.getString(R.string.label_sign_nature_flora));
                items.add(2, context.getString(R.string.label_sign_nature_fauna));
                items.add(3, context.getString(R.string.label_sign_nature_geology));
                items.add(4, context.getString(R.string.label_sign_nature_landscape));
                items.add(5, context.getString(R.string.label_sign_nature_architecture));
                items.add(6, context.getString(R.string.label_sign_nature_traditional_economy));
                thirdTypes = new WorkItemTypes(context, items);
            } else {
                // Any other sub-type leaves the field null before the base call reads it.
                thirdTypes = null;
            }
        }
        // The result comes from WorkItem's getThirdTypes after the field has been set here.
        return super.getThirdTypes(context);
    }

    public int getThirdType() {
        return super.getThirdType();
    }


    public int getTextId() {
        return R.string.sign_add_sign;
    }

    public boolean isVisibleInBrowser() {
        return true;
    }

    public boolean isParent() {
        return true;
    }

    /**
     * These codes are getExportType for sub-types 0 to 4 (91 to 95), plus 96, which is Mark's
     * export code.
     */
    public int[] getChildTypes() {
        return new int[]{ 91, 92, 93, 94, 95, 96 };
    }

    public int getSubTypeTextId() {
        return R.string.label_sign_post;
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
    
    /**
     * Matches the two sub-types for which getThirdTypes builds a list.
     */
    public boolean supportsThirdTypes() {
        var type = super.getSubType();
        return type == 3 || type == 4;
    }

    public boolean hasLength() {
		return false;
	}

    public boolean hasRail() {
		return false;
	}

    public boolean hasSize() {
        return super.getSubType() == 3;
    }
    /**
     * For example, sub-type 2 exports as 93.
     */
    public int getExportType() {
		return 91 + super.getSubType();
	}
}
