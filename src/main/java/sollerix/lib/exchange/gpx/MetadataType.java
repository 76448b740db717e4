package sollerix.lib.exchange.gpx;

public class MetadataType {

    protected String name;
    protected String desc;
    protected PersonType author;
    protected CopyrightType copyright;
    protected LinkType link;
    protected String time;
    protected String keywords;
    protected BoundsType bounds;
    protected String extensions;

    /**
     * Strings start empty so that toString prints empty elements instead of "null"; the object
     * parts stay null until a getter creates them.
     */
    public MetadataType() {
        name = "";
        desc = "";
        time = "";
        keywords = "";
        extensions = "";
    }

    /**
     * Values are stored as given, so null strings here later print as "null" in toString.
     */
    public MetadataType(String name, String description, PersonType author, CopyrightType copyright, LinkType link, String time, String keywords, BoundsType bounds, String extensions) {
        this.name = name;
        this.desc = description;
        this.author = author;
        this.copyright = copyright;
        this.link = link;
        this.time = time;
        this.keywords = keywords;
        this.bounds = bounds;
        this.extensions = extensions;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String value) {
        desc = value;
    }

    /**
     * Creates and keeps a default PersonType on first access, so repeated calls return the same
     * object.
     */
    public PersonType getAuthor() {
        if (author == null) {
            author = new PersonType();
        }
        return author;
    }

    public CopyrightType getCopyright() {
        if (copyright == null) {
            copyright = new CopyrightType();
        }
        return copyright;
    }

    public LinkType getLink() {
        if (link == null) {
            link = new LinkType();
        }
        return link;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String value) {
        time = value;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String value) {
        keywords = value;
    }

    public BoundsType getBounds() {
        if (bounds == null) {
            bounds = new BoundsType();
        }
        return bounds;
    }

    public void setBounds(BoundsType value) {
        bounds = value;
    }

    public String getExtensions() {
        return extensions;
    }

    public void setExtensions(String value) {
        extensions = value;
    }

    @Override
    public String toString() {
        // Values are inserted without XML escaping, so characters such as & or < in a field pass
        // through as they are.
        StringBuilder result = new StringBuilder();

        result.append("<metadata>\n");
        result.append("   <name>" + name + "</name>\n");
        result.append("   <desc>" + desc + "</desc>\n");
        result.append("   <author>\n");
        // The getAuthor calls here create author if it is absent, which the direct
        // author.getLink() reads further down depend on; moving them after those reads would risk
        // a NullPointerException.
        result.append("      <name>" + getAuthor().name + "</name>\n");
        result.append("      <email\n");
        result.append("          id='" + getAuthor().getEmail().id + "'\n");
        result.append("          domain='" + getAuthor().getEmail().domain + "'\n");
        result.append("      />\n");
        result.append("      <link href='" + author.getLink().href + "'>\n");
        result.append("          <text>" + author.getLink().text + "</text>\n");
        result.append("          <type>" + author.getLink().type + "</type>\n");
        result.append("      </link>\n");
        result.append("   </author>\n");
        result.append("   <copyright author='" + getCopyright().author + "'>\n");
        result.append("       <year>" + getCopyright().year + "</year>\n");
        result.append("       <license>" + getCopyright().license + "</license>\n");
        result.append("   </copyright>\n");
        result.append("   <link href='" + getLink().href + "'>\n");
        result.append("       <text>" + getLink().text + "</text>\n");
        result.append("       <type>" + getLink().type + "</type>\n");
        result.append("   </link>\n");
        result.append("   <time>" + time + "</time>\n");
        result.append("   <keywords>" + keywords + "</keywords>\n");
        result.append("   <bounds\n");
        // getBounds creates a default BoundsType if none is set, so the four values printed come
        // from that object.
        result.append("       minlat='" + getBounds().minlat + "'\n");
        result.append("       minlon='" + getBounds().minlon + "'\n");
        result.append("       maxlat='" + getBounds().maxlat + "'\n");
        result.append("       maxlon='" + getBounds().maxlon + "'/>\n");
        result.append("   <extensions>" + extensions + "</extensions>\n");
        result.append("</metadata>\n");
        return result.toString();
    }
}
