/*
 * Models a bridge work item of type 13 with three material subtypes, length, width and rail. It
 * also records how each end of the bridge is braced. finishLayout inflates the extra layout and
 * binds two spinners to one list of abutment kinds. showCustomData and saveCustomData copy between
 * the spinners and the fields, so finishLayout must run first. The two codes are stored as a
 * "start,end" string and exported as START_TYPE and END_TYPE tags.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.Spinner;

import org.xmlpull.v1.XmlSerializer;

public class Bridge extends WorkItem {
    /**
     * One-based abutment codes: 1 soil, 2 rock, 3 wall; both default to 1.
     */
    private int braceStart = 1, braceEnd = 1;

    private Spinner spinStart;
    private Spinner spinEnd;

    public Bridge(final TrackPoint pointGps) {
        super(13, pointGps);

        final Context context = AppBase.context();
        final WorkItemTypes.Items items = WorkItemTypes.Items.create();
        items.add(0, context.getString(R.string.sign_type_bridge_wood));
        items.add(1, context.getString(R.string.sign_type_metal));
        items.add(5, context.getString(R.string.sign_type_wipe_rope));

        subTypes = new WorkItemTypes(context, items);
    }

    @Override
    public int getTextId() {
        return R.string.sign_add_work_bridge;
    }

    @Override
    public boolean hasLength() {
        return true;
    }

    @Override
    public boolean hasWidth() {
        return true;
    }

    @Override
    public boolean hasRail() {
        return true;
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

    @Override
    public void finishLayout(ViewStub mHoldingLayout) {
        // With no stub, the spinners stay unset.
        if (mHoldingLayout == null) return;

        mHoldingLayout.setLayoutResource(R.layout.workitem_bridge);
        final View root = mHoldingLayout.inflate();

        final Context context = mHoldingLayout.getContext();
        final WorkItemTypes.Items items = WorkItemTypes.Items.create();
        items.add(1, context.getString(R.string.bridge_abutment_soil));
        items.add(2, context.getString(R.string.bridge_abutment_rock));
        items.add(3, context.getString(R.string.bridge_abutment_wall));
        // A single adapter is shared by both spinners, so they offer the same three entries.
        final WorkItemTypes braces = new WorkItemTypes(mHoldingLayout.getContext(), items);

        spinStart = (Spinner) root.findViewById(R.id.spinStart);
        spinStart.setAdapter(braces);

        spinEnd = (Spinner) root.findViewById(R.id.spinEnd);
        spinEnd.setAdapter(braces);
    }

    @Override
    public boolean showCustomData() {
        // Spinner position is the code minus one; for example, braceEnd 3 (wall) selects position
        // 2.
        spinStart.setSelection(braceStart - 1);
        spinEnd.setSelection(braceEnd - 1);

        return true;
    }

    @Override
    public boolean saveCustomData() {
        // Reverses the offset: position 0 stores 1.
        braceStart = spinStart.getSelectedItemPosition() + 1;
        braceEnd = spinEnd.getSelectedItemPosition() + 1;

        return true;
    }

    @Override
    protected void setSavedData(String data) {
        // Null or empty data leaves the current codes in place.
        if (data == null) return;
        if (data.length() == 0) return;

        // "3,2" gives start 3 and end 2, "2" gives start 2 and end 1, and "x,3" gives start 1 and
        // end 3.
        String strT[] = data.split(",");
        braceStart = getIntValue(strT, 0, 1);
        braceEnd = getIntValue(strT, 1, 1);
    }

    /**
     * An index outside the array or text that does not parse returns def.
     */
    private int getIntValue(String[] string, int index, int def) {
        if (index < 0 || index >= string.length) return def;

        try {
            return Integer.parseInt(string[index]);
        } catch (Exception ignore) {
        }

        return def;
    }

    @Override
    protected String getSavedData() {
        // Builds the form that setSavedData parses; for example, codes 2 and 3 give "2,3".
        return String.valueOf(braceStart) + "," + String.valueOf(braceEnd);
    }

    @Override
    public void export(XmlSerializer serializer) {
        // An error while writing is swallowed; if the first tag fails, the second is not written.
        try {
            super.writeTag(serializer, "START_TYPE", Integer.toString(braceStart));
            super.writeTag(serializer, "END_TYPE", Integer.toString(braceEnd));
        } catch (java.lang.Exception ignore) {
        }
    }
}
