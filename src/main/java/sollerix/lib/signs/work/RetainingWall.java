/*
 * Defines the retaining-wall work item, type 5, with two wall sub-types keyed 0 and 1. It is shown
 * in the browser and measured by width, height and length.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class RetainingWall extends WorkItem {
    public RetainingWall(TrackPoint trackPoint) {
        super(5, trackPoint);

        Context context = AppBase.context();
        var items = WorkItemTypes.Items.create();
        items.add(0, context.getString(R.string.sign_type_wall_dry_stone));
        items.add(1, context.getString(R.string.sign_type_wall_screed));
        subTypes = new WorkItemTypes(context, items);
    }

    public int getTextId() {
        return R.string.sign_add_work_retaining_wall;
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
