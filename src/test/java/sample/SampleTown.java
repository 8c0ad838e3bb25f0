/*
 * install copies the bundled OSM resource to a temporary file and parses it once with read into
 * lists of nodes and ways. That one model goes to both the map-file writer and the
 * address-database writer. The routing graph instead comes from GraphHopper reading the temporary
 * file directly, and zip then packs the graph directory. Ways hold the same Node objects as the
 * node list, so both writers see identical coordinates for a way's points.
 */
package sample;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The sample town (src/test/resources/sample/town.osm, a made-up place) laid out as the app's map
 * folder holds a map: "mapyourtown.map", "mapyourtown.smdb", the routing graph in "graph/" and the
 * same graph packed as "mapyourtown.ghz". Needs Android's SQLite, so it runs under Robolectric.
 */
public final class SampleTown {

    /**
     * Base name shared by the .map, .smdb and .ghz files.
     */
    public static final String NAME = "mapyourtown";

    /** An OSM node (tags empty for bare way nodes). */
    static final class Node {
        long id;
        double lat, lon;
        /**
         * A LinkedHashMap keeps tags in file order, which decides the order of tag ids and name
         * translations in the map file.
         */
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    /** An OSM way with its nodes in order. */
    static final class Way {
        long id;
        final List<Node> nodes = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    final List<Node> nodes = new ArrayList<>();
    final List<Way> ways = new ArrayList<>();

    private SampleTown() {
    }

    /** Writes the map, the address database, the graph and its archive into mapDir. */
    public static void install(File mapDir) throws Exception {
        mapDir.mkdirs();
        // The resource is copied out because read and the GraphHopper import both take a file
        // rather than a stream.
        File osm = File.createTempFile("town", ".osm");
        try (InputStream in = SampleTown.class.getResourceAsStream("/sample/town.osm")) {
            Files.copy(in, osm.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SampleTown town = read(osm);
        MapFileWriter.write(town, new File(mapDir, NAME + ".map"));
        AddressDbWriter.write(town, new File(mapDir, NAME + ".smdb"));
        File graph = new File(mapDir, "graph");
        importGraph(osm, graph);
        zip(graph, new File(mapDir, NAME + ".ghz"));
        // Deleted only after the graph import, which reads this file.
        osm.delete();
    }

    /** Parses the OSM XML file. */
    static SampleTown read(File osm) throws Exception {
        SampleTown town = new SampleTown();
        // getElementsByTagName searches the whole document, not just the root's direct children.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osm).getDocumentElement();
        Map<Long, Node> byId = new LinkedHashMap<>();
        NodeList list = root.getElementsByTagName("node");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Node n = new Node();
            n.id = Long.parseLong(e.getAttribute("id"));
            n.lat = Double.parseDouble(e.getAttribute("lat"));
            n.lon = Double.parseDouble(e.getAttribute("lon"));
            tags(e, n.tags);
            byId.put(n.id, n);
            town.nodes.add(n);
        }
        list = root.getElementsByTagName("way");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Way w = new Way();
            w.id = Long.parseLong(e.getAttribute("id"));
            NodeList refs = e.getElementsByTagName("nd");
            for (int j = 0; j < refs.getLength(); j++) {
                // All nodes are read before any way, so a way may refer to nodes that come after
                // it in the file. A ref to a node missing from the file adds null.
                w.nodes.add(byId.get(Long.parseLong(((Element) refs.item(j)).getAttribute("ref"))));
            }
            tags(e, w.tags);
            town.ways.add(w);
        }
        return town;
    }

    private static void tags(Element e, Map<String, String> into) {
        // This searches all descendants, so for a way it finds the tag children while skipping its
        // nd elements.
        NodeList tags = e.getElementsByTagName("tag");
        for (int j = 0; j < tags.getLength(); j++) {
            Element t = (Element) tags.item(j);
            // A repeated key keeps its last value.
            into.put(t.getAttribute("k"), t.getAttribute("v"));
        }
    }

    /** GraphHopper's own import, stored as the app loads it: forMobile, no CH. */
    static void importGraph(File osm, File graphDir) {
        // Builds car, bike and foot profiles. CH is off, and a minimum network size of 0 keeps
        // even tiny disconnected parts of the town's roads.
        GraphHopper hopper = new GraphHopperOSM().forMobile()
                .setDataReaderFile(osm.getAbsolutePath())
                .setEncodingManager(new EncodingManager("car,bike,foot"))
                .setGraphHopperLocation(graphDir.getAbsolutePath())
                .setCHEnabled(false)
                .setMinNetworkSize(0, 0);
        hopper.importOrLoad();
        // Closing releases the graph storage before zip reads its files.
        hopper.close();
    }

    private static void zip(File dir, File archive) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // Entries are flat: each file in the graph directory is stored under its own name,
            // without the folder.
            for (File f : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
