/*
 * Holds an author read from metadata. The scanner sets the name directly and fills the e-mail and
 * link through their getters.
 */
package sollerix.lib.exchange.gpx;

/**
 * A GPX person: name, e-mail (split into id and domain as GPX writes it) and link; the e-mail and
 * link are created when their getter is first called, like the objects of MetadataType.
 */
public class PersonType {

    protected String name = "";
    protected EmailType email;
    protected LinkType link;

    public EmailType getEmail() {
        // A person without an e-mail in the file keeps a null field until this is called. After
        // that it holds an empty EmailType.
        if (email == null) {
            email = new EmailType();
        }
        return email;
    }

    public LinkType getLink() {
        if (link == null) {
            link = new LinkType();
        }
        return link;
    }

    /**
     * An e-mail address "id@domain".
     */
    public static class EmailType {
        protected String id = "";
        protected String domain = "";
    }
}
