/*
 * Turns a DOM tree into a GpxType. visitDocument must run before getParsedObject; before that, the
 * result has empty lists and default metadata. Each element kind has its own visit method, which
 * walks the direct children with first and next and writes into the package-access fields of the
 * GPX types. The static DOM helpers skip non-element nodes and strip prefixes. They turn
 * unreadable numbers and times into 0, so bad values give zeros instead of an error.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.ParsedFile;
import sollerix.lib.exchange.ParsedObject;
import sollerix.lib.utils.DateTime;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks a parsed GPX 1.1 document and builds a GpxType from its metadata, wpt, rte and trk
 * elements. Names are matched without their namespace prefix; unknown elements are skipped.
 */
public class GpxScanner implements ParsedFile {

    private final Document document;
    /**
     * Filled only by visitDocument. A second call appends the same waypoints, routes and tracks
     * again and overwrites the metadata.
     */
    private final GpxType gpx = new GpxType();

    public GpxScanner(Document document) {
        this.document = document;
    }

    public void visitDocument() {
        Element root = document.getDocumentElement();
        // A root of any other name, such as a KML file, leaves the result empty. Because the
        // prefix is dropped, a root named gpx:gpx is accepted too.
        if (root == null || !"gpx".equals(name(root))) {
            return;
        }
        // Only direct children of the root are looked at, in document order, so every list keeps
        // file order.
        for (Element e = first(root); e != null; e = next(e)) {
            String n = name(e);
            if (n.equals("metadata")) {
                visitMetadata(e, gpx.metadata);
            } else if (n.equals("wpt")) {
                gpx.wpt.add(visitWpt(e));
            } else if (n.equals("rte")) {
                // Routes are read inline. Only name and rtept children are used, and each rtept
                // goes through visitWpt like a waypoint.
                RteType rte = new RteType();
                for (Element c = first(e); c != null; c = next(c)) {
                    if (name(c).equals("name")) {
                        rte.name = text(c);
                    } else if (name(c).equals("rtept")) {
                        rte.rtept.add(visitWpt(c));
                    }
                }
                gpx.rte.add(rte);
            } else if (n.equals("trk")) {
                gpx.trk.add(visitTrk(e));
            }
        }
    }

    @Override
    public ParsedObject getParsedObject() {
        return gpx;
    }

    @Override
    public String getExtention() {
        return ".gpx";
    }

    private TrkType visitTrk(Element e) {
        TrkType trk = new TrkType();
        // A later name or extensions element overwrites the earlier value, while every trkseg is
        // appended in order.
        for (Element c = first(e); c != null; c = next(c)) {
            String n = name(c);
            if (n.equals("name")) {
                trk.name = text(c);
            } else if (n.equals("extensions")) {
                // Garmin writes gpxx:TrackExtension/gpxx:DisplayColor, other programs a plain color.
                Element color = find(c, "DisplayColor");
                // find searches the whole extensions subtree depth first. So a DisplayColor at any
                // depth wins over a color element, even one that comes earlier.
                if (color == null) {
                    color = find(c, "color");
                }
                // With neither element present the colour stays null.
                if (color != null) {
                    trk.color = text(color);
                }
            } else if (n.equals("trkseg")) {
                // An empty trkseg still adds an empty segment.
                TrksegType seg = new TrksegType();
                for (Element p = first(c); p != null; p = next(p)) {
                    if (name(p).equals("trkpt")) {
                        seg.getTrkpt().add(visitWpt(p));
                    }
                }
                trk.trkseg.add(seg);
            }
        }
        return trk;
    }

    private WptType visitWpt(Element e) {
        // A missing lat or lon attribute gives "" from getAttribute, which parse turns into 0.
        // Such a point lands at 0,0 instead of being dropped.
        WptType w = new WptType(parse(e.getAttribute("lat")), parse(e.getAttribute("lon")));
        for (Element c = first(e); c != null; c = next(c)) {
            String n = name(c);
            if (n.equals("ele")) {
                // An ele that does not parse stays 0. RteType treats that same value as no
                // elevation.
                w.ele = parse(text(c));
            } else if (n.equals("time")) {
                // A time that DateTime cannot read is stored as 0.
                w.time = time(text(c));
            } else if (n.equals("name")) {
                w.name = text(c);
            } else if (n.equals("cmt")) {
                w.cmt = text(c);
            } else if (n.equals("desc")) {
                w.desc = text(c);
            } else if (n.equals("sym")) {
                w.sym = text(c);
            }
        }
        return w;
    }

    private void visitMetadata(Element e, MetadataType m) {
        // A metadata child that occurs more than once keeps the last value.
        for (Element c = first(e); c != null; c = next(c)) {
            String n = name(c);
            if (n.equals("name")) {
                m.setName(text(c));
            } else if (n.equals("desc")) {
                m.setDesc(text(c));
            } else if (n.equals("time")) {
                // Metadata time stays the raw text, unlike point times, which are converted to
                // milliseconds.
                m.setTime(text(c));
            } else if (n.equals("keywords")) {
                m.setKeywords(text(c));
            } else if (n.equals("link")) {
                visitLink(c, m.getLink());
            } else if (n.equals("copyright")) {
                CopyrightType copyright = m.getCopyright();
                // A missing author attribute gives an empty string, not null.
                copyright.author = c.getAttribute("author");
                for (Element p = first(c); p != null; p = next(p)) {
                    if (name(p).equals("year")) {
                        copyright.year = text(p);
                    } else if (name(p).equals("license")) {
                        copyright.license = text(p);
                    }
                }
            } else if (n.equals("bounds")) {
                BoundsType bounds = m.getBounds();
                // Each limit is parsed on its own, and a missing or unreadable one becomes 0.
                bounds.minlat = parse(c.getAttribute("minlat"));
                bounds.minlon = parse(c.getAttribute("minlon"));
                bounds.maxlat = parse(c.getAttribute("maxlat"));
                bounds.maxlon = parse(c.getAttribute("maxlon"));
            } else if (n.equals("author")) {
                PersonType author = m.getAuthor();
                for (Element p = first(c); p != null; p = next(p)) {
                    if (name(p).equals("name")) {
                        author.name = text(p);
                    } else if (name(p).equals("email")) {
                        // The address is copied as the two attributes GPX writes, and missing ones
                        // become empty strings.
                        author.getEmail().id = p.getAttribute("id");
                        author.getEmail().domain = p.getAttribute("domain");
                    } else if (name(p).equals("link")) {
                        visitLink(p, author.getLink());
                    }
                }
            }
        }
    }

    private void visitLink(Element e, LinkType link) {
        // A link without an href attribute gets an empty href.
        link.href = e.getAttribute("href");
        for (Element c = first(e); c != null; c = next(c)) {
            if (name(c).equals("text")) {
                link.text = text(c);
            } else if (name(c).equals("type")) {
                link.type = text(c);
            }
        }
    }

    /* DOM helpers, shared with the KML scanner */

    /**
     * The element name without a namespace prefix, e.g. "gpxx:DisplayColor" gives "DisplayColor".
     */
    public static String name(Node node) {
        String n = node.getNodeName();
        // With no colon, indexOf gives -1 and substring(0) keeps the whole name. Only the part
        // after the first colon is kept.
        return n.substring(n.indexOf(':') + 1);
    }

    public static Element first(Node parent) {
        // Returns null when the parent has no element child. Together with next, this lets the
        // loops above visit elements only.
        return sibling(parent.getFirstChild());
    }

    public static Element next(Node node) {
        return sibling(node.getNextSibling());
    }

    private static Element sibling(Node node) {
        // Steps past text, comment and other non-element nodes. The cast below cannot fail,
        // because the loop stops only on an element or on null.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * The first element with that name below parent, searched depth first; null when none.
     */
    public static Element find(Element parent, String name) {
        // Pre-order: a child is tested, then its whole subtree, then the next sibling. A deep
        // match under an earlier child therefore wins over a direct later child, and the parent
        // itself is never tested.
        for (Element c = first(parent); c != null; c = next(c)) {
            if (name(c).equals(name)) {
                return c;
            }
            Element found = find(c, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static String text(Element e) {
        // Joins all descendant text, so markup inside the element is flattened. trim drops the
        // line breaks and indentation that pretty-printed files put around values.
        return e.getTextContent().trim();
    }

    /**
     * A GPX time such as "2020-01-02T03:04:05Z" in milliseconds; other text gives 0.
     */
    private static long time(String value) {
        try {
            // Whatever DateTime throws is caught here, so one unreadable timestamp does not end
            // the scan.
            return new DateTime(value).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unparsable or empty text gives 0.
     */
    public static double parse(String value) {
        try {
            // A null value throws inside the try and also gives 0. For example, " 12.5 " gives
            // 12.5 and "abc" gives 0.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
