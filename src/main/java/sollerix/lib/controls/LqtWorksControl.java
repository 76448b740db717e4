/*
 * A panel of eight toggle buttons, each bound to a PathWorks LQT constant. A click hands Tracker
 * the inverse of that button's checked state as read at click time. The control then re-reads
 * every button's checked state from Tracker, so the panel mirrors Tracker. Buttons 51 and 52 start
 * disabled and are enabled only while A1, A2 or A3 is checked.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.tracking.Tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class LqtWorksControl extends LinearLayout {

  private StateButton btnA1;
  private StateButton btnA2;
  private StateButton btnA3;
  private StateButton btnA4;
  private StateButton btnA51;
  private StateButton btnA52;
  private StateButton btnA6;
  private StateButton btnA7;

  public LqtWorksControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context);
  }

  public LqtWorksControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public LqtWorksControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public LqtWorksControl(Context context) {
    super(context);
    init(context);
  }

  private void init(final Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.control_path_lqt, this, true);
    btnA1 = setButton(R.id.btnA1, PathWorks.LQT_A1);
    btnA2 = setButton(R.id.btnA2, PathWorks.LQT_A2);
    btnA3 = setButton(R.id.btnA3, PathWorks.LQT_A3);
    btnA4 = setButton(R.id.btnA4, PathWorks.LQT_A4);
    btnA51 = setButton(R.id.btnA51, PathWorks.LQT_A51);
    btnA52 = setButton(R.id.btnA52, PathWorks.LQT_A52);
    btnA6 = setButton(R.id.btnA6, PathWorks.LQT_A6);
    btnA7 = setButton(R.id.btnA7, PathWorks.LQT_A7);

    btnA51.setEnabled(false);
    btnA52.setEnabled(false);
  }

  private StateButton setButton(int id, final int type) {
    // The listener is attached only when the id exists in the inflated layout.
    final StateButton ret = super.findViewById(id);
    if (ret != null) {
      ret.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Each listener captures its own button and LQT type.
          onButtonClick(ret, type);
        }
      });
    }
    return ret;
  }

  private void onButtonClick(StateButton ret, int type) {
    Tracker.setLqtType(type, (!ret.isChecked()));
    // Refreshing all eight buttons from Tracker lets a change to one type show up on others that
    // Tracker altered as well.
    btnA1.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A1));
    btnA2.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A2));
    btnA3.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A3));
    btnA4.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A4));
    btnA51.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A51));
    btnA52.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A52));
    btnA6.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A6));
    btnA7.setChecked(Tracker.isLqtChecked(PathWorks.LQT_A7));
    // 51 and 52 are only available while 1, 2 or 3 is checked
    boolean rk = (btnA1.isChecked() || btnA2.isChecked() || btnA3.isChecked());
    btnA51.setEnabled(rk);
    btnA52.setEnabled(rk);
  }

  /**
   * Only the buttons are unchecked; Tracker's state and the enabled state of 51 and 52 are left as
   * they are.
   */
  public void reset() {
    btnA1.setChecked(false);
    btnA2.setChecked(false);
    btnA3.setChecked(false);
    btnA4.setChecked(false);
    btnA51.setChecked(false);
    btnA52.setChecked(false);
    btnA6.setChecked(false);
    btnA7.setChecked(false);
  }
}
