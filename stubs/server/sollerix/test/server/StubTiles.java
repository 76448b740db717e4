// Replacement (stubs/): the tile servers and images of the servers' replacement. Finds the tile that a provider's URL asks for
// (TMS, XYZ, WMTS, WMS box, Bing quadkey, Google parameters), answers 404 outside the provider's region (data/tiles.properties)
// and draws the tile: the provider's colour with the trails and POIs of the data on it. Also packs an area's tiles into the two
// map-zip formats that MapHandler unpacks, and draws the icons.
package sollerix.test.server;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import sollerix.test.server.StubServer.Request;
import sollerix.test.server.StubServer.Response;

final class StubTiles {

    static Properties config() {
        Properties p = new Properties();
        byte[] b = StubData.bytes("tiles.properties");
        try {
            if (b != null)
                p.load(new ByteArrayInputStream(b));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** The provider key of tiles.properties that serves this host, or null. */
    static String provider(Properties c, String host) {
        for (String k : c.stringPropertyNames())
            if (!k.startsWith("region.") && (host.equals(k) || host.endsWith("." + k)))
                return k;
        return null;
    }

    /** Answers a tile server's request; the host is one that provider() knows. */
    static Response tile(Request r, String host) {
        Properties c = config();
        String key = provider(c, host);
        String[] v = c.getProperty(key).split("\\s+");
        double[] region = numbers(c.getProperty("region." + v[1]));
        String all = r.path + (r.query == null ? "" : "?" + r.query);
        Map<String, String> q = StubHandlers.params(all.substring(all.indexOf(key.equals("google.com") ? "/vt/" : "?") + 1));
        double[] box = null;
        int[] zxy = null;
        Matcher m;
        switch (key) {
            case "m1.sollerix.fr":
                if ((m = match("^/tms/1\\.0\\.0/[^/]+/(\\d+)/(\\d+)/(\\d+)\\.png$", r.path)) != null)
                    zxy = new int[]{i(m, 1), i(m, 2), (1 << i(m, 1)) - 1 - i(m, 3)};
                break;
            case "openstreetmap.org":
                if ((m = match("^/(\\d+)/(\\d+)/(\\d+)\\.png$", r.path)) != null)
                    zxy = new int[]{i(m, 1), i(m, 2), i(m, 3)};
                break;
            case "googleapis.com":
                if ((m = match("!1i(\\d+)!2i(\\d+)!3i(\\d+)", all)) != null)
                    zxy = new int[]{i(m, 1), i(m, 2), i(m, 3)};
                break;
            case "virtualearth.net":
                if ((m = match("^/tiles/[a-z]([0-3]+)\\.", r.path)) != null) {
                    zxy = new int[]{m.group(1).length(), 0, 0};
                    for (char d : m.group(1).toCharArray()) {
                        zxy[1] = zxy[1] * 2 + ((d - '0') & 1);
                        zxy[2] = zxy[2] * 2 + ((d - '0') >> 1);
                    }
                }
                break;
            case "gis.ktimanet.gr":
                box = q.containsKey("BBOX") ? numbers(q.get("BBOX")) : null;
                break;
            default:
                zxy = ints(q, key.equals("wikimapia.org") ? new String[]{"zoom", "x", "y"}
                        : key.equals("google.com") ? new String[]{"z", "x", "y"} : new String[]{"TILEMATRIX", "TILECOL", "TILEROW"});
        }
        if (zxy != null && zxy[0] >= 0 && zxy[0] <= 22 && zxy[1] >= 0 && zxy[2] >= 0 && zxy[1] < 1 << zxy[0] && zxy[2] < 1 << zxy[0])
            box = StubData.tileBox(zxy[0], zxy[1], zxy[2]);
        if (box == null || box.length != 4 || !StubData.intersects(box, region))
            return Response.notFound(r);
        // JPEG or PNG is picked only by whether "jpeg" or "jpg" appears anywhere in the path or
        // query, not by what the real provider serves.
        boolean jpeg = all.toLowerCase().matches(".*(jpeg|jpg).*");
        // The tile is a flat provider colour with the data's trails and POIs drawn on it, not map
        // imagery.
        return new Response(200, jpeg ? "image/jpeg" : "image/png",
                draw(new StubData(), box, zxy != null, new Color(Integer.parseInt(v[0], 16)), jpeg ? "jpg" : "png"));
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m : null;
    }

    private static int i(Matcher m, int g) {
        return Integer.parseInt(m.group(g));
    }

    private static int[] ints(Map<String, String> q, String[] keys) {
        try {
            return new int[]{Integer.parseInt(q.get(keys[0])), Integer.parseInt(q.get(keys[1])), Integer.parseInt(q.get(keys[2]))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double[] numbers(String s) {
        try {
            String[] p = s.split(",");
            double[] d = new double[p.length];
            for (int k = 0; k < p.length; k++)
                d[k] = Double.parseDouble(p[k].trim());
            return d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double mercY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** A 256x256 image of the box (web mercator rows, or plain degrees for a WMS box) with the data's trails and POIs on it. */
    static byte[] draw(StubData d, double[] box, boolean mercator, Color background, String format) {
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 256, 256);
        g.setColor(background.darker());
        g.drawRect(0, 0, 255, 255);
        double top = mercator ? mercY(box[3]) : box[3], height = top - (mercator ? mercY(box[1]) : box[1]);
        double[] margin = {box[0] - 0.01, box[1] - 0.01, box[2] + 0.01, box[3] + 0.01};
        g.setColor(new Color(200, 30, 30));
        g.setStroke(new BasicStroke(2));
        for (JsonObject t : d.trails) {
            double[][] p = StubData.points(t);
            if (!StubData.intersects(StubData.bounds(p), margin))
                continue;
            int[] xs = new int[p.length], ys = new int[p.length];
            for (int k = 0; k < p.length; k++) {
                xs[k] = (int) Math.round((p[k][0] - box[0]) / (box[2] - box[0]) * 256);
                ys[k] = (int) Math.round((top - (mercator ? mercY(p[k][1]) : p[k][1])) / height * 256);
            }
            g.drawPolyline(xs, ys, p.length);
        }
        g.setColor(new Color(20, 60, 160));
        for (JsonObject p : d.pois) {
            double lon = p.get("lon").getAsDouble(), lat = p.get("lat").getAsDouble();
            int x = (int) Math.round((lon - box[0]) / (box[2] - box[0]) * 256);
            int y = (int) Math.round((top - (mercator ? mercY(lat) : lat)) / height * 256);
            g.fillOval(x - 3, y - 3, 7, 7);
        }
        g.dispose();
        return encode(im, format);
    }

    static byte[] encode(BufferedImage im, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // -------------------------------------------------------------------------------- map zips

    /** The tiles {z, x, y} that cover the entry's box at each of its zoom levels ("zoom": [min, max]). */
    static List<int[]> tiles(JsonObject entry) {
        double[] b = StubData.box(entry);
        int[] zoom = StubData.ints(entry.getAsJsonArray("zoom"));
        List<int[]> l = new ArrayList<>();
        for (int z = zoom[0]; z <= zoom[1]; z++)
            for (int y = StubData.latTile(b[3], z); y <= StubData.latTile(b[1], z); y++)
                for (int x = StubData.lonTile(b[0], z); x <= StubData.lonTile(b[2], z); x++)
                    l.add(new int[]{z, x, y});
        return l;
    }

    private static Color mapColour() {
        return new Color(Integer.parseInt(config().getProperty("m1.sollerix.fr", "dcecc8").split("\\s+")[0], 16));
    }

    /** The web format: a zip with the entries "layer/zz/xxx/xxx/xxx/yyy/yyy/yyy.png". */
    static byte[] zip(StubData d, JsonObject entry, String layer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Color colour = mapColour();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int[] t : tiles(entry)) {
                String x = String.format("%09d", t[1]), y = String.format("%09d", t[2]);
                zip.putNextEntry(new ZipEntry(String.format("%s/%02d/%s/%s/%s/%s/%s/%s.png", layer, t[0], x.substring(0, 3), x.substring(3, 6),
                        x.substring(6), y.substring(0, 3), y.substring(3, 6), y.substring(6))));
                zip.write(draw(d, StubData.tileBox(t[0], t[1], t[2]), true, colour, "png"));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The older packed format: version, name, min and max zoom, then per tile zoom, x, y, length and the PNG with its 8-byte
     * signature blanked (the reader puts it back), ended by a zero.
     */
    static byte[] packed(StubData d, JsonObject entry, String name, int version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] zoom = StubData.ints(entry.getAsJsonArray("zoom"));
        Color colour = mapColour();
        try {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.writeInt(version);
            out.writeInt(n.length);
            out.write(n);
            out.writeByte(zoom[0]);
            out.writeByte(zoom[1]);
            for (int[] t : tiles(entry)) {
                byte[] png = draw(d, StubData.tileBox(t[0], t[1], t[2]), true, colour, "png");
                for (int k = 0; k < 8; k++)
                    png[k] = 0;
                out.writeInt(t[0]);
                out.writeInt(t[1]);
                out.writeInt(t[2]);
                out.writeInt(png.length);
                out.write(png);
            }
            out.writeInt(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    // -------------------------------------------------------------------------------- icons

    /** "<tag>.svg" (also "region_<tag>.svg") for a tag of the data, or "<id>_old.png" / "<id>_new.png" for a KML style. */
    static Response icon(Request r, StubData d, String name) {
        Matcher m = match("^(?:region_)?([a-z0-9_]+)\\.svg$", name);
        if (m != null && d.entry(m.group(1)) != null) {
            // Every known tag gets the same generated SVG: a circle in a colour taken from the
            // tag's hash, with a white shape on it, not an icon of its own.
            String colour = String.format("#%06x", m.group(1).hashCode() & 0x7f7f7f);
            return Response.text(200, "image/svg+xml", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                    + "<circle cx=\"24\" cy=\"24\" r=\"22\" fill=\"" + colour + "\"/><path d=\"M8 34 L19 16 L26 27 L31 21 L40 34 Z\" fill=\"#fff\"/></svg>");
        }
        if ((m = match("^(\\d+)_(old|new)\\.png$", name)) != null) {
            BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            // KML style icons are plain 32x32 discs whose colour comes from the id, with the red
            // channel's top bit set for "new"; no other picture is drawn.
            g.setColor(new Color(Integer.parseInt(m.group(1)) * 0x2f4f6f & 0xffffff | (m.group(2).equals("new") ? 0x800000 : 0)));
            g.fillOval(2, 2, 28, 28);
            g.dispose();
            return new Response(200, "image/png", encode(im, "png"));
        }
        return Response.notFound(r);
    }
}
