/*
 * Callback that takes an item index and returns a boolean result.
 */
package sollerix.lib.maps.layers;

public interface ActiveItem {
	boolean run(int index);
}
