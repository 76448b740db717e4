/*
 * Immutable pairing of an Adventure with a distance, both fixed at construction and exposed
 * through getters; the constructor is package-private, so only this package creates instances.
 */
package sollerix.lib.maps.layers.cluster;

import sollerix.lib.maps.data.adventures.Adventure;

public class ClusteredAdventure {

    private final Adventure adventure;

    /** Distance assigned to the Adventure within its cluster.
     */
    private final double distance;

    ClusteredAdventure(Adventure _adventure, double _distance){
        adventure = _adventure;
        distance = _distance;
    }

    public Adventure getAdventure() { return adventure; }
    public double getDistance() { return distance; }
}
