/*
 * Builds a dialog with one radio button per activity type and three check boxes, all preset from
 * Preferences. On OK the checked button's id is mapped back to a type. When the dialog was opened
 * from the settings, the choice and the flags are written to Preferences first. Then the listener,
 * if one is set, receives the type, the remember flag and the two show flags. setActivity only has
 * an effect if it is called before the dialog is created.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Asks for the activity type of a recording (walk, run, bike, car), whether to remember it, and
 * whether my data and the POIs and trails stay on the map while recording.
 */
public class DialogActivityType extends DialogFragment {

    public interface OnActivityTypeListener {
        /**
         * showHide holds the "my data" flag at index 0 and the POIs and trails flag at index 1.
         */
        void onActivityTypeChange(TrackingActivity.ActivityType type, boolean remember, boolean[] showHide);
    }

    private OnActivityTypeListener listener;
    /**
     * True makes OK write the choice to Preferences; false leaves storing to the listener.
     */
    private boolean fromSettings;
    /**
     * Null until setActivity or the first onCreateDialog; after that it keeps the type that was
     * preselected.
     */
    private TrackingActivity.ActivityType activityType;

    /**
     * From the settings the dialog stores the choice itself before telling the listener.
     */
    public void setParams(OnActivityTypeListener listener, boolean fromSettings) {
        this.listener = listener;
        this.fromSettings = fromSettings;
    }

    /**
     * Preselects a type; without one the stored type is preselected.
     */
    public void setActivity(TrackingActivity.ActivityType activityType) {
        this.activityType = activityType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = super.getActivity();
        final Preferences prefs = Preferences.instance();
        // Only null falls back to the stored type; a type given through setActivity wins.
        if (activityType == null)
            activityType = prefs.getActivityType();

        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. a density of 1.5 gives 24 px at the sides, 12 px at the top and
        // none at the bottom.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, 0);

        // Each button's id is the type's value, so the checked id gives the type back.
        final RadioGroup group = new RadioGroup(activity);
        for (TrackingActivity.ActivityType type : TrackingActivity.ActivityType.values()) {
            RadioButton button = new RadioButton(activity);
            // The type values double as view ids, so each type needs its own distinct value or two
            // buttons could not be told apart.
            button.setId(type.getValue());
            button.setText(type.getTextId());
            button.setCompoundDrawablesWithIntrinsicBounds(type.getImageId(), 0, 0, 0);
            button.setCompoundDrawablePadding(padding / 2);
            group.addView(button);
        }
        // activityType is never null here because of the fallback above.
        group.check(activityType.getValue());
        view.addView(group);

        // The check boxes always start from the stored flags; setActivity affects only the radio
        // group.
        final CheckBox chkUserData = addCheckBox(view, R.string.label_activity_type_user_data, prefs.getActivityTypeShowUserData());
        final CheckBox chkPois = addCheckBox(view, R.string.label_activity_type_pois, prefs.getActivityTypeShowPoisAdvs());
        final CheckBox chkRemember = addCheckBox(view, R.string.label_activity_type_remember, prefs.getActivityTypeRemember());

        return new AlertDialog.Builder(activity)
                .setCustomTitle(DialogHelper.setDialogTitle(LayoutInflater.from(activity), R.drawable.ic_launcher, activity.getString(R.string.label_activity_type)))
                .setView(view)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ActivityType.getValue(int) turns the checked button id back into its
                        // type.
                        TrackingActivity.ActivityType type = TrackingActivity.ActivityType.getValue(group.getCheckedRadioButtonId());
                        // The order matches the listener contract: index 0 is my data, index 1 is
                        // POIs and trails.
                        boolean[] showHide = {chkUserData.isChecked(), chkPois.isChecked()};
                        if (fromSettings) {
                            prefs.setActivityType(type);
                            prefs.setActivityTypeRemember(chkRemember.isChecked());
                            prefs.setActivityTypeShowUserData(showHide[0]);
                            prefs.setActivityTypeShowPoisAdvs(showHide[1]);
                        }
                        // The listener is optional; from the settings the choice is already stored
                        // even without one.
                        if (listener != null)
                            listener.onActivityTypeChange(type, chkRemember.isChecked(), showHide);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create();
    }

    /**
     * Boxes are appended in call order, so they appear below the radio group as my data, POIs,
     * remember.
     */
    private CheckBox addCheckBox(LinearLayout view, int textId, boolean checked) {
        CheckBox box = new CheckBox(view.getContext());
        box.setText(textId);
        box.setChecked(checked);
        view.addView(box);
        return box;
    }
}
