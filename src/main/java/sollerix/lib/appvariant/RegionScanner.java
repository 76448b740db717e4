/*
 * Builds a Regions list from the apps XML, reading first the downloaded copy at
 * Storage.getAppsXmlPath and, when that is missing or fails, the copy bundled in the app assets.
 * Parsing walks the root Document element's children in order. A time element becomes the list's
 * timestamp, each region element becomes a Region appended to the list, and each topoguide element
 * becomes an AdventureTag attached to its region through the group value. The document and target
 * list sit in static fields shared by the visit methods, which is why load is synchronized and the
 * visitors run only inside it.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.Debug;
import sollerix.lib.Shared;
import sollerix.lib.exchange.Exchange;
import sollerix.lib.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RegionScanner {

    /**
     * Both fields are set at the start of a load and read by every visit method; they keep the
     * last loaded document and list afterwards.
     */
    private static Document document;
    private static Regions regions;

    /**
     * The local flag is cleared first so a region list filled from the downloaded file is never
     * marked local; setLocal also empties the list, so every load starts from nothing. The parse
     * state is static, so loads from several threads (start menu, drawer, store) take turns.
     */
    public static synchronized void load(Regions target, boolean local) {

        regions = target;

        regions.setLocal(false);

        final File appsXml = new File(Storage.getAppsXmlPath());
        if (appsXml.exists()) {

            try {

                // Any exception while opening, parsing or visiting is only printed, and control
                // then falls through to the assets fallback below.
                final FileInputStream inputStream = new FileInputStream(appsXml);
                document = Exchange.createDocument(inputStream);
                // Returning here, only after a successful parse, keeps the assets copy from being
                // read as well.
                if (document != null) {

                    visitDocument();
                    return;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // With local true the caller wants the downloaded file only, so the list stays empty if
        // that file could not be used.
        if (local) {

            return;
        }

        // Marks the list as coming from the assets and empties it again, which drops anything a
        // visit of the downloaded file added before it threw.
        regions.setLocal(true);

        try {

            final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // The bundled copy is opened by the APPS_XML_FILE name and parsed with a default
            // DocumentBuilder rather than through Exchange.createDocument.
            document = builder.parse(AppBase.context().getAssets().open(Storage.APPS_XML_FILE));

            if (document != null) {

                visitDocument();
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {

            e.printStackTrace();
        }
    }

    private static void visitDocument() {

        final Element root = document.getDocumentElement();
        if (root == null) {
            return;
        }
        // A document whose root is not named Document adds nothing, so the list stays empty.
        if (!root.getTagName().equals("Document")) {
            return;
        }
        visitElement_Document(root);
    }

    /**
     * Visits the root's element children in document order and ignores any other tag name. Order
     * matters: a topoguide can attach only to regions already added, so one that appears before
     * its region element is dropped.
     */
    private static void visitElement_Document(Element node) {

        final NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {

            final Node current = nodes.item(i);
            if (current.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element element = (Element) current;

            switch (element.getTagName()) {

                case "time":
                    visitElement_Time(element);
                    break;

                case "region":
                    visitElement_Region(element);
                    break;

                case "topoguide":
                    visitElement_TopoGuide(element);
                    break;
            }
        }
    }

    /**
     * Expects text of dash-separated year, month, day, hour and minute, and any missing or
     * non-numeric part becomes 0 through getInt. The fields go to Calendar.set as they are, with
     * seconds at 0, in the device's default time zone. Example: text with only three parts sets
     * hour and minute to 0.
     */
    private static void visitElement_Time(Element child) {

        final String nodeValue = child.getChildNodes().item(0).getNodeValue();
        if (nodeValue == null) {
            return;
        }

        if (nodeValue.length() == 0) {
            return;
        }

        final String[] parts = nodeValue.split("-");
        final int year = getInt(parts, 0);
        final int month = getInt(parts, 1);
        final int dayOfMonth = getInt(parts, 2);
        final int hour = getInt(parts, 3);
        final int minute = getInt(parts, 4);

        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth, hour, minute, 0);

        // Dividing the milliseconds by 1000 means Regions.getTime is in seconds since the epoch.
        final long time = calendar.getTimeInMillis() / 1000L;
        regions.setTime(time);
    }

    /**
     * Returns 0 for an index outside the array or for text that isn't an int, so a short or
     * malformed time string never throws here. Example: for the parts "12" and "x", index 1 and
     * index 4 both give 0.
     */
    private static int getInt(String[] parts, int index) {

        if (index < 0 || index >= parts.length) {
            return 0;
        } else {
            try {
                return Integer.parseInt(parts[index]);
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    /**
     * Reads only the first child node's value. A null element, an element without children or a
     * child with no value gives an empty string, so the setters never receive null.
     */
    private static String getValue(Element node) {
        if (node == null) {
            return "";
        }
        if (node.getChildNodes().getLength() == 0) {
            return "";
        }
        final String nodeValue = node.getChildNodes().item(0).getNodeValue();
        if (nodeValue == null) {
            return "";
        }
        return nodeValue;
    }

    /**
     * Each region element becomes a new Region filled from its known child elements, and it is
     * appended even when some of them are absent; an id that isn't numeric stays 0.
     */
    private static void visitElement_Region(Element element) {

        Region region = new Region();

        final NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {

            final Node child = nodes.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final Element current = (Element) child;
            final String value = getValue(current);

            switch (current.getTagName()) {

                case "id":
                    region.setId(value);
                    break;

                case "tag":
                    region.setTag(value);
                    break;

                case "pos":
                    region.setPos(value);
                    break;

                case "icon":
                    region.setIcon(value);
                    break;

                case "name_gr":
                    region.setNameGr(value);
                    break;

                case "name_en":
                    region.setNameEn(value);
                    break;

                case "name_fr":
                    region.setNameFr(value);
                    break;
            }
        }

        regions.add(region);
    }

    /**
     * Builds an AdventureTag of type Adventures from a topoguide element. Its group value names
     * the region it belongs to, and addToRegion matches that value ignoring case; the tag is
     * dropped when no region matches or group is empty.
     */
    private static void visitElement_TopoGuide(Element element) {

        AdventureTag tag = new AdventureTag();
        tag.setType(Shared.AppType.Adventures);

        final NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {

            final Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final Element child = (Element) node;
            final String value = getValue(child);

            switch (child.getTagName()) {

                case "id":
                    tag.setId(value);
                    break;

                case "tag":
                    tag.setTag(value);
                    break;

                case "app":
                    tag.setApp(value);
                    break;

                case "icon":
                    tag.setIconKey(value);
                    break;

                case "debug":
                    tag.setDebug(value);
                    break;

                // New markers are honoured only when reading the downloaded file; while the assets
                // copy is being read this element is ignored.
                case "new":
                    if (!regions.isLocal()) {
                        tag.setNew(value);
                    }
                    break;

                case "status":
                    tag.setPlayStatus(value);
                    break;

                case "pos":
                    tag.setPos(value);
                    break;

                case "group":
                    tag.setRegion(value);
                    break;

                case "megagroup":
                    tag.setAppType(value);
                    break;

                case "url_en":
                    tag.setUrlEn(value);
                    break;

                case "url_fr":
                    tag.setUrlFr(value);
                    break;

                case "url_gr":
                    tag.setUrlGr(value);
                    break;

                case "app_name_en":
                    tag.setNameEn(value);
                    break;

                case "app_name_fr":
                    tag.setNameFr(value);
                    break;

                case "app_name_gr":
                    tag.setNameGr(value);
                    break;

                case "descr_gr":
                    tag.setDescriptionGr(value);
                    break;

                case "descr_en":
                    tag.setDescriptionEn(value);
                    break;

                case "descr_fr":
                    tag.setDescriptionFr(value);
                    break;

                case "info_gr":
                    tag.setInfoGr(value);
                    break;

                case "info_en":
                    tag.setInfoEn(value);
                    break;

                case "info_fr":
                    tag.setInfoFr(value);
                    break;
            }
        }

        // A tag marked debug is kept only while Debug.enabled() is true; otherwise it is dropped
        // before initedComplete runs.
        if (tag.isDebug() && !Debug.enabled()) {
            return;
        }

        // initedComplete runs after every child element has been applied, so it sees the fully set
        // tag.
        tag.initedComplete();
        regions.addToRegion(tag);
    }
}
