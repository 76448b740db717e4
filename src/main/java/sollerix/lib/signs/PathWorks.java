/*
 * Holds the work and LQT marks chosen for the current track position and copies them onto a
 * TrackPoint through validate. Work types 1 to 7 each store an int at index type minus one. LQT
 * marks share three slots: one for A1, A2, A3, A4 and A6, which exclude each other, one for the A5
 * variant and one for A7. getPathType reads the tracking mode chosen in the preferences.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PathWorks {
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({WORK_BUSH, WORK_PRUNNING, WORK_BROACHING, WORK_WIDENING, WORK_LEVELING, WORK_FORMATION, WORK_COBBLED})
  public @interface WorkType {}
  public static final int WORK_BUSH = 1;
  public static final int WORK_PRUNNING = 2;
  public static final int WORK_BROACHING = 3;
  public static final int WORK_WIDENING = 4;
  public static final int WORK_LEVELING = 5;
  public static final int WORK_FORMATION = 6;
  public static final int WORK_COBBLED = 7;
  public static final int WORKS_COUNT = 7;
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({LQT_A1, LQT_A2, LQT_A3, LQT_A4, LQT_A51, LQT_A52, LQT_A6, LQT_A7})
  public @interface LqtType {}
  public static final int LQT_A1 = 1;
  public static final int LQT_A2 = 2;
  public static final int LQT_A3 = 3;
  public static final int LQT_A4 = 4;
  public static final int LQT_A51 = 51;
  public static final int LQT_A52 = 52;
  public static final int LQT_A6 = 6;
  public static final int LQT_A7 = 7;
  /**
   * Counts the three storage slots, not the eight LQT constants.
   */
  public static final int LQT_COUNT = 3;

  /**
   * A missing or non-numeric preference parses as 0, and any unknown id falls back to Normal in
   * fromInt.
   */
  public static PathType getPathType() {
    int type = 0;
    try {
      type = Integer.parseInt(Preferences.instance().getString(PREFS_WORK_TYPE, "0"));
    } catch (Exception ignored) {}
    return PathType.fromInt(type);
  }

  public enum PathType {
    Normal(0, R.string.prefs_works_tracking_type_normal),
    Lqt(1, R.string.prefs_works_tracking_type_lqt),
    Both(2, R.string.prefs_works_tracking_type_both),
    Ask(3, R.string.prefs_works_tracking_type_ask);

    private int id;
    private int textId;

    PathType(int id, int textId) {
      this.id = id;
      this.textId = textId;
    }

    public int getId() {
      return id;
    }

    public int getTextId() {
      return textId;
    }

    public static PathType fromInt(int id) {
      for (PathType type : PathType.values()) if (type.id == id) return type;
      return Normal;
    }

    /**
     * Ask is left out, so only the three fixed modes are offered.
     */
    public static PathType[] getBrowsableItems() {
      return new PathType[] {Normal, Lqt, Both};
    }
  }

  public static final String PREFS_WORK_TYPE = "worksTrackType";

  private int[] workArrays;
  private int[] lqtArrays;

  public PathWorks() {
    reset();
  }

  public void reset() {
    workArrays = new int[WORKS_COUNT];
    lqtArrays = new int[LQT_COUNT];
  }

  public void validate(TrackPoint point) {
    point.setBush(getWorkType(WORK_BUSH));
    point.setPruning(getWorkType(WORK_PRUNNING));
    point.setBroaching(getWorkType(WORK_BROACHING));
    point.setWidening(getWorkType(WORK_WIDENING));
    point.setLeveling(getWorkType(WORK_LEVELING));
    point.setFormation(getWorkType(WORK_FORMATION));
    point.setCobbled(getWorkType(WORK_COBBLED));
    point.setLqtAx(lqtArrays[0]);
    point.setLqtA5x(lqtArrays[1]);
    point.setLqtA7(lqtArrays[2]);
  }

  /**
   * A work outside 1..7 throws an index error that is swallowed, so the set is ignored and the
   * matching get returns 0.
   */
  public void setWorkType(@WorkType int work, int type) {
    try {
      workArrays[work - 1] = type;
    } catch (Exception ignored) {}
  }

  public int getWorkType(@WorkType int work) {
    try {
      return workArrays[work - 1];
    } catch (Exception ignored) {}
    return 0;
  }

  public void setLqtType(@LqtType int work, boolean set) {
    int lqt = 0;
    if (work == LQT_A1
        || work == LQT_A2
        || work == LQT_A3
        || work == LQT_A4
        || work == LQT_A6) {
      // The slot stores the constant itself, so A3 stores 3. Clearing any of these five empties
      // the slot whatever mark it held: with A2 stored, setLqtType(LQT_A3, false) leaves 0.
      // Choosing A1, A2 or A3 also clears the A5 slot; A4 and A6 keep it.
      lqtArrays[0] = (set ? work : 0);
      if (work < LQT_A4) lqtArrays[1] = 0;
    } else if (work == LQT_A7) {
      lqtArrays[2] = (set ? 1 : 0);
    } else if (work == LQT_A51 || work == LQT_A52) {
      // A51 is stored as 1 and A52 as 2, so setting one replaces the other.
      lqt = set ? (work == LQT_A51 ? 1 : 2) : 0;
      lqtArrays[1] = lqt;
    }
  }

  public int getLqtType(@LqtType int work) {
    if (work == LQT_A1 || work == LQT_A2 || work == LQT_A3 || work == LQT_A4 || work == LQT_A6) {
      return lqtArrays[0];
    } else if (work == LQT_A7) {
      return lqtArrays[2];
    } else if (work == LQT_A51 || work == LQT_A52) {
      return lqtArrays[1];
    }
    return 0;
  }

  public boolean isLqtChecked(@LqtType int lqtItem) {
    int type = getLqtType(lqtItem);
    if (type == 0) return false;
    if (lqtItem == LQT_A1
        || lqtItem == LQT_A2
        || lqtItem == LQT_A3
        || lqtItem == LQT_A4
        || lqtItem == LQT_A6) {
      // The shared slot matches only the mark it stores: with 3 stored, A3 is checked and A2 is
      // not.
      return (type == lqtItem);
    } else if (lqtItem == LQT_A7) {
      return (type == 1);
    } else if (lqtItem == LQT_A51 || lqtItem == LQT_A52) {
      return (lqtItem == LQT_A51 ? type == 1 : type == 2);
    }
    return false;
  }
}
