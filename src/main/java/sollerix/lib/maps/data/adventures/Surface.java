/*
 * Lists track surface types by numeric id, each with a title string resource, one or two colors
 * and a fill pattern, and builds Android Paint objects to draw them. getFirst and getSecond return
 * null until initPaints has run, and again after clearPaints. A surface with a second color draws
 * as a 12-wide solid stroke in the first color under a 5-wide stroke in the second color that
 * carries the pattern. Otherwise a single 8-wide stroke uses the pattern. getFeetType and
 * getRunningType fold ids into coarser groups, and fromInt maps an id back to a constant.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public enum Surface {
    /**
     * None has no first color, so only its 5-wide second stroke is ever built.
     */
    None(-1, R.string.track_type_00_title, Consts.COLOR_NULL, Consts.COLOR_PATH),
    Road(0, R.string.track_type_00_title, Consts.COLOR_BORDER, 0xFFAE843F),
    HighwayToll(11, R.string.track_type_11_title, Consts.COLOR_BORDER, 0xFFCE4A4A),
    HighwayNoToll(12, R.string.track_type_12_title, Consts.COLOR_BORDER, 0xFFCE4A4A),
    MotorwayToll(13, R.string.track_type_13_title, Consts.COLOR_BORDER, 0xFF94655F),
    MotorwayNoToll(14, R.string.track_type_14_title, Consts.COLOR_BORDER, 0xFF94655F),
    MajorRoad(20, R.string.track_type_20_title, Consts.COLOR_BORDER, 0xFFAE843F),
    MainAsphaltRoad(21, R.string.track_type_21_title, Consts.COLOR_BORDER, 0xFFAE843F),
    NarrowAsphaltRoad(22, R.string.track_type_22_title, Consts.COLOR_BORDER, 0xFFAE843F),
    NarrowPavedRoad(23, R.string.track_type_23_title, Consts.COLOR_BORDER, 0xFFAE843F),
    Ramp(25, R.string.track_type_25_title, Consts.COLOR_BORDER, 0xFFCE4A4A),
    UnderConstruction(29, R.string.track_type_29_title, Consts.COLOR_BORDER, 0xFFFF0049),
    MainDirtRoad(31, R.string.track_type_31_title, Consts.COLOR_BORDER, 0xFFC4C4C4),
    SecondaryDirtRoad(41, R.string.track_type_41_title, Consts.COLOR_BORDER, 0xFFC4C4C4),
    DirtRoadOfVariableConditions(42, R.string.track_type_42_title, Consts.COLOR_BORDER, 0xFFE1E1E1),
    DirtRoadOnlyFor4x4Vehicle(50, R.string.track_type_50_title, Consts.COLOR_BORDER, 0xFFFFFFFF),
    ImpassableRoad(60, R.string.track_type_60_title, Consts.COLOR_BORDER, 0xFFFFFFFF),
    Street(83, R.string.track_type_83_title, Consts.COLOR_BORDER, 0xFFAE843F),
    PedestrialStreet(85, R.string.track_type_85_title, 0xFF231F20),
    EuropeanNationalTrailOnPedestrianWay(61, R.string.track_type_61_title, Consts.COLOR_EU, Consts.COLOR_PATH),
    WaymarkedPedestrianWay(62, R.string.track_type_62_title, Consts.COLOR_MARKED, Consts.COLOR_PATH),
    PedestrianWay(63, R.string.track_type_63_title, Consts.COLOR_PATH),
    EuropeanNationalTrailOnCobbledPath(64, R.string.track_type_64_title, Consts.COLOR_EU, Consts.COLOR_PATH),
    WaymarkedCobbledPath(65, R.string.track_type_65_title, Consts.COLOR_MARKED, Consts.COLOR_PATH),
    CobbledPath(66, R.string.track_type_66_title, Consts.COLOR_PATH),
    EuropeanNationalTrailOnPath(67, R.string.track_type_67_title, Consts.COLOR_EU, Consts.COLOR_PATH, Consts.FillType.Dash1),
    WaymarkedPath(68, R.string.track_type_68_title, Consts.COLOR_MARKED, Consts.COLOR_PATH, Consts.FillType.Dash1),
    SecondaryWaymarkedPath(69, R.string.track_type_69_title, Consts.COLOR_PATH, Consts.FillType.Dash1),
    Path(70, R.string.track_type_70_title, Consts.COLOR_PATH, Consts.FillType.Dash1),
    SecondaryPath(71, R.string.track_type_71_title, Consts.COLOR_PATH, Consts.FillType.Dash2),
    EuropeanNationalTrailOnFaintPath(72, R.string.track_type_72_title, Consts.COLOR_EU, Consts.COLOR_PATH, Consts.FillType.Dash2),
    WaymarkedFaintPath(73, R.string.track_type_73_title, Consts.COLOR_MARKED, Consts.COLOR_PATH, Consts.FillType.Dash2),
    SecondaryWaymarkedFaintPath(74, R.string.track_type_74_title, Consts.COLOR_PATH, Consts.FillType.Dash2),
    FaintPath(75, R.string.track_type_75_title, Consts.COLOR_PATH, Consts.FillType.Dash3),
    SecondaryFaintPath(76, R.string.track_type_76_title, Consts.COLOR_PATH, Consts.FillType.Dash3),
    WaymarkedNaturalLine(77, R.string.track_type_77_title, Consts.COLOR_MARKED, Consts.COLOR_PATH, Consts.FillType.Dash3),
    NaturalLine(78, R.string.track_type_78_title, Consts.COLOR_PATH, Consts.FillType.Dash3),
    GeneralStreet(101, R.string.track_type_101_title, Consts.COLOR_BORDER, 0xFFAE843F),
    GeneralDirtRoad(102, R.string.track_type_102_title, Consts.COLOR_BORDER, 0xFFE1E1E1);

    //region fields
    private int id;
    private int textId;
    private int firstColor;
    private int secondColor;
    private Consts.FillType fillType;
    private Paint first;
    private Paint second;
    //endregion

    //region constructors
    Surface(int id, int textId, int firstColor) {
        this(id, textId, firstColor, Consts.COLOR_NULL, Consts.FillType.Fill);
    }

    Surface(int id, int textId, int firstColor, int secondColor) {
        this(id, textId, firstColor, secondColor, Consts.FillType.Fill);
    }

    /**
     * Single stroke carrying a dash pattern, with no second color.
     */
    Surface(int id, int textId, int firstColor, Consts.FillType fillType) {
        this(id, textId, firstColor, Consts.COLOR_NULL, fillType);
    }

    Surface(int id, int textId, int firstColor, int secondColor, Consts.FillType fillType) {
        this.id = id;
        this.textId = textId;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.fillType = fillType;
    }
    //endregion

    //region properties
    public int getFeetType() {
        // Ids 0 to 29 and 83 give 101, ids 31 to 60 give 102, and other ids from 61 up are
        // returned as is. For example, 22 gives 101, 42 gives 102, 70 gives 70, and 101 stays 101.
        if (id < 0) {
            return -1;
        } else if (id >= 31 && id != 83) {
            if (id < 61) {
                return 102;
            } else {
                return id;
            }
        }

        return 101;
    }

    public int getRunningType() {
        // Like getFeetType, except every id of 61 or more other than 83 gives 70. For example, 101
        // and 102 both give 70, and 42 gives 102.
        if (id < 0) {
            return -1;
        } else if (id >= 31 && id != 83) {
            if (id < 61) {
                return 102;
            } else if (id > 60) {
                return 70;
            } else {
                return id;
            }
        }

        return 101;
    }

    public int getId() {
        return id;
    }

    public int getTextId() {
        return textId;
    }

    public Paint getFirst() {
        return first;
    }

    public Paint getSecond() {
        return second;
    }
    //endregion

    //region private methods
    private void createPaints() {
        // two is true only while the second paint is unbuilt and a second color exists, so
        // repeated initPaints calls do not rebuild either paint. WaymarkedPath, for example, gets
        // a 12-wide solid marked-color stroke and a 5-wide Dash1 path-color stroke.
        boolean two = second == null && secondColor != Consts.COLOR_NULL;
        if (first == null && firstColor != Consts.COLOR_NULL) {
            first = createPaint(firstColor, two ? 12 : 8, two ? Consts.FillType.Fill : fillType);
        }
        if (two) {
            second = createPaint(secondColor, 5, fillType);
        }
    }

    private Paint createPaint(int color, int width, Consts.FillType fillType) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);

        // Each array holds the on and off lengths of the dash: Dash1 is 20 on 5 off, Dash2 is 10
        // on 5 off, and Dash3 (or any other non-Fill type) is 5 on 5 off.
        if (fillType != Consts.FillType.Fill) {
            float[] arr;
            if (fillType == Consts.FillType.Dash1) {
                arr = new float[] {20f, 5f};
            } else if (fillType == Consts.FillType.Dash2) {
                arr = new float[] {10f, 5f};
            } else {
                arr = new float[] {5f, 5f};
            }
            paint.setPathEffect(new DashPathEffect(arr, 0));
        }

        return paint;
    }

    private void destroyPaints() {
        // Dropping the references makes getFirst and getSecond return null until initPaints runs
        // again.
        if (first != null) {
            first = null;
        }

        if (second != null) {
            second = null;
        }
    }

    /**
     * An unknown id returns Road (id 0), not None.
     */
    public static Surface fromInt(int id) {
        for (Surface surface : values()) {
            if (surface.id == id) {
                return surface;
            }
        }
        return Road;
    }

    public static void initPaints() {
        for (Surface surface : values()) {
            surface.createPaints();
        }
    }

    public static void clearPaints() {
        for (Surface surface : values()) {
            surface.destroyPaints();
        }
    }
    //endregion

    //region enumeration FillType
    private static class Consts {
        enum FillType {Fill, Dash1, Dash2, Dash3}

        //region static fields
        static int COLOR_NULL = 0;
        static int COLOR_BORDER = 0xFF6D6E71;
        static int COLOR_PATH = 0xFF231F20;
        static int COLOR_MARKED = 0xFFFF7F7F;
        static int COLOR_EU = 0xFFFFEC00;
        //endregion
    }
    //endregion
}
