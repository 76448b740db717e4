/*
 * Builds one square StateButton per type from TrackWorkType.visible(). Each tap goes to
 * Tracker.setWorkType, and the button then takes its checked state back from Tracker.getWorkType.
 * Every constructor calls resetLayout, so the buttons exist right after construction. Call
 * resetLayout again after the visible types change; it drops the old buttons and their checked
 * state.
 */
package sollerix.lib.controls;

import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of toggle buttons, one per visible track work type, whose checked state mirrors the work
 * types the Tracker records on each new track point.
 */
public class PathWorksControl extends LinearLayout {

  private static final int BUTTON_SIZE_DP = 48;

  public PathWorksControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    resetLayout();
  }

  public PathWorksControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    resetLayout();
  }

  public PathWorksControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetLayout();
  }

  public PathWorksControl(Context context) {
    super(context);
    resetLayout();
  }

  /**
   * Rebuilds the buttons from the work types currently set visible in the settings.
   */
  public void resetLayout() {
    super.removeAllViews();
    // 48 dp in pixels for this screen, e.g. 48 px at density 1.0 and 144 px at 3.0; the int cast
    // drops any fraction.
    int size = (int) (BUTTON_SIZE_DP * getResources().getDisplayMetrics().density);
    for (TrackWorkType type : TrackWorkType.visible()) {
      super.addView(createButton(type), new LayoutParams(size, size));
    }
  }

  private StateButton createButton(final TrackWorkType type) {
    final StateButton button = new StateButton(getContext());
    button.setImageResource(type.getIcon());
    button.setContentDescription(getContext().getString(type.getText()));
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A checked button asks for 0 (off), an unchecked one for 1 (on).
        Tracker.setWorkType(type.getId(), button.isChecked() ? 0 : 1);
        // Re-read from Tracker, so the button stays off when nothing is being tracked.
        button.setChecked(Tracker.getWorkType(type.getId()) > 0);
      }
    });
    return button;
  }

  /**
   * Clears the buttons only; the Tracker resets its own work types when tracking starts or stops.
   */
  public void reset() {
    // Each child is cast to StateButton, which holds because resetLayout adds nothing else.
    for (int i = 0; i < getChildCount(); i++) {
      ((StateButton) getChildAt(i)).setChecked(false);
    }
  }
}
