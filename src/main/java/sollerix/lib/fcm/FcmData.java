/*
 * Wraps the string map of a push message and parses its values on demand. When a numeric getter
 * fails, it falls back to a wider parse.
 */
package sollerix.lib.fcm;

import java.util.Map;

/**
 * The data pairs of a push message. Missing or malformed values read as "" or 0.
 */
public class FcmData
{
  private final Map<String, String> data;

  public FcmData(Map<String, String> data)
  {
    this.data = data;
  }

  public String getString(String key)
  {
    String value = data.get(key);
    return value == null ? "" : value;
  }

  public int getInt(String key)
  {
    // This is a narrowing cast, so values outside the int range wrap around instead of failing.
    return (int) getLong(key);
  }

  public long getLong(String key)
  {
    // "3.7" fails as a long, so it is read as the double 3.7 and truncated to 3. Text that is
    // neither kind of number gives 0.
    try { return Long.parseLong(getString(key).trim()); }
    catch (NumberFormatException e) { return (long) getDouble(key); }
  }

  public double getDouble(String key)
  {
    try { return Double.parseDouble(getString(key).trim()); }
    catch (NumberFormatException e) { return 0; }
  }
}
