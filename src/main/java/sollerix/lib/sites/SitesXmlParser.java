/*
 * Reads a sites XML file into Regions, each holding the sites that belong to it. open builds a
 * parser whose constructor reads the file at once through a DOM parse. visitDocument walks the
 * root's children and sends region and site elements to the matching visitor, and each site is
 * attached to an already-read region by id. Regions fill up as they are met, so a site is kept
 * only when its region came earlier in the document. Failures are printed and leave whatever was
 * read so far.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SitesXmlParser {
    private Regions regions;
    private ArrayList<String> arr;

    /**
     * Always returns a Regions object; a missing or unreadable file gives one with no regions.
     */
    public static Regions open(File file) {
        SitesXmlParser parser = new SitesXmlParser(file);
        return parser.getRegions();
    }

    private SitesXmlParser(File file) {
        arr = new ArrayList<>();
        regions = new Regions();

        // A missing file skips reading and leaves the Regions empty.
        if (!file.exists())
            return;

        FileInputStream stream = null;

        try {
            stream = new FileInputStream(file);

            this.read(stream);
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        finally {
            // The stream is closed whether or not reading succeeded.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public Regions getRegions() {
        return this.regions;
    }

    private void visitDocument(Document document) {
        Element ele = document.getDocumentElement();

        // Only a root element named "Document" is read; any other root gives no regions.
        if ((ele == null) || !ele.getTagName().equals("Document")) {
            return;
        }

        NodeList children = ele.getChildNodes();

        // Only direct children of the root are sent to a visitor, and elements with other tag
        // names are ignored.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            ele = (Element) node;

            if (ele.getTagName().equals("REGIONS")) {
                this.visitRegions(ele);
            }
            else if (ele.getTagName().equals("REGION")) {
                this.visitRegion(ele);
            }
            else if (ele.getTagName().equals("GEOLOGY")) {
                this.visitSites(ele);
            }
            else if (ele.getTagName().equals("POINT")) {
                this.visitSite(ele);
            }
        }
    }

    private void visitRegions(Element region) {
        NodeList children = region.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);

            // Every child, text nodes included, goes to visitRegion, which skips non-elements
            // itself.
            this.visitRegion(node);
        }
    }

    private void visitRegion(Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        Region region = new Region();
        String val;
        Element ele;

        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            ele = (Element) n;

            val = ele.getTextContent();

            // A lone "-" marks an empty field, so a numeric field holding "-" reads as 0.
            if (val.equals("-"))
                val = "";

            if (ele.getTagName().equals("ID")) {
                region.setId(readLong(val));
            }
            else if (ele.getTagName().equals("GRNAME")) {
                region.setNameGr(val);
            }
            else if (ele.getTagName().equals("ENNAME")) {
                region.setNameEn(val);
            }
        }

        // No field is required; the region is added with whatever tags were present.
        this.regions.add(region);
    }

    private void visitSites(Element site) {
        NodeList children = site.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            // Each site is guarded on its own, so one failing site does not stop the rest of the
            // group.
            try {
                this.visitSite(children.item(i));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void visitSite(Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        Site site = AppBase.instance().createSite();
        Element ele;
        String val;

        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            ele = (Element) n;

            val = ele.getTextContent();

            if (val.equals("-"))
                val = "";

            // The tag set depends on the Site class's XML type. Normal uses POS2, NAME, COMMENT,
            // POI_ID and TYPE_POI, and any other type uses the longer set below; tags from the
            // other set are ignored.
            if (Site.getXmlType() == Site.SiteXmlType.Normal) {
                if (ele.getTagName().equals("POS2")) {
                    site.setPosition(val);
                }
                else if (ele.getTagName().equals("NAME")) {
                    site.setName(val);
                }
                else if (ele.getTagName().equals("COMMENT")) {
                    site.setComments(val);
                }
                else if (ele.getTagName().equals("POI_ID")) {
                    site.setPoiId(val);
                }
                else if (ele.getTagName().equals("TYPE_POI")) {
                    site.setType(val);
                }
            } else {
                if (ele.getTagName().equals("ID")) {
                    site.setId(readLong(val));
                }
                else if (ele.getTagName().equals("TYPE")) {
                    site.setType(val);
                }
                else if (ele.getTagName().equals("GRNAME")) {
                    site.setNameGr(val);
                }
                else if (ele.getTagName().equals("ENNAME")) {
                    site.setNameEn(val);
                }
                else if (ele.getTagName().equals("REGION_ID")) {
                    site.setRegion(readLong(val));
                }
                else if (ele.getTagName().equals("GRSUBREGION")) {
                    site.setSubRegionGr(val);
                }
                else if (ele.getTagName().equals("ENSUBREGION")) {
                    site.setSubRegionEn(val);
                }
                else if (ele.getTagName().equals("CENTER_X")) {
                    site.setX(readDouble(val));
                }
                else if (ele.getTagName().equals("CENTER_Y")) {
                    site.setY(readDouble(val));
                }
                else if (ele.getTagName().equals("GRTITLE")) {
                    site.setTitleGr(val);
                }
                else if (ele.getTagName().equals("ENTITLE")) {
                    site.setTitleEn(val);
                }
                else if (ele.getTagName().equals("GRDESCRIPTION")) {
                    site.setDescriptionGr(val);
                }
                else if (ele.getTagName().equals("ENDESCRIPTION")) {
                    site.setDescriptionEn(val);
                }
                else if (ele.getTagName().equals("LEVEL")) {
                    site.setLevel(readInt(val));
                }
                else if (ele.getTagName().equals("PHOTO")) {
                    site.setPhotos(val);
                }
                else if (ele.getTagName().equals("GRURL")) {
                    site.setUrlGr(val);
                }
                else if (ele.getTagName().equals("ENURL")) {
                    site.setUrlEn(val);
                }
                else if (ele.getTagName().equals("ENHTMLPAGE")) {
                    site.setHtmlEn(val);
                }
                else if (ele.getTagName().equals("GRHTMLPAGE")) {
                    site.setHtmlGr(val);
                }
                else if (ele.getTagName().equals("ELEVATION")) {
                    site.setElevation(readInt(val));
                }
                else if (ele.getTagName().equals("ENPAGE_TITLE")) {
                    site.setPageEn(val);
                }
                else if (ele.getTagName().equals("GRPAGE_TITLE")) {
                    site.setPageGr(val);
                }
            }
        }

        // A site is attached only to a region already in the list; with no matching region it is
        // dropped. In the Normal format no REGION_ID tag is read, so the site keeps whatever
        // region a new Site starts with.
        Region region = this.regions.fromId(site.getRegion());

        if (region == null) {
            return;
        }

        region.getSites().add(site);
    }

    /**
     * When the parse yields no document, validateTypes is skipped. When the walk throws partway,
     * the exception is printed and validateTypes still runs on the regions read so far.
     */
    private void read(InputStream inputStream) {
        Document doc;

        try {
            doc = this.createDocument(inputStream);

            if (doc == null) {
                return;
            }

            visitDocument(doc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.regions.validateTypes();
    }

    /**
     * Returns null for a null stream or any parse failure, which read treats as nothing to load.
     */
    protected Document createDocument(InputStream inputStream) {
        if (inputStream == null) return null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the parsed document where the parser allows it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(inputStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Empty or unparseable text gives 0; for example "12a" and "" both read as 0.
     */
    private int readInt(String val) {
        if (val == null || val.length() == 0)
            return 0;

        try {
            return Integer.parseInt(val);
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Follows the same rule as readInt, for longs.
     */
    private long readLong(String val) {
        if (val == null || val.length() == 0)
            return 0;

        try {
            return Long.parseLong(val);
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Follows the same rule for doubles: "3.5" reads as 3.5, while "3,5" fails to parse and gives
     * 0.
     */
    private double readDouble(String val) {
        if (val == null || val.length() == 0)
            return 0;

        try {
            return Double.parseDouble(val);
        } catch (Exception ignored) {
        }

        return 0;
    }

}
