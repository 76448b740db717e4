/*
 * Plain holder written directly by the GPX scanner through package access.
 */
package sollerix.lib.exchange.gpx;

/**
 * A GPX link: the href attribute with its optional text and MIME type; the strings start as "".
 */
public class LinkType {

    protected String href = "";
    protected String text = "";
    protected String type = "";
}
