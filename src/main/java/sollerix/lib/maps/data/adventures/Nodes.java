/*
 * Builds a list of Node objects, one per value of a JSON object. A null object gives an empty
 * list. A key whose value is not a JSON object, or which the Node constructor rejects, is skipped.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;

import java.util.ArrayList;

import org.json.JSONObject;

public class Nodes extends ArrayList<Node> {
    private static final long serialVersionUID = -1873537219255972500L;

    public Nodes() {

    }

    public Nodes(JSONObject jsonObject) {
        super();
        if (jsonObject == null) {
            return;
        }
        JsonKeys keys = new JsonKeys(jsonObject.keys());
        for (String key : keys) {
            try {
                JSONObject jObject = jsonObject.getJSONObject(key);
                Node node = new Node(jObject);
                super.add(node);
            } catch (Exception e) {
                continue;
            }
        }

    }
}
