/*
 * Built from one JSON object. optInt turns a missing or non-numeric field into 0, which lies
 * outside the 1-based index range.
 */
package sollerix.lib.maps.data.adventures;

import org.json.JSONObject;

/**
 * A node of an adventure's path: the 1-based index of the path point it sits on and the land cover
 * (corine) code that starts there.
 */
public class Node {
    private final int arrId;
    private final int corine;

    public Node(JSONObject json) {
        arrId = json.optInt("arr_id");
        corine = json.optInt("corine");
    }

    public int getArrId() { return arrId; }

    public int getCorine() { return corine; }
}
