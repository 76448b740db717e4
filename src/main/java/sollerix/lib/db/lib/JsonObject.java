/*
 * Null-tolerant, read-only wrapper over org.json's JSONObject. Each getter checks the valid flag
 * and then the key, and returns an empty or zero value instead of throwing. Nested objects and
 * array elements come back wrapped again. This lets callers chain lookups, except through
 * getObject, which can return null.
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObject
{
    private JSONObject obj;
    /**
     * True only when obj holds a JSONObject. Every public method checks it before touching obj, so
     * obj may be null whenever it is false.
     */
    private boolean valid;

    public JsonObject(String text)
    {
        try
        {
            // getJson returns null for null, empty or unparsable text, which leaves valid false.
            obj = JsonDataObject.getJson(text);
            valid = obj != null;
        }
        catch (Exception ex) {}
    }

    private JsonObject(JSONObject item)
    {
        obj = item;
        valid = true;
    }

    private JsonObject(Object item)
    {
        // An array element that is not an object, such as a number or a string, gives a wrapper
        // with valid false. Such elements are kept rather than dropped, so getArray preserves the
        // array's length and positions.
        if (!(item instanceof JSONObject))
            return;
        obj = (JSONObject) item;
        valid = true;
    }

    //
    // Properties
    //

    public boolean getValid()
    {
        return valid;
    }

    //
    // Public Methods
    //


    public boolean has(String key)
    {
        if (!valid)
            return false;
        return obj.has(key) ? true : false;
    }

    public boolean getBoolean(String key)
    {
        if (!valid)
            return false;
        if (!obj.has(key))
            return false;
        try
        {
            return obj.getBoolean(key);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public int[] getIntArray(String key)
    {
        if (!valid)
            return new int[0];
        if (!obj.has(key))
            return new int[0];
        // optJSONArray gives null for a value that is not an array, and that case returns an empty
        // array.
        JSONArray inner = obj.optJSONArray(key);
        if (inner == null)
            return new int[0];
        int[] result = new int[inner.length()];
        // Elements that optInt cannot convert become 0. For example, [1,"x",3] gives {1,0,3}.
        for (int i = 0; i < inner.length(); i++)
            result[i] = inner.optInt(i);
        return result;
    }

    public double[] getDoubleArray(String key)
    {
        if (!valid)
            return new double[0];
        if (!obj.has(key))
            return new double[0];
        JSONArray inner = obj.optJSONArray(key);
        if (inner == null)
            return new double[0];
        double[] result = new double[inner.length()];
        // Here non-numeric elements become NaN through optDouble, not 0 as in getIntArray.
        for (int i = 0; i < inner.length(); i++)
            result[i] = inner.optDouble(i);
        return result;
    }

    public String getString(String key)
    {
        if (!valid)
            return "";
        if (!obj.has(key))
            return "";
        try
        {
            return obj.getString(key);
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public int getInt(String key)
    {
        if (!valid)
            return 0;
        if (!obj.has(key))
            return 0;
        try
        {
            return obj.getInt(key);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public long getLong(String key)
    {
        if (!valid)
            return 0;
        if (!obj.has(key))
            return 0;
        try
        {
            return obj.getLong(key);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public double getDouble(String key)
    {
        if (!valid)
            return 0;
        if (!obj.has(key))
            return 0;
        try
        {
            return obj.getDouble(key);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public JsonObject getObject(String key)
    {
        if (!valid)
            return null;
        if (!obj.has(key))
            return null;
        try
        {
            // Returns null when the value is missing or is not an object; otherwise returns a new
            // wrapper that is always valid.
            JSONObject item = obj.getJSONObject(key);
            if (item == null)
                return null;
            return new JsonObject(item);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public ArrayList<JsonObject> getArray(String key)
    {
        ArrayList<JsonObject> result = new ArrayList<JsonObject>();
        if (!valid)
            return result;
        if (!obj.has(key))
            return result;
        try
        {
            // A value that is not an array throws here, and the catch returns the empty list.
            JSONArray array = obj.getJSONArray(key);
            for (int i = 0; i < array.length(); i++)
                result.add(new JsonObject(array.get(i)));
            return result;
        }
        catch (Exception ex)
        {
            return result;
        }
    }
}
