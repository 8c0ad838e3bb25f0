/*
 * Builds the whole file in memory before writing it. write scans the nodes for the bounding box
 * and the POI list, and gathers distinct tag strings for the header's POI and way tag tables. It
 * then lays out one tile per base-zoom tile in the box through writeTile, whose feature encoding
 * looks tags up by their index in those same tables. The tile index is written after all tiles,
 * because each offset depends on the bytes written before it, and the header's file-size field is
 * patched last. The small encoders at the end write big-endian fixed integers, variable-length
 * integers and length-prefixed UTF-8 strings.
 */
package sample;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes a town as a mapsforge binary map file (format version 4, as documented in
 * "Specification: Mapsforge Binary Map File Format"): one sub-file with base zoom 14 for zoom
 * levels 0-21, every object visible from the lowest level, single-delta way coordinates.
 * Named nodes and nodes with a house number become POIs; names carry their "name:xx"
 * translations in the multilingual form "name\rxx\btranslation".
 */
final class MapFileWriter {

    /**
     * Tiles are cut at BASE_ZOOM. MIN_ZOOM and MAX_ZOOM go into the sub-file entry and also bound
     * the per-tile zoom table.
     */
    private static final byte BASE_ZOOM = 14, MIN_ZOOM = 0, MAX_ZOOM = 21;

    private MapFileWriter() {
    }

    static void write(SampleTown town, File file) throws Exception {
        List<SampleTown.Node> pois = new ArrayList<>();
        List<String> poiTags = new ArrayList<>(), wayTags = new ArrayList<>();
        // Each bound starts at the opposite extreme so the first node sets all four. The box
        // covers every node, bare way nodes included, not just POIs.
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (SampleTown.Node n : town.nodes) {
            minLat = Math.min(minLat, n.lat); maxLat = Math.max(maxLat, n.lat);
            minLon = Math.min(minLon, n.lon); maxLon = Math.max(maxLon, n.lon);
            // Either tag qualifies a node, so an unnamed node with a house number is still a POI.
            if (n.tags.containsKey("name") || n.tags.containsKey("addr:housenumber")) {
                pois.add(n);
                collect(n.tags, poiTags);
            }
        }
        for (SampleTown.Way w : town.ways) {
            collect(w.tags, wayTags);
        }
        // Tile y grows southward, so the top row comes from maxLat and the bottom row from minLat.
        int left = MercatorProjection.longitudeToTileX(minLon, BASE_ZOOM);
        int right = MercatorProjection.longitudeToTileX(maxLon, BASE_ZOOM);
        int top = MercatorProjection.latitudeToTileY(maxLat, BASE_ZOOM);
        int bottom = MercatorProjection.latitudeToTileY(minLat, BASE_ZOOM);

        // tile data segment, row by row; the index points into it
        int tileCount = (right - left + 1) * (bottom - top + 1);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        long[] offsets = new long[tileCount];
        int t = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // Each index entry takes 5 bytes, so tile data starts after 5 * tileCount bytes;
                // e.g. with 4 tiles the first offset is 20.
                offsets[t++] = 5L * tileCount + tiles.size();
                writeTile(town, pois, poiTags, wayTags, x, y, tiles);
            }
        }
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        for (long offset : offsets) {
            // Five bytes per offset, high byte first (shifts 32, 24, 16, 8, 0). write keeps only
            // the low 8 bits of each shifted value.
            for (int shift = 32; shift >= 0; shift -= 8) {
                sub.write((int) (offset >> shift));
            }
        }
        tiles.writeTo(sub);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int4(header, 4);
        // Remembers where the 8-byte file size sits, so it can be patched once the total length is
        // known.
        long sizeAt = header.size();
        fixed(header, 0, 8); // file size, set below
        // A fixed creation time in milliseconds, so the same town always gives the same header
        // bytes.
        fixed(header, 1577836800000L, 8);
        int4(header, micro(minLat)); int4(header, micro(minLon));
        int4(header, micro(maxLat)); int4(header, micro(maxLon));
        fixed(header, 256, 2);
        string(header, "Mercator");
        header.write(0x40 | 0x20 | 0x10); // start position, start zoom, languages
        int4(header, micro((minLat + maxLat) / 2)); int4(header, micro((minLon + maxLon) / 2));
        // Start zoom level, which has to follow the start position because both flags are set.
        header.write(15);
        string(header, "en,de");
        tagList(header, poiTags);
        tagList(header, wayTags);
        // A single sub-file entry follows: base, minimum and maximum zoom, then its start address
        // and size.
        header.write(1);
        header.write(BASE_ZOOM); header.write(MIN_ZOOM); header.write(MAX_ZOOM);
        // The 16 covers the two 8-byte fields still to come, so headerEnd is the header's final
        // length.
        int headerEnd = header.size() + 16;
        // The sub-file starts after the 20-byte magic string, the 4-byte header length and the
        // header, hence 24 + headerEnd.
        fixed(header, 24 + headerEnd, 8);
        fixed(header, sub.size(), 8);

        byte[] head = header.toByteArray();
        long fileSize = 24 + head.length + sub.size();
        for (int i = 0; i < 8; i++) {
            // Patched big-endian, high byte first, matching fixed.
            head[(int) sizeAt + i] = (byte) (fileSize >> (56 - 8 * i));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The magic string is exactly 20 ASCII bytes, which together with the 4-byte length
            // gives the 24 used above.
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream length = new ByteArrayOutputStream();
            int4(length, head.length);
            length.writeTo(out);
            out.write(head);
            sub.writeTo(out);
        }
    }

    private static void writeTile(SampleTown town, List<SampleTown.Node> pois, List<String> poiTags,
                                  List<String> wayTags, int x, int y, ByteArrayOutputStream out) {
        double tileLat = MercatorProjection.tileYToLatitude(y, BASE_ZOOM);
        double tileLon = MercatorProjection.tileXToLongitude(x, BASE_ZOOM);
        double southLat = MercatorProjection.tileYToLatitude(y + 1, BASE_ZOOM);
        double eastLon = MercatorProjection.tileXToLongitude(x + 1, BASE_ZOOM);
        ByteArrayOutputStream poiData = new ByteArrayOutputStream(), wayData = new ByteArrayOutputStream();
        int poiCount = 0, wayCount = 0;
        for (SampleTown.Node n : pois) {
            // Bounds are half-open. A node exactly on the north or west edge belongs to this tile,
            // and one on the south or east edge to the neighbour, so no POI is written twice.
            if (n.lat > tileLat || n.lat <= southLat || n.lon < tileLon || n.lon >= eastLon) {
                continue;
            }
            poiCount++;
            // Stored relative to the tile's north-west corner in microdegrees, so latitude deltas
            // are zero or negative.
            signed(poiData, micro(n.lat - tileLat));
            signed(poiData, micro(n.lon - tileLon));
            features(poiData, n.tags, poiTags, false);
        }
        for (SampleTown.Way w : town.ways) {
            double north = -90, south = 90, west = 180, east = -180;
            for (SampleTown.Node n : w.nodes) {
                north = Math.max(north, n.lat); south = Math.min(south, n.lat);
                west = Math.min(west, n.lon); east = Math.max(east, n.lon);
            }
            // Unlike a POI, a way goes into every tile its bounding box overlaps, so a way
            // crossing a tile edge is stored in each of those tiles.
            if (north <= southLat || south > tileLat || east < tileLon || west >= eastLon) {
                continue; // bounding box outside the tile
            }
            wayCount++;
            ByteArrayOutputStream way = new ByteArrayOutputStream();
            way.write(0xff); way.write(0xff); // relevant for all 16 sub tiles
            features(way, w.tags, wayTags, true);
            unsigned(way, 1); // one coordinate block
            unsigned(way, w.nodes.size());
            SampleTown.Node first = w.nodes.get(0);
            // The first node is stored relative to the tile corner and the rest as differences of
            // rounded coordinates, so rounding errors don't build up along the way.
            signed(way, micro(first.lat - tileLat));
            signed(way, micro(first.lon - tileLon));
            for (int i = 1; i < w.nodes.size(); i++) {
                signed(way, micro(w.nodes.get(i).lat) - micro(w.nodes.get(i - 1).lat));
                signed(way, micro(w.nodes.get(i).lon) - micro(w.nodes.get(i - 1).lon));
            }
            // Each way is prefixed with its byte length, which is why it is assembled in its own
            // buffer first.
            unsigned(wayData, way.size());
            wayData.writeBytes(way.toByteArray());
        }
        if (poiCount + wayCount == 0) {
            return; // empty tile: same offset as the next one
        }
        // Zoom table with one pair of counts per level from 0 to 21. All objects go in the level-0
        // row, and the later rows add none.
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            unsigned(out, z == MIN_ZOOM ? poiCount : 0);
            unsigned(out, z == MIN_ZOOM ? wayCount : 0);
        }
        // The POI block's size comes before it, letting a reader skip straight to the ways.
        unsigned(out, poiData.size());
        out.writeBytes(poiData.toByteArray());
        out.writeBytes(wayData.toByteArray());
    }

    /** Special byte (layer 0 + 5, tag count), tag ids, flags and the flagged strings. */
    private static void features(ByteArrayOutputStream out, Map<String, String> tags, List<String> ids, boolean way) {
        List<Integer> tagIds = new ArrayList<>();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            // Ids are positions in the header's tag table. Tags that collect leaves out, such as
            // names and addresses, are not found and get no id.
            int id = ids.indexOf(e.getKey() + "=" + e.getValue());
            if (id >= 0) {
                tagIds.add(id);
            }
        }
        // The upper four bits hold the layer and the lower four the tag count, so the count must
        // stay below 16 to fit.
        out.write(5 << 4 | tagIds.size());
        for (int id : tagIds) {
            unsigned(out, id);
        }
        String name = tags.get("name");
        if (name != null) {
            for (Map.Entry<String, String> e : tags.entrySet()) {
                if (e.getKey().startsWith("name:")) {
                    // Translations are appended in tag order, e.g. name "Altstadt" with name:en
                    // "Old Town" becomes "Altstadt\ren\bOld Town".
                    name += "\r" + e.getKey().substring(5) + "\b" + e.getValue();
                }
            }
        }
        String house = tags.get("addr:housenumber");
        // Flag 0x80 marks a name and 0x40 a house number. The strings follow in that same order.
        out.write((name != null ? 0x80 : 0) | (house != null ? 0x40 : 0));
        if (name != null) {
            string(out, name);
        }
        if (house != null) {
            string(out, house);
        }
    }

    /** Every tag except names and addresses, which travel in their own fields. */
    private static void collect(Map<String, String> tags, List<String> into) {
        for (Map.Entry<String, String> e : tags.entrySet()) {
            String tag = e.getKey() + "=" + e.getValue();
            // Any key starting with "name" (so name:de too) or with "addr:" is left out.
            // Duplicates are skipped, so the list keeps the order of first appearance.
            if (!e.getKey().startsWith("name") && !e.getKey().startsWith("addr:") && !into.contains(tag)) {
                into.add(tag);
            }
        }
    }

    private static void tagList(ByteArrayOutputStream out, List<String> tags) {
        // A two-byte count, then each tag as a length-prefixed string.
        fixed(out, tags.size(), 2);
        for (String tag : tags) {
            string(out, tag);
        }
    }

    private static int micro(double degrees) {
        // Rounds to the nearest microdegree, e.g. 52.5200004 becomes 52520000.
        return (int) Math.round(degrees * 1e6);
    }

    private static void int4(ByteArrayOutputStream out, long value) {
        fixed(out, value, 4);
    }

    private static void fixed(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)));
        }
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        unsigned(out, utf8.length);
        out.write(utf8, 0, utf8.length);
    }

    /** VBE-U: 7 bits a byte, least significant first, high bit = more bytes follow. */
    private static void unsigned(ByteArrayOutputStream out, long value) {
        // E.g. 300 is written as 0xAC 0x02: the low seven bits (44) with the continue bit, then 2.
        while (value > 0x7f) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    /** VBE-S: like VBE-U, but the last byte holds 6 bits and the sign in bit 0x40. */
    private static void signed(ByteArrayOutputStream out, long value) {
        boolean negative = value < 0;
        long magnitude = Math.abs(value);
        // E.g. -100: the magnitude 100 exceeds 63, so 0xE4 (100 | 0x80) is written, then 0 | 0x40
        // = 0x40.
        while (magnitude > 0x3f) {
            out.write((int) (magnitude & 0x7f) | 0x80);
            magnitude >>>= 7;
        }
        out.write((int) magnitude | (negative ? 0x40 : 0));
    }
}
