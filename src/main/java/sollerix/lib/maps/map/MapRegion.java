/*
 * Lists the map regions, each with a numeric id, a country code and language codes, and maps an id
 * or a code back to a region, falling back to Global when none matches.
 */
package sollerix.lib.maps.map;

public enum MapRegion {

    Global(0, "-", new String[]{"en"}),
    Greece(1, "gr", new String[]{"en", "el"}),
    France(2, "fr", new String[]{"en", "fr"});

    private int id;
    private String country;
    private String[] languages;

    private MapRegion(int id, String country, String[] languages) {

        this.id = id;
        this.country = country;
        this.languages = languages;

    }

    public int getId() {

        return id;
    }

    public String getCountry() {

        return country;
    }

    public String[] getLanguages() {

        return languages;
    }

    /**
     * Linear search over values(); an unknown id returns Global rather than null.
     */
    public static MapRegion get(int id) {

        for (MapRegion region : MapRegion.values()) {

            if (region.getId() == id)
                return region;
        }

        return Global;
    }

    /**
     * A null country matches no region and so returns Global.
     */
    public static MapRegion get(String country) {

        for (MapRegion region : MapRegion.values()) {

            if (region.getCountry().equals(country))
                return region;
        }

        return Global;
    }


}
