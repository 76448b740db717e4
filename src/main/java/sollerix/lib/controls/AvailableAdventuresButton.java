/*
 * Shows the number of available adventures as a badge, and alerts the user by vibration and sound,
 * as the preferences allow, when the count changes to a positive value. setAdventures stores the
 * list and the mute flag, refreshes the badge, then opens or closes the map activity's adventure
 * dialog. A tap reopens the dialog from the stored list. setState(boolean) controls both
 * visibility and alerts, and the count from the last refresh is kept so that alerts fire only when
 * the count changes.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.SoundPlayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AvailableAdventuresButton extends FrameLayout {

    private TextView txt;
    private ArrayList<Adventure> adventures;
    /**
     * Count from the previous refresh. It starts at zero, so the first non-empty list raises an
     * alert when the badge is enabled.
     */
    private int last;
    private boolean state = true;
    private boolean muted = false;

    public AvailableAdventuresButton(Context context) {
        super(context);
        init(context);
    }

    public AvailableAdventuresButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvailableAdventuresButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AvailableAdventuresButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.control_available_activities, this);
        txt = (TextView)layout.findViewById(R.id.txt);
        // Large white glow behind the number, with a 200 px radius.
        txt.setShadowLayer(200, 0, 0, Color.argb(255,255,255,255));
        // There is no list yet, so the badge starts invisible and last stays zero.
        setState();
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdventures();
            }
        });
    }

    public void setAdventures(ArrayList<Adventure> adventures, boolean muted) {
        this.adventures = adventures;
        this.muted = muted;
        // The badge is refreshed before the dialog so that visibility and alerts already reflect
        // the new list.
        setState();
        showAdventures();
    }

    public void setState(boolean state) {
        this.state = state;
        setState();
    }

    private void setState() {
        // A null list counts as zero adventures.
        int number = (adventures != null) ? adventures.size() : 0;
        if (number != 0 && state) {
            super.setVisibility(VISIBLE);
            txt.setText(Integer.toString(number));
        } else {
            super.setVisibility(INVISIBLE);
        }
        // Alerts fire only when the count changes to a positive value while the badge is enabled.
        // For example, 2 to 3 alerts, but 3 to 3 and 3 to 0 do not.
        if (last != number && state && number > 0) {
            ActivityMap mapActivity = ActivityMap.instance();
            if (mapActivity != null) {
                Preferences preferences = Preferences.instance();
                if (preferences.getNavigationVibrate()) {
                    Vibrator v = (Vibrator)mapActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    // No delay, then one 250 ms pulse. A repeat index of -1 plays the pattern
                    // once.
                    long[] lPattern = {0, 250};
                    v.vibrate(lPattern, -1);
                }
                if (!muted && preferences.getNavigationSound()) {
                    SoundPlayer.play(mapActivity, SoundPlayer.RawType.Arpeggio);
                }
            }
        }
        // This is updated even while the badge is disabled, so a count that changed while hidden
        // does not alert when the badge is enabled again.
        last = number;
    }

    private void showAdventures() {
        ActivityMap activity = ActivityMap.instance();
        if (activity == null) {
            return;
        }
        // An empty or null list closes any open dialog instead of opening an empty one.
        if (adventures == null || adventures.size() == 0) {
            activity.closeAdventuresDialog();
        } else {
            activity.showAvailableAdventures(adventures);
        }
    }
}
