/*
 * Writes XML straight to a Writer as the XmlPull calls arrive. It keeps only a stack of open
 * elements, the namespace-to-prefix map and the namespace declarations waiting for the next start
 * tag. A start tag is left open after its name so attributes can follow. The next text, child,
 * flush or end closes it with '>', or endTag turns it into an empty element. setOutput must come
 * first and resets this state, and endDocument closes every element still open before flushing.
 */
package sollerix.lib.exchange.kml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

/**
 * A plain XmlSerializer for the export files. Unlike the platform serializer it writes characters
 * outside the Basic Multilingual Plane (emoji in names) as they are, and drops characters that XML
 * 1.0 does not allow instead of failing. With the indent-output feature each element starts on its
 * own line, indented by its depth; elements holding text stay on one line.
 */
public class AdXmlSerializer implements XmlSerializer {

    /**
     * The only feature known here; setFeature throws for any other name.
     */
    private static final String FEATURE_INDENT = "http://xmlpull.org/v1/doc/features.html#indent-output";

    private Writer writer;
    private boolean indent;
    private boolean open;          // a start tag waits for its '>'
    private boolean text;          // the current element has text
    private final ArrayList<String[]> tags = new ArrayList<>();        // namespace, name, qualified name
    private final HashMap<String, String> prefixes = new HashMap<>();   // namespace -> prefix
    private final ArrayList<String> pending = new ArrayList<>();        // xmlns declarations for the next tag

    @Override
    public void setFeature(String name, boolean state) {
        if (!FEATURE_INDENT.equals(name)) {
            throw new IllegalStateException("Unsupported feature " + name);
        }
        indent = state;
    }

    @Override
    public boolean getFeature(String name) {
        // Reports false for any other name instead of throwing.
        return FEATURE_INDENT.equals(name) && indent;
    }

    @Override
    public void setProperty(String name, Object value) {
        // No properties are supported, so every call throws, and getProperty always returns null.
        throw new IllegalStateException("Unsupported property " + name);
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        // A null encoding defaults to UTF-8. Because of the BufferedWriter, output may stay in the
        // buffer until flush or endDocument is called.
        setOutput(new BufferedWriter(new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding)));
    }

    @Override
    public void setOutput(Writer writer) {
        // Drops all open tags, prefixes and queued declarations, so one serializer can be used for
        // several documents. The indent setting is kept.
        this.writer = writer;
        tags.clear();
        prefixes.clear();
        pending.clear();
        open = false;
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        // The encoding here only labels the declaration; the bytes are encoded by the writer
        // chosen in setOutput.
        writer.write("<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding) + "\"");
        if (standalone != null) {
            writer.write(" standalone=\"" + (standalone ? "yes" : "no") + "\"");
        }
        writer.write("?>");
    }

    @Override
    public void endDocument() throws IOException {
        // Closes from the innermost element outwards. For example, with a and b open it writes
        // </b> and then </a>. Each endTag removes the last entry, so the loop ends.
        while (tags.size() > 0) {
            String[] tag = tags.get(tags.size() - 1);
            endTag(tag[0], tag[1]);
        }
        flush();
    }

    @Override
    public void setPrefix(String prefix, String namespace) {
        // Declarations are queued rather than written, because they must appear as attributes of
        // the next start tag. The map entry takes effect at once and is only cleared by setOutput,
        // so a prefix stays bound for the rest of the document.
        prefixes.put(namespace, prefix);
        pending.add(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix);
        pending.add(namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        String prefix = prefixes.get(namespace);
        if (prefix == null && generatePrefix) {
            // Generated prefixes are n followed by the map size; for example, the first namespace
            // gets n0 when no prefix was set yet.
            prefix = "n" + prefixes.size();
            setPrefix(prefix, namespace);
        }
        return prefix;
    }

    @Override
    public int getDepth() {
        // Counts the elements started and not yet ended, which is also the indentation depth.
        return tags.size();
    }

    @Override
    public String getNamespace() {
        return tags.size() == 0 ? null : tags.get(tags.size() - 1)[0];
    }

    @Override
    public String getName() {
        return tags.size() == 0 ? null : tags.get(tags.size() - 1)[1];
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        // Closes the parent's start tag first, since a child means the parent can no longer be
        // written as an empty element.
        closeStart();
        // Indented by the depth before the push, so with indent on, the root element starts on a
        // new line with no spaces and its children get two spaces.
        newLine(tags.size());
        // Qualifying may generate and queue a new prefix declaration, so it must run before the
        // queued declarations are written below.
        String qName = qualify(namespace, name);
        writer.write('<');
        writer.write(qName);
        // open must be true before the loop, because attribute refuses to write outside a start
        // tag.
        open = true;
        for (int i = 0; i < pending.size(); i += 2) {
            // Each queued pair is the attribute name followed by the namespace URI, written as a
            // plain attribute without a namespace.
            attribute(null, pending.get(i), pending.get(i + 1));
        }
        pending.clear();
        // The qualified name is stored so that endTag writes the same prefix the start tag used.
        tags.add(new String[]{namespace, name, qName});
        // A new element starts without text, so if children follow, its end tag goes on a line of
        // its own.
        text = false;
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        if (!open) {
            // Stops an attribute from being written after a start tag has been closed, where it
            // would land inside content.
            throw new IllegalStateException("attribute outside a start tag");
        }
        writer.write(' ');
        // A namespaced attribute is prefixed the same way as an element.
        writer.write(qualify(namespace, name));
        writer.write("=\"");
        escape(value, true);
        writer.write('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // The arguments are not used; the innermost open element is always the one closed.
        String[] tag = tags.remove(tags.size() - 1);
        // Still open means nothing was written inside, so the element is written in its short
        // form, for example <Point />.
        if (open) {
            writer.write(" />");
            open = false;
        } else {
            // An element with text keeps its end tag on the same line, for example <name>A</name>.
            // An element with children gets its end tag on a new line, indented to its own depth.
            if (!text) {
                newLine(tags.size());
            }
            writer.write("</");
            writer.write(tag[2]);
            writer.write('>');
        }
        // The parent holds elements, so its end tag goes on a new line.
        text = false;
        return this;
    }

    @Override
    public XmlSerializer text(String value) throws IOException {
        // Closes a pending start tag so the text lands inside the element.
        closeStart();
        escape(value, false);
        // Marks the element as holding text, so its end tag follows directly without a line break.
        text = true;
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        // Copies the slice into a String and then escapes it the same way.
        return text(new String(buf, start, len));
    }

    @Override
    public void cdsect(String value) throws IOException {
        closeStart();
        // A "]]>" inside the value would end the section early. It is split across two sections:
        // "]]" stays in the first and ">" starts the second.
        writer.write("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        text = true;
    }

    @Override
    public void entityRef(String name) throws IOException {
        closeStart();
        // The name is written as given, without escaping.
        writer.write("&" + name + ";");
        text = true;
    }

    @Override
    public void processingInstruction(String value) throws IOException {
        closeStart();
        writer.write("<?" + value + "?>");
    }

    @Override
    public void comment(String value) throws IOException {
        closeStart();
        writer.write("<!--" + value + "-->");
    }

    @Override
    public void docdecl(String value) throws IOException {
        // No space is added after DOCTYPE, so the value has to begin with one.
        writer.write("<!DOCTYPE" + value + ">");
    }

    @Override
    public void ignorableWhitespace(String value) throws IOException {
        closeStart();
        // Written unescaped, and the text flag is left unchanged.
        writer.write(value);
    }

    @Override
    public void flush() throws IOException {
        // A waiting start tag gets its '>' first, so everything written so far is complete markup
        // when it is flushed.
        closeStart();
        writer.flush();
    }

    private void closeStart() throws IOException {
        if (open) {
            writer.write('>');
            open = false;
        }
    }

    private void newLine(int depth) throws IOException {
        // Without indent-output this adds nothing, so the document stays on one line.
        if (!indent) {
            return;
        }
        writer.write('\n');
        // Two spaces per level; for example, depth 3 gives a line break followed by six spaces.
        for (int i = 0; i < depth; i++) {
            writer.write("  ");
        }
    }

    private String qualify(String namespace, String name) {
        // A null or empty namespace means no prefix at all.
        if (namespace == null || namespace.length() == 0) {
            return name;
        }
        // Asked with generation on, so the prefix is never null.
        String prefix = getPrefix(namespace, true);
        return prefix.length() == 0 ? name : prefix + ":" + name;
    }

    /**
     * Writes the markup characters as entities (quotes too inside attributes) and leaves out
     * control characters, lone surrogates and U+FFFE/U+FFFF, which XML 1.0 forbids.
     */
    private void escape(String value, boolean attribute) throws IOException {
        // A null value writes nothing, yet text(null) still closes the start tag and marks the
        // element as holding text.
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&') {
                writer.write("&amp;");
            } else if (c == '<') {
                writer.write("&lt;");
            } else if (c == '>') {
                writer.write("&gt;");
            } else if (c == '"' && attribute) {
                writer.write("&quot;");
            } else if (attribute && (c == '\n' || c == '\r' || c == '\t')) {
                writer.write("&#" + (int) c + ";");
            } else if (Character.isHighSurrogate(c)) {
                // A valid pair is written as its two chars together, and the index skips the low
                // one. A high surrogate with no low one after it is dropped.
                if (i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) {
                    writer.write(c);
                    writer.write(value.charAt(++i));
                }
            } else if ((c >= 0x20 && c < 0xD800) || (c > 0xDFFF && c < 0xFFFE) || c == '\n' || c == '\r' || c == '\t') {
                writer.write(c);
            }
        }
    }
}
