// Replacement (stubs/): writes the vector (mapsforge binary, version 3) map files of the servers' replacement for a box: the
// data's POIs (their "osm" tag, name, elevation) and trails ("highway=path" with their names) in one sub-file whose base zoom
// keeps the tile index small. Layout as in the mapsforge "Specification: Binary Map File Format".
package sollerix.test.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MapsforgeWriter {
    private static final String TRAIL_TAG = "highway=path";

    /** The .map file of the box {minLon, minLat, maxLon, maxLat} with the data inside it. */
    static byte[] write(StubData d, double[] box) {
        List<JsonObject> pois = new ArrayList<>();
        List<String> poiTags = new ArrayList<>();
        for (JsonObject p : d.pois)
            if (StubData.intersects(box, point(p))) {
                pois.add(p);
                if (!poiTags.contains(p.get("osm").getAsString()))
                    poiTags.add(p.get("osm").getAsString());
            }
        List<double[][]> ways = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (JsonObject t : d.trails) {
            double[][] p = StubData.points(t);
            if (StubData.intersects(box, StubData.bounds(p))) {
                ways.add(p);
                names.add(StubData.text(t, "names", StubData.EN));
            }
        }
        // the largest base zoom (up to 14) whose tile grid over the box is one row of at most 64 tiles: VTM places the blocks
        // of a grid with several rows wrongly in a query tile that holds the whole box
        int base = 14;
        while (base > 0 && (StubData.latTile(box[1], base) != StubData.latTile(box[3], base)
                || StubData.lonTile(box[2], base) - StubData.lonTile(box[0], base) >= 64))
            base--;
        int left = StubData.lonTile(box[0], base), top = StubData.latTile(box[3], base);
        int cols = StubData.lonTile(box[2], base) - left + 1, rows = StubData.latTile(box[1], base) - top + 1;

        // sub-file: tile index (5 bytes per tile, offsets from the sub-file start), then the tiles
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        long[] offsets = new long[cols * rows];
        int indexSize = 5 * offsets.length;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++) {
                offsets[row * cols + col] = indexSize + tiles.size();
                double[] tb = StubData.tileBox(base, left + col, top + row);
                List<JsonObject> tp = new ArrayList<>();
                for (JsonObject p : pois)
                    if (StubData.intersects(tb, point(p)))
                        tp.add(p);
                List<Integer> tw = new ArrayList<>();
                for (int w = 0; w < ways.size(); w++)
                    if (StubData.intersects(tb, StubData.bounds(ways.get(w))))
                        tw.add(w);
                if (tp.isEmpty() && tw.isEmpty())
                    continue; // an empty tile: its offset equals the next one
                int originLat = micro(tb[3]), originLon = micro(tb[0]);
                Out poiData = new Out();
                for (JsonObject p : tp) {
                    poiData.vbeS(micro(p.get("lat").getAsDouble()) - originLat);
                    poiData.vbeS(micro(p.get("lon").getAsDouble()) - originLon);
                    // Every POI here, like every way below, gets layer 0, stored as 5. The
                    // mapsforge writer takes the layer from the element's OSM layer tag.
                    poiData.write(5 << 4 | 1); // layer 0 (+5), one tag
                    poiData.vbeU(poiTags.indexOf(p.get("osm").getAsString()));
                    poiData.write(0x80 | (p.has("ele") ? 0x20 : 0));
                    poiData.string(StubData.text(p, "names", StubData.EN));
                    if (p.has("ele"))
                        poiData.vbeS(p.get("ele").getAsInt());
                }
                Out wayData = new Out();
                for (int w : tw) {
                    double[][] p = ways.get(w);
                    Out way = new Out();
                    way.write(0xff); // relevant for all 16 sub tiles
                    way.write(0xff);
                    way.write(5 << 4 | 1); // layer 0 (+5), one tag
                    way.vbeU(0);
                    way.write(0x80); // a name; one way data block, single delta encoding
                    way.string(names.get(w));
                    way.vbeU(1); // one coordinate block
                    way.vbeU(p.length);
                    int lat = originLat, lon = originLon;
                    for (double[] q : p) {
                        way.vbeS(micro(q[1]) - lat);
                        way.vbeS(micro(q[0]) - lon);
                        lat = micro(q[1]);
                        lon = micro(q[0]);
                    }
                    wayData.vbeU(way.size());
                    wayData.write(way.toByteArray());
                }
                Out tile = new Out();
                for (int z = 0; z <= 21; z++) { // zoom table: everything shows from the sub-file's lowest zoom on
                    tile.vbeU(z == 0 ? tp.size() : 0);
                    tile.vbeU(z == 0 ? tw.size() : 0);
                }
                tile.vbeU(poiData.size());
                tile.write(poiData.toByteArray());
                tile.write(wayData.toByteArray());
                tiles.writeBytes(tile.toByteArray());
            }
        Out sub = new Out();
        for (long o : offsets)
            sub.write(ByteBuffer.allocate(8).putLong(o).array(), 3, 5);
        sub.write(tiles.toByteArray());

        // header after the magic and the header-size field
        Out h = new Out();
        h.int4(3);
        int fileSizeAt = h.size();
        h.write(new byte[8]);
        h.write(ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array());
        for (double v : new double[]{box[1], box[0], box[3], box[2]})
            h.int4(micro(v));
        h.write(new byte[]{1, 0}); // tile size 256
        h.string("Mercator");
        h.write(0x04); // "created by" follows
        h.string("sollerix stub server");
        h.write(new byte[]{(byte) (poiTags.size() >> 8), (byte) poiTags.size()});
        for (String t : poiTags)
            h.string(t);
        h.write(new byte[]{0, 1});
        h.string(TRAIL_TAG);
        h.write(1); // one zoom interval: base, min 0, max 21, start, size
        h.write(new byte[]{(byte) base, 0, 21});
        byte[] magic = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
        long start = magic.length + 4 + h.size() + 16;
        h.write(ByteBuffer.allocate(16).putLong(start).putLong(sub.size()).array());
        byte[] header = h.toByteArray();
        System.arraycopy(ByteBuffer.allocate(8).putLong(start + sub.size()).array(), 0, header, fileSizeAt, 8);

        Out file = new Out();
        file.write(magic);
        file.int4(header.length);
        file.write(header);
        file.write(sub.toByteArray());
        return file.toByteArray();
    }

    private static double[] point(JsonObject p) {
        double lon = p.get("lon").getAsDouble(), lat = p.get("lat").getAsDouble();
        return new double[]{lon, lat, lon, lat};
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static final class Out extends ByteArrayOutputStream {
        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        void int4(int v) {
            write(ByteBuffer.allocate(4).putInt(v).array());
        }

        void vbeU(int v) {
            while ((v & ~0x7f) != 0) {
                write(v & 0x7f | 0x80);
                v >>>= 7;
            }
            write(v);
        }

        /** Signed: 7 bits per byte, the last byte holds 6 bits and the sign (0x40). */
        void vbeS(int v) {
            long a = Math.abs((long) v);
            while (a >= 0x40) {
                write((int) (a & 0x7f) | 0x80);
                a >>= 7;
            }
            write((int) a | (v < 0 ? 0x40 : 0));
        }

        void string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            vbeU(b.length);
            write(b);
        }
    }
}
