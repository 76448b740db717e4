/*
 * Plain holder whose fields the GPX scanner in this package writes directly while reading
 * metadata.
 */
package sollerix.lib.exchange.gpx;

/**
 * GPX copyright: the author attribute, the year and the licence link; the strings start as "".
 */
public class CopyrightType {

    protected String author = "";
    protected String year = "";
    protected String license = "";
}
