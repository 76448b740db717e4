/*
 * Builds the text of a flat JSON object one pair at a time: each add call appends a name/value
 * pair to a shared buffer, and toString wraps that buffer in braces. String values pass through
 * WebClient.encode, while names are appended exactly as given.
 */
package sollerix.lib.db.lib;

import sollerix.lib.net.WebClient;

public class JsonCreator
{
    // Data
    private final StringBuilder builder = new StringBuilder();

    //
    // Public Methods
    //

    public void add(String name, String value)
    {
        // A null string adds no pair at all, so the key is left out of the output rather than
        // written as null.
        if (value == null)
            return;
        addComma();
        builder.append("\"").append(name).append("\":\"").append(WebClient.encode(value)).append("\"");
    }

    public void add(String name, boolean value)
    {
        addComma();
        builder.append("\"").append(name).append("\":").append(value ? "true" : "false");
    }

    public void add(String name, int value)
    {
        addComma();
        builder.append("\"").append(name).append("\":").append(value);
    }

    //
    // Private Methods
    //

    private void addComma()
    {
        // Only the first pair is written without a leading comma.
        if (builder.length() > 0)
            builder.append(",");
    }

    @Override
    public String toString()
    {
        return "{" + builder.toString() + "}";
    }
}
