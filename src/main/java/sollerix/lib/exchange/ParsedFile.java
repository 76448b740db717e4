/*
 * Contract for a parsed import file: its parsed content and its extension.
 */
package sollerix.lib.exchange;

public interface ParsedFile {
    ParsedObject getParsedObject();

    String getExtention();
}
