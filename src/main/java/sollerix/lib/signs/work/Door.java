/*
 * Defines a door work item of type 15 whose subtypes are wood (using the bridge wood label) and
 * metal at keys 0 and 1. None of the length, width, rail, size, depth, height or slope fields
 * apply. It is not a container, is shown in the browser and has no third-level types.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class Door extends WorkItem {
    public Door(final TrackPoint pointGps) {
        super(15, pointGps);

        // The labels come from the application context, because no view context exists at
        // construction.
        final Context context = AppBase.context();
        final WorkItemTypes.Items items = WorkItemTypes.Items.create();
        items.add(0, context.getString(R.string.sign_type_bridge_wood));
        items.add(1, context.getString(R.string.sign_type_metal));

        subTypes = new WorkItemTypes(context, items);
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_work_door;
    }

    @Override
    public boolean hasLength() {
        return false;
    }

    @Override
    public boolean hasWidth() {
        return false;
    }

    @Override
    public boolean hasRail() {
        return false;
    }

    @Override
    public boolean hasSize() {
        return false;
    }

    @Override
    public boolean hasDepth() {
        return false;
    }

    @Override
    public boolean hasHeight() {
        return false;
    }

    @Override
    public boolean hasSlope() {
        return false;
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    @Override
    public boolean isVisibleInBrowser() {
        return true;
    }

    @Override
    public boolean supportsThirdTypes() {
        return false;
    }
}
