/*
 * Sorted list of a JSON object's keys that parse as integers, kept in ascending numeric order and
 * rewritten by Integer.toString. For example, the keys "10", "2", "a" and "007" become "2", "7",
 * "10".
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class JsonKeys extends ArrayList<String>
{
    public JsonKeys(Iterator<String> keys)
    {
        ArrayList<Integer> keysInt = new ArrayList<Integer>();
        while (keys.hasNext())
        {
            try {
                // parseInt throws on a key that is not an integer, so such keys are dropped.
                keysInt.add(Integer.parseInt(keys.next()));
            } catch (Exception ex) { }
        }
        // The parsed ints are sorted instead of the strings, so that "10" comes after "2" rather
        // than before it.
        Collections.sort(keysInt, new Sorter());
        for (Integer key: keysInt)
        {
            add(Integer.toString(key));
        }
    }

    private int getInt(String value)
    {
        try { return Integer.parseInt(value); }
        catch (Exception ex) { return 0; }
    }

    private class Sorter implements Comparator<Integer>
    {
        @Override
        public int compare(Integer lhs, Integer rhs)
        {
            return lhs.compareTo(rhs);
        }
    }
}
