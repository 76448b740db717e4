/*
 * Maps each trail sign kind to the asset id of its image, and resolves an asset id string back to
 * a kind. getType normalizes the input and scans the constants in declaration order, falling back
 * to None when nothing matches.
 */
package sollerix.lib.tracking;

public class TrailSignType {
    /**
     * Several constants share one asset id: RedSquare and RedSquareNf both use simansi_red_square,
     * and so do the Blue and Green pairs, while Yellow, Orange and Purple have their own _nf ids.
     */
    public enum Type {
        None("simansi_no_mark"),
        RedCircle("simansi_red_cycle"),
        RedRomvos("simansi_red_romvos"),
        RedSquare("simansi_red_square"),
        RedSquareNf("simansi_red_square"),
        RedTriangle("simansi_red_triangle"),
        RedSimadi("simansi_red_simadia"),
        BlueCircle("simansi_blue_cycle"),
        BlueRomvos("simansi_blue_romvos"),
        BlueSquare("simansi_blue_square"),
        BlueSquareNf("simansi_blue_square"),
        BlueTriangle("simansi_blue_triangle"),
        BlueSimadi("simansi_blue_simadia"),
        GreenCircle("simansi_green_cycle"),
        GreenRomvos("simansi_green_romvos"),
        GreenSquare("simansi_green_square"),
        GreenSquareNf("simansi_green_square"),
        GreenTriangle("simansi_green_triangle"),
        GreenSimadi("simansi_green_simadia"),
        YellowCircle("simansi_yellow_cycle"),
        YellowRomvos("simansi_yellow_romvos"),
        YellowSquare("simansi_yellow_square"),
        YellowSquareNf("simansi_yellow_square_nf"),
        YellowTriangle("simansi_yellow_triangle"),
        YellowSimadi("simansi_yellow_simadia"),
        OrangeCircle("simansi_orange_cycle"),
        OrangeRomvos("simansi_orange_romvos"),
        OrangeSquare("simansi_orange_square"),
        OrangeSquareNf("simansi_orange_square_nf"),
        OrangeTriangle("simansi_orange_triangle"),
        OrangeSimadi("simansi_orange_simadia"),
        PurpleCircle("simansi_purple_cycle"),
        PurpleRomvos("simansi_purple_romvos"),
        PurpleSquare("simansi_purple_square"),
        PurpleSquareNf("simansi_purple_square_nf"),
        PurpleTriangle("simansi_purple_triangle"),
        PurpleSimadi("simansi_purple_simadia"),
        Omicron2("simansi_o2"),
        Omicron3("simansi_o3"),
        Omicron22("simansi_o22"),
        Omicron31("simansi_o31"),
        Omicron32("simansi_o32"),
        Omicron33("simansi_o33"),
        Epsilon4("simansi_e4"),
        Epsilon6("simansi_e6"),
        ;

        private String assetId;

        Type(String assetId) {
            this.assetId = assetId;
        }

        public String getAssetId() {
            return assetId;
        }

        /**
         * Returns None for null or for any id that matches no constant. The first constant in
         * declaration order wins, so simansi_red_square yields RedSquare and never RedSquareNf.
         */
        public static Type getType(String assetId) {
            if (assetId == null)
                return None;

            // Trims, lowercases with the default locale and rewrites _dots to _simadia, so "
            // simansi_Blue_Dots " becomes simansi_blue_simadia and resolves to BlueSimadi.
            assetId = assetId.trim().toLowerCase().replace("_dots", "_simadia");
            for (Type type : values()) {
                if (type.getAssetId().equals(assetId))
                    return type;
            }
            return None;
        }
    }

}
