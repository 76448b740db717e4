/*
 * Builds the JSON text of a versioned command message. toString writes the version, id and
 * command, then a data object made from the pairs collected by add. add replaces the value of an
 * existing key, so keys stay unique and keep the order in which they were first added. The
 * WebRequest is created with the object and exposed through getRequest; nothing here uses it.
 */
package sollerix.lib.db.lib;

import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebRequest;

import java.util.ArrayList;

public class JsonWebObject
{
    //
    // Constants
    //

    private static final int VERSION = 1;

    //
    // Nested Types
    //

    public static class Data extends ArrayList<JsonData>
    {
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // Joins the pairs with commas but adds no braces, because the outer toString supplies
            // them. An empty list therefore yields "data":{}.
            for (JsonData data: this)
            {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(data.toString());
            }
            return sb.toString();
        }
    }

    public static class JsonData
    {
        //
        // Data
        //

        private String key;
        private Object value;

        //
        // Constructor
        //

        JsonData()
        {
        }

        JsonData(String itemKey, Object itemValue)
        {
            key = itemKey;
            value = itemValue;
        }

        //
        // Public Methods
        //

        public String getKey()
        {
            return key;
        }

        public void setKey(String value)
        {
            key = value;
        }

        public Object getValue()
        {
            return value;
        }

        public void setValue(Object itemValue)
        {
            value = itemValue;
        }

        @Override
        public String toString()
        {
            // The key is written unescaped. Strings are quoted and passed through
            // WebClient.encode, and booleans and numbers are written bare. For example, key "n"
            // with Integer 5 gives "n":5.
            String format = "\"" + key + "\":";
            if (value instanceof String)
                return format + "\"" + WebClient.encode((String) value) + "\"";
            if (value instanceof Boolean)
                return format + (((Boolean) value) ? "true" : "false");
            if (value instanceof Integer)
                return format + Integer.toString((Integer) value);
            if (value instanceof Long)
                return format + Long.toString((Long) value);
            if (value instanceof Double)
                return format + Double.toString((Double) value);
            if (value instanceof Float)
                return format + Float.toString((Float) value);
            // Any other value, such as a JsonCreator, is inserted unquoted through its own
            // toString, so that text must already be valid JSON.
            return format + value.toString();
        }
    }

    //
    // Data
    //


    private String id;
    private String command;
    private final Data data = new Data();
    private final WebRequest request = new WebRequest();

    //
    // Constructor
    //

    public JsonWebObject()
    {
    }

    public JsonWebObject(String itemId, String itemCommand)
    {
        this();
        id = itemId;
        command = itemCommand;
    }

    //
    // Properties
    //

    public String getId()
    {
        return id;
    }

    public void setId(String value)
    {
        id = value;
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String value)
    {
        command = value;
    }

    //
    // Public Methods
    //

    public void add(String key, Object item)
    {
        // Check if Key is Present
        for (JsonData data: data)
        {
            // Check Key
            if (data.key.equals(key))
            {
                // Set Value and Exit
                data.value = item;
                // Returning here keeps at most one entry per key. A later add with the same key
                // overwrites the value in place, and the entry keeps its original position.
                return;
            }
        }
        // Add New Data
        data.add(new JsonData(key, item));
    }

    public Data getData()
    {
        return data;
    }

    public WebRequest getRequest()
    {
        return request;
    }

    @Override
    public String toString()
    {
        // id and command are quoted without encoding, so a null id is written as "null" inside
        // quotes. For example, id "7", command "get" and add("a", true) give
        // {"version":1,"id":"7","command":"get","data":{"a":true}}.
        return "{" +
                "\"version\":" + Integer.toString(VERSION) +
                ",\"id\":\"" + id + "\"" +
                ",\"command\":\"" + command + "\"" +
                ",\"data\":{" + data.toString() + "}" +
                "}";
    }

    public int getVersion()
    {
        return VERSION;
    }
}
