/*
 * Defines the road and trail classifications a track can carry. Numeric id constants sit alongside
 * an enum that pairs each id with title, navigation title, description and image resources, plus a
 * builder for picker entries. items() walks the enum in declaration order, skips the zero id, and
 * inserts a separator entry after selected types; TrackTypeAdapter displays that list. The
 * fallback for a zero or unknown id comes from Shared.getConfig().supportsSigns() at call time, so
 * defaultType, defaultIntType and fromInt all depend on that configuration.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.Shared;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class TrackType {
    /**
     * Zero means no type chosen; fromInt and TrackTypeAdapter.getSelectionIndex replace it with
     * defaultIntType() before searching.
     */
    static public final int NONE = 0;
    static public final int MOTORWAY_WITH_TOLLS = 11; // "Autostrada a pagamento"
    static public final int MOTORWAY_WITH_NO_TOLLS = 12; // "Autostrada non a pagamento"
    static public final int HIGHWAY_WITH_TOLLS = 13; // "Superstrada a pagamento"
    static public final int HIGHWAY_WITH_NO_TOLLS = 14; // "Superstrada non a pagamento"
    static public final int PRIMARY = 20; // "Strada principale"
    static public final int SECONDARY = 21; // "Strada secondaria"
    static public final int TETRIARY = 22; // "Strada terziaria"
    static public final int UNCLASSIFIED = 23;
    static public final int RAMP = 25; // "Rampa di accesso", "Rampa di uscita"
    static public final int UNDER_CONSTRUCTION = 29;// "In costruzione"
    static public final int TRACK_MAIN = 31; // "Carrozzabile principale"
    static public final int TRACK_SECONDARY = 41; // "Carrozzabile secondaria"
    static public final int TRACK_DIRTY = 42; // "Carrozzabile sterrata (dirty)"
    static public final int TRACK_VERY_DIRTY = 50; // "Carrozzabile sterrata (rough)"
    static public final int TRACK_DAMAGED = 60; // "Carrozzabile rovinata (rough, danger)"

    /**
     * Residential and pedestrian ids are declared in the enum before the 61–78 footway and trail
     * ids, so picker order follows enum declaration, not numeric order.
     */
    static public final int RESIDENTIAL = 83;
    static public final int PEDESTRIAN = 85;
    static public final int FOOTWAY_EUNA = 61;
    static public final int FOOTWAY_SIGNED = 62;
    static public final int FOOTWAY_NO_SIGNED = 63;
    static public final int COBBLED_EUNA = 64;
    static public final int COBBLED_SIGNED = 65;
    static public final int COBBLED_NO_SIGNED = 66;
    static public final int TRAIL_EUNA = 67;
    static public final int TRAIL_PRIMARY_SIGNED = 68;
    static public final int TRAIL_SECONDARY_SIGNED = 69;

    static public final int TRAIL_PRIMARY_NO_SIGNED = 70;
    static public final int TRAIL_SECONDARY_NO_SIGNED = 71;

    static public final int TRAIL_DIRTY_EUNA = 72;
    static public final int TRAIL_DIRTY_PRIMARY_SIGNED = 73;
    static public final int TRAIL_DIRTY_SECONDARY_SIGNED = 74;
    static public final int TRAIL_DIRTY_PRIMARY_NO_SIGNED = 75;
    static public final int TRAIL_DIRTY_SECONDARY_NO_SIGNED = 76;

    static public final int NATURAL_LINE_SIGNED = 77;
    static public final int NATURAL_LINE_NO_SIGNED = 78;

    /**
     * When signs are not supported this returns None, which items() leaves out, so that default
     * has no row in the picker.
     */
    static public TrackTypeEnum defaultType () {
        return Shared.getConfig().supportsSigns() ? TrackTypeEnum.TrailPrimaryNoSigned : TrackTypeEnum.None;
    }

    /**
     * Must stay in step with defaultType: fromInt looks up this int and falls back to defaultType
     * if the lookup fails.
     */
    static public int defaultIntType () {
        return Shared.getConfig().supportsSigns() ? TrackTypeEnum.TrailPrimaryNoSigned.getId() : TrackTypeEnum.None.getId();
    }

    static public Items items () {
        // a separator (negative id) follows each of these types
        int[] separatorsAfter = {HIGHWAY_WITH_NO_TOLLS, UNDER_CONSTRUCTION, TRACK_DAMAGED, PEDESTRIAN,
                FOOTWAY_NO_SIGNED, TRAIL_SECONDARY_NO_SIGNED, TRAIL_DIRTY_SECONDARY_NO_SIGNED};
        Items items = new Items();
        // With the constants as declared the list runs 11, 12, 13, 14, -14, 20 … 29, -29, 31 … 60,
        // -60, 83, 85, -85, 61, 62, 63, -63, 64 … 71, -71, 72 … 76, -76, 77, 78.
        for (TrackTypeEnum type : TrackTypeEnum.values()) {
            // None is never offered as a choice.
            if (type.getId() == NONE)
                continue;
            items.add(new Item(type));
            int id = type.getId();
            for (int i = 0; i < separatorsAfter.length; i++) {
                if (separatorsAfter[i] == id) {
                    // A separator's id is the negated id of the type before it, for example -14
                    // after HighwayNoTolls, so it cannot equal any real type id.
                    items.add(new Item(-id));
                    // Each type gets at most one separator, even if its id were listed twice.
                    break;
                }
            }
        }

        return items;
    }

    /**
     * Declaration order sets picker order and fromInt's scan order; ids must stay unique because
     * fromInt returns the first constant with a matching id.
     */
    public enum TrackTypeEnum {
        /**
         * Goes through the four-argument constructor, so its navigation title and description are
         * the title id and it has no image.
         */
        None(0, R.string.track_type_00_title, R.string.track_type_00_title, 0),

        MotorwayWithTolls(11, R.string.track_type_11_title,
                R.string.track_type_11_title_nav,
                R.string.track_type_11_description, R.drawable.ic_tracktype_11),
        MotorwayNoTolls(12, R.string.track_type_12_title,
                R.string.track_type_12_title_nav,
                R.string.track_type_12_description, R.drawable.ic_tracktype_12),
        HighwayWithTols(13, R.string.track_type_13_title,
                R.string.track_type_13_title_nav,
                R.string.track_type_13_description, R.drawable.ic_tracktype_13),
        HighwayNoTolls(14, R.string.track_type_14_title,
                R.string.track_type_14_title_nav,
                R.string.track_type_14_description, R.drawable.ic_tracktype_14),

        Primary(20, R.string.track_type_20_title,
                R.string.track_type_20_title_nav,
                R.string.track_type_20_description, R.drawable.ic_tracktype_20),
        Secondary(21, R.string.track_type_21_title,
                R.string.track_type_21_title_nav,
                R.string.track_type_21_description, R.drawable.ic_tracktype_21),
        Tetriary(22, R.string.track_type_22_title,
                R.string.track_type_22_title_nav,
                R.string.track_type_22_description, R.drawable.ic_tracktype_22),
        Unclassified(23, R.string.track_type_23_title,
                R.string.track_type_23_title_nav,
                R.string.track_type_23_description, R.drawable.ic_tracktype_23),
        Ramp(25, R.string.track_type_25_title,
                R.string.track_type_25_title_nav,
                R.string.track_type_25_description, R.drawable.ic_tracktype_25),

        UnderConstruction(29, R.string.track_type_29_title,
                R.string.track_type_29_title_nav,
                R.string.track_type_29_description, R.drawable.ic_tracktype_29),

        TrackMain(31, R.string.track_type_31_title,
                R.string.track_type_31_title_nav,
                R.string.track_type_31_description, R.drawable.ic_tracktype_31),
        TrackSecondary(41, R.string.track_type_41_title,
                R.string.track_type_41_title_nav,
                R.string.track_type_41_description, R.drawable.ic_tracktype_41),
        TrackDirty(42, R.string.track_type_42_title,
                R.string.track_type_42_title_nav,
                R.string.track_type_42_description, R.drawable.ic_tracktype_42),
        TrackVeryDirty(50, R.string.track_type_50_title,
                R.string.track_type_50_title_nav,
                R.string.track_type_50_description, R.drawable.ic_tracktype_50),
        TrackDamaged(60, R.string.track_type_60_title,
                R.string.track_type_60_title_nav,
                R.string.track_type_60_description, R.drawable.ic_tracktype_60),

        /**
         * Only title and navigation title are given here; the shorter constructor copies the title
         * id into descriptionId.
         */
        Residential(83, R.string.track_type_83_title,
                R.string.track_type_83_title_nav, R.drawable.ic_tracktype_83),

        Pedestrian(85, R.string.track_type_85_title,
                R.string.track_type_85_title_nav, R.drawable.ic_tracktype_85),

        /**
         * From here to the end the image id is 0 unless setImageId later assigns one.
         */
        FootwayEuNa(61, R.string.track_type_61_title,
                R.string.track_type_61_title_nav, 0),
        FootwaySigned(62, R.string.track_type_62_title,
                R.string.track_type_62_title_nav, 0),
        FootwayNoSigned(63, R.string.track_type_63_title,
                R.string.track_type_63_title_nav, 0),

        CobbledEuNa(64, R.string.track_type_64_title,
                R.string.track_type_64_title_nav, 0),
        CobbledSigned(65, R.string.track_type_65_title,
                R.string.track_type_65_title_nav, 0),
        CobbledNoSigned(66, R.string.track_type_66_title,
                R.string.track_type_66_title_nav, 0),

        TrailEuNa(67, R.string.track_type_67_title,
                R.string.track_type_67_title_nav, 0),
        TrailPrimarySigned(68, R.string.track_type_68_title,
                R.string.track_type_68_title_nav, 0),
        TrailSecondarySigned(69, R.string.track_type_69_title,
                R.string.track_type_69_title_nav, 0),
        TrailPrimaryNoSigned(70, R.string.track_type_70_title,
                R.string.track_type_70_title_nav, 0),
        TrailSecondaryNoSigned(71, R.string.track_type_71_title,
                R.string.track_type_71_title_nav, 0),

        TrailDirtyEuNa(72, R.string.track_type_72_title,
                R.string.track_type_72_title_nav, 0),
        TrailDirtyPrimarySigned(73, R.string.track_type_73_title,
                R.string.track_type_73_title_nav, 0),
        TrailDirtySecondarySigned(74, R.string.track_type_74_title,
                R.string.track_type_74_title_nav, 0),
        TrailDirtyPrimaryNoSigned(75, R.string.track_type_75_title,
                R.string.track_type_75_title_nav, 0),
        TrailDirtySecondaryNoSigned(76, R.string.track_type_76_title,
                R.string.track_type_76_title_nav, 0),

        NaturalLineSigned(77, R.string.track_type_77_title,
                R.string.track_type_77_title_nav, 0),
        NaturalLineNoSigned(78, R.string.track_type_78_title,
                R.string.track_type_78_title_nav, 0),;

        private int id;
        private int titleId;
        private int titleNavigationId;
        private int descriptionId;
        private int imageId;

        TrackTypeEnum(int id, int titleId, int titleNavigationId, int imageId) {
            // Reuses titleId as descriptionId, so getDescriptionId never returns 0 for these
            // constants.
            this(id, titleId, titleNavigationId, titleId, imageId);
        }

        TrackTypeEnum(int id, int titleId, int titleNavigationId, int descriptionId, int imageId) {
            this.id = id;
            this.titleId = titleId;
            this.titleNavigationId = titleNavigationId;
            this.descriptionId = descriptionId;
            this.imageId = imageId;
        }

        public int getId() {
            return id;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getTitleNavigationId() {
            return titleNavigationId;
        }

        public int getDescriptionId() {
            return descriptionId;
        }

        public int getImageId() {
            return imageId;
        }

        /**
         * Enum constants are process-wide singletons, so this change is seen by every later reader
         * of the constant, including rows TrackTypeAdapter builds afterwards.
         */
        public void setImageId(int imageId) {
			this.imageId = imageId;
		}

        /**
         * Example with signs supported: fromInt(0) first becomes 70, then the scan returns
         * TrailPrimaryNoSigned; fromInt(42) returns TrackDirty.
         */
        static public TrackTypeEnum fromInt (int type) {
            if (type == TrackType.NONE)
                type = TrackType.defaultIntType();
            for (TrackTypeEnum x : values()) {
                if (x.id == type)
                    return x;
            }
            // An unmatched id such as 99 yields defaultType(), which is None when the
            // configuration does not support signs.
            return TrackType.defaultType();
        }
    }

    /**
     * Source-only retention: the annotation is dropped at compile time and declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * One picker entry: a type entry has item set and separator false, while a separator entry has
     * a negative id, a null item and separator true.
     */
    public static class Item {
        public int id;
        public TrackTypeEnum item;
        public boolean separator;

        /**
         * Used only for separators; item stays null, so readers must check separator before
         * touching item.
         */
        Item (int id) {
            this.id = id;
            this.separator = true;
        }

        Item (TrackTypeEnum tr) {
            this.id = tr.getId();
            this.item = tr;
        }
    }

    public static class Items extends ArrayList<Item> {

    }
}
