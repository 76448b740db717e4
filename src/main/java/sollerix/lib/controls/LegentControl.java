/*
 * Builds a legend as rows of LegentItemControl. setCorine adds one row per distinct non-zero
 * ground-cover code, in point order. setSurface adds one row per surface statistic with a non-zero
 * id, carrying its length and percent. Each of these calls first removes all rows, so the two
 * modes replace each other rather than combine.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureStatisticItem;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.Surface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LegentControl extends LinearLayout {

  private Context context;
  public LegentControl(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context);
  }

  public LegentControl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public LegentControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public LegentControl(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context){
    this.context = context;
  }

  public void setCorine(Adventure adventure){
    super.removeAllViews();
    // Codes already given a row; the Integer from the list is unboxed against the int, so values
    // are compared, not references.
    ArrayList<Integer> founds = new ArrayList<>();
    for (Point point : adventure.getPoints()) {
      int corineId = point.getCorine();
      if(corineId == 0){
        continue;
      }
      boolean found = false;
      for(int i = 0; i < founds.size();i++){
        if(founds.get(i) == corineId){
          found = true;
          break;
        }
      }
      if(found){
        continue;
      }
      founds.add(corineId);
      addCorine(Corine.fromInt(corineId));
    }
  }

  public void addCorine(Corine corine){
    // Skips a Corine with id 0, which also covers whatever Corine.fromInt returns for such codes.
    if(corine.getId() == 0){
      return;
    }
    LegentItemControl legentItemControl = createControl();
    legentItemControl.setCorine(corine);
  }
  public void setSurface(Adventure adventure){
    super.removeAllViews();
    for (AdventureStatisticItem statistic : adventure.getStatistics()) {
      Surface surface = statistic.getType();
      if(surface.getId() == 0){
        continue;
      }
      // setSurface runs show before addStatistics stores the numbers. The statistics text
      // therefore appears on the later show call from onSizeChanged, which happens because the
      // unmeasured row is not yet marked shown.
      LegentItemControl legentItemControl = addSurface(surface);
      legentItemControl.addStatistics(statistic.getLength(), statistic.getPercent());
    }
  }

  public LegentItemControl addSurface(Surface surface){
    LegentItemControl legentItemControl = createControl();
    legentItemControl.setSurface(surface);
    return legentItemControl;
  }

  /**
   * Every row fills the parent's width, wraps its content's height and is appended after the
   * existing rows.
   */
  private LegentItemControl createControl(){
    LegentItemControl ret = new LegentItemControl(context);
    ret.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    super.addView(ret);
    return ret;
  }
}
