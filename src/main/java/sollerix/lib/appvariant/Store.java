/*
 * Immutable holder for three feature flags, maps, navigation and search, fixed in the constructor
 * and read through getters of the same names.
 */
package sollerix.lib.appvariant;

public class Store {

    private final boolean maps;
    private final boolean navigation;
    private final boolean search;

    public Store(boolean maps, boolean navigation, boolean search) {
        this.maps = maps;
        this.navigation = navigation;
        this.search = search;
    }

    public boolean maps() {return this.maps;}
    public boolean navigation() {return this.navigation;}
    public boolean search() {return this.search;}
}
