/*
 * Base for data objects that fill themselves from org.json objects by reflection. init first
 * copies values into fields marked with JsonProperty, converting each one by the field's declared
 * type, and then calls initedComplete. After that it invokes each method marked with JsonMethod,
 * passing the named string value. The lenient getters for JSONObject and Cursor return an empty
 * string, false or zero instead of throwing. The static getJson overloads parse text or a file
 * into a JSONObject and return null when that fails.
 */
package sollerix.lib.db.lib;

import sollerix.lib.MultiLanguage;
import sollerix.lib.maps.data.adventures.Adventure;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonDataObject extends MultiLanguage
{

    //
    // Construction
    //

    protected Object clone(Object obj)
    {
        // Copies each non-null field declared on the runtime class onto obj. Fields typed
        // ArrayList, or typed as a direct ArrayList subclass, are skipped. Inherited fields are
        // never visited, because getDeclaredFields covers only that one class. A null value leaves
        // obj's field unchanged, and a field that fails is logged and skipped.
        for (Field field : this.getClass().getDeclaredFields())
        {
            try
            {
                if (field.getType() == ArrayList.class || field.getType().getSuperclass() == ArrayList.class)
                    continue;
                if (!field.isAccessible())
                    field.setAccessible(true);
                Object object = field.get(this);
                if (object != null)
                    field.set(obj, object);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return obj;
    }

    protected void init(JSONObject item)
    {
        // A null item leaves the object untouched, and initedComplete is not called either.
        if (item == null)
            return;
        // Fields are filled before methods are invoked. initedComplete runs between the two steps,
        // from inside initFields.
        Class<?> clazz = this.getClass();
        initFields(item, clazz);
        initMethods(item, clazz);
    }

    private void initFields(JSONObject item, Class<?> clazz)
    {
        // Fields
        for (Field field : clazz.getDeclaredFields())
        {
            Object object = null;
            JsonProperty property = null;
            try
            {
                property = field.getAnnotation(JsonProperty.class);
            }
            catch (Exception ex)
            {
            }
            // Fields without JsonProperty keep their current values.
            if (property != null)
            {
                try
                {
                    String name = property.Name();
                    // The converter is chosen by the field's declared type. A missing key still
                    // gives a non-null boxed "", false or 0, so it overwrites the field's default.
                    // For example, an int field whose key is absent becomes 0. A field of any
                    // unlisted type leaves object null and is not touched.
                    if (field.getType() == String.class)
                        object = getString(item, name);
                    else if (field.getType() == Boolean.class || field.getType() == boolean.class)
                        object = getBoolean(item, name);
                    else if (field.getType() == Integer.class || field.getType() == int.class)
                        object = getInt(item, name);
                    else if (field.getType() == Long.class || field.getType() == long.class)
                        object = getLong(item, name);
                    else if (field.getType() == Double.class || field.getType() == double.class)
                        object = getDouble(item, name);
                    else if (field.getType() == Adventure.LoopType.class)
                        object = Adventure.LoopType.getValue(getInt(item, name));
                    else if (field.getType() == Adventure.ActivityType.class)
                        object = Adventure.ActivityType.fromInt(getInt(item, name));
                    // Assignment is skipped only for an unlisted field type, or when the LoopType
                    // or ActivityType conversion itself returns null.
                    if (object != null)
                    {
                        if (!field.isAccessible())
                            field.setAccessible(true);
                        field.set(this, object);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        // Runs once per init, after every annotated field is set but before any annotated method
        // is invoked. Subclass code here therefore cannot rely on values set through JsonMethod.
        initedComplete();
    }

    private void initMethods(JSONObject item, Class<?> clazz)
    {
        // Methods
        for (Method method : clazz.getDeclaredMethods())
        {
            JsonMethod jms = null;
            try
            {
                jms = method.getAnnotation(JsonMethod.class);
            }
            catch (Exception ex)
            {
            }
            if (jms != null)
            {
                try
                {
                    // Each annotated method receives the value as a String, or "" when the key is
                    // absent. If the method cannot accept a single String, invoke throws; the
                    // error is logged and that method is skipped.
                    String text = getString(item, jms.Name());
                    if (!method.isAccessible())
                        method.setAccessible(true);
                    method.invoke(this, text);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected String getTextFromObject(JSONObject obj, String name)
    {
        // Reads the "text" member of the object stored under name. A null obj, a missing or
        // non-object member, or a missing text member all yield "".
        if (obj == null)
            return "";
        JSONObject nested;
        try
        {
            nested = obj.getJSONObject(name);            
        }
        catch (Exception ex)
        {
            return "";
        }
        return getString(nested, "text");
    }


    public JSONObject getObject(JSONObject obj, String name)
    {
        // Every exception is swallowed, so a null obj, an absent key or a value that is not an
        // object all return null.
        try
        {
            return obj.getJSONObject(name);            
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public JSONArray getArray(JSONObject obj, String name)
    {
        // Same lenient rule as getObject: null is returned unless the value is a JSONArray.
        try
        {
            return obj.getJSONArray(name);            
        }
        catch (Exception ex)
        {
        }
        return null;
    }
    
    public String getString(JSONObject item, String name)
    {
        if (item == null)
            return "";
        // The has check returns the empty result before the typed read is attempted. A value the
        // typed read rejects also falls through to the catch.
        if (!item.has(name))
            return "";
        try
        {
            return item.getString(name);
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Follows the same pattern as getString, with false as the fallback.
     */
    public boolean getBoolean(JSONObject item, String name)
    {
        if (item == null)
            return false;
        if (!item.has(name))
            return false;
        try
        {
            return item.getBoolean(name);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * The numeric getters follow the same pattern, giving 0 for a null item, an absent key or a
     * value that cannot be converted.
     */
    public int getInt(JSONObject item, String name)
    {
        if (item == null)
            return 0;
        if (!item.has(name))
            return 0;
        try
        {
            return item.getInt(name);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public long getLong(JSONObject item, String name)
    {
        if (item == null)
            return 0;
        if (!item.has(name))
            return 0;
        try
        {
            return item.getLong(name);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public double getDouble(JSONObject item, String name)
    {
        if (item == null)
            return 0;
        if (!item.has(name))
            return 0;
        try
        {
            return item.getDouble(name);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    protected String getString(Cursor cursor, String name)
    {
        // Reads from the cursor's current row. Any exception during the column lookup or the read
        // yields "".
        try
        {
            return cursor.getString(cursor.getColumnIndex(name));
        }
        catch (Exception ex)
        {
        }
        return "";
    }

    protected int getInt(Cursor cursor, String name)
    {
        try
        {
            return cursor.getInt(cursor.getColumnIndex(name));
        }
        catch (Exception ex)
        {
        }
        return 0;
    }

    protected long getLong(Cursor cursor, String name)
    {
        try
        {
            return cursor.getLong(cursor.getColumnIndex(name));
        }
        catch (Exception ex)
        {
        }
        return 0;
    }

    protected double getDouble(Cursor cursor, String name)
    {
        try
        {
            return cursor.getDouble(cursor.getColumnIndex(name));
        }
        catch (Exception ex)
        {
        }
        return 0;
    }

    protected float getFloat(Cursor cursor, String name)
    {
        try
        {
            return cursor.getFloat(cursor.getColumnIndex(name));
        }
        catch (Exception ex)
        {
        }
        return 0;
    }

    protected boolean getBoolean(Cursor cursor, String name)
    {
        try
        {
            // Booleans are stored as integers and only values above zero count as true, so 1 gives
            // true while 0 and -1 give false.
            return cursor.getInt(cursor.getColumnIndex(name)) > 0;
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    public static JSONObject getJson(String jsonString)
    {
        JSONObject obj = null;
        // Null or empty text returns null without logging. Text that cannot be parsed is logged
        // and also returns null.
        if (jsonString == null || jsonString.length() == 0)
            return obj;
        try
        {
            obj = new JSONObject(jsonString);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return obj;
    }

    public static JSONObject getJson(File jsonFile)
    {
        // A file that does not exist returns null before any read is attempted.
        if (!jsonFile.exists())
            return null;
        StringBuilder sb = new StringBuilder();
        try
        {
            FileReader reader = new FileReader(jsonFile);
            BufferedReader r = new BufferedReader(reader);
            String line;
            // readLine drops line terminators and the lines are joined with nothing between them,
            // which JSON whitespace rules allow. If reading fails, the exception is swallowed and
            // whatever was read so far is still parsed.
            while ((line = r.readLine()) != null)
                sb.append(line);
            r.close();
            reader.close();
        }
        catch (Exception ex)
        {
        }
        return getJson(sb.toString());
    }

    public static JSONObject getJson(File jsonFile, String name)
    {
        JSONObject mainObj = getJson(jsonFile);
        if (mainObj == null)
            return null;
        try
        {
            // The cast fails for a member that is not an object, and get fails for an absent
            // member. Both failures end in the catch and return null.
            return (JSONObject) mainObj.get(name);
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Hook that init calls once the annotated fields have been assigned and before any annotated
     * methods run.
     */
    public abstract void initedComplete();
}
