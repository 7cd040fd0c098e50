// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// reads and writes GPX tracks through DOM; each extension parser reads and writes the <extensions> children
// of the gpx, trk and trkpt elements, and its data is kept in the beans under the parser's id.
package org.alternativevision.gpx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.alternativevision.gpx.beans.Extension;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.alternativevision.gpx.extensions.IExtensionParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GPXParser {
    private final ArrayList<IExtensionParser> extensionParsers = new ArrayList<>();

    public void addExtensionParser(IExtensionParser parser) {
        extensionParsers.add(parser);
    }

    /** Returns null when the root element is not {@code <gpx>}. The points of all segments of a track are joined. */
    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        if (!"gpx".equals(root.getNodeName())) {
            return null;
        }
        GPX gpx = new GPX();
        if (root.hasAttribute("creator")) {
            gpx.setCreator(root.getAttribute("creator"));
        }
        // Only trk and extensions children of the root are read here, so any wpt and rte elements
        // are skipped; the library's parser also reads waypoints and routes into the GPX bean, and
        // this stub never calls parseRouteExtension.
        for (Node node : children(root)) {
            if ("trk".equals(node.getNodeName())) {
                if (gpx.getTracks() == null) {
                    gpx.setTracks(new HashSet<>());
                }
                gpx.getTracks().add(parseTrack(node));
            } else if ("extensions".equals(node.getNodeName())) {
                parseExtensions(node, gpx, IExtensionParser::parseGPXExtension);
            }
        }
        return gpx;
    }

    private Track parseTrack(Node trk) {
        Track track = new Track();
        ArrayList<Waypoint> points = new ArrayList<>();
        for (Node node : children(trk)) {
            // Only name, extensions and trkseg children are read; the library's track parsing also
            // fills the other track fields it supports, such as cmt, desc, src, number and type.
            if ("name".equals(node.getNodeName())) {
                track.setName(node.getTextContent());
            } else if ("extensions".equals(node.getNodeName())) {
                parseExtensions(node, track, IExtensionParser::parseTrackExtension);
            } else if ("trkseg".equals(node.getNodeName())) {
                for (Node point : children(node)) {
                    if ("trkpt".equals(point.getNodeName())) {
                        points.add(parseWaypoint((Element) point));
                    }
                }
            }
        }
        track.setTrackPoints(points);
        return track;
    }

    private Waypoint parseWaypoint(Element trkpt) {
        Waypoint point = new Waypoint();
        point.setLatitude(trkpt.hasAttribute("lat") ? Double.valueOf(trkpt.getAttribute("lat")) : null);
        point.setLongitude(trkpt.hasAttribute("lon") ? Double.valueOf(trkpt.getAttribute("lon")) : null);
        for (Node node : children(trkpt)) {
            if ("ele".equals(node.getNodeName())) {
                point.setElevation(Double.valueOf(node.getTextContent().trim()));
            } else if ("time".equals(node.getNodeName())) {
                point.setTime(parseTime(node.getTextContent().trim()));
            } else if ("extensions".equals(node.getNodeName())) {
                parseExtensions(node, point, IExtensionParser::parseWaypointExtension);
            }
        }
        return point;
    }

    private void parseExtensions(Node node, Extension bean, BiFunction<IExtensionParser, Node, Object> parse) {
        for (IExtensionParser parser : extensionParsers) {
            bean.addExtensionData(parser.getId(), parse.apply(parser, node));
        }
    }

    /** Writes the creator, each track (name, extensions, then all points in one trkseg) and the gpx extensions. */
    public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("gpx"));
        if (gpx.getCreator() != null) {
            root.setAttribute("creator", gpx.getCreator());
        }
        // Only tracks and the gpx extensions are written, so no wpt or rte elements are produced
        // and writeRouteExtensionData is never called; the library's writer also writes waypoints
        // and routes.
        if (gpx.getTracks() != null) {
            for (Track track : gpx.getTracks()) {
                Node trk = root.appendChild(doc.createElement("trk"));
                if (track.getName() != null) {
                    trk.appendChild(doc.createElement("name")).setTextContent(track.getName());
                }
                writeExtensions(doc, trk, track, (parser, node) -> parser.writeTrackExtensionData(node, track, doc));
                Node trkseg = trk.appendChild(doc.createElement("trkseg"));
                if (track.getTrackPoints() != null) {
                    for (Waypoint point : track.getTrackPoints()) {
                        writeWaypoint(doc, trkseg, point);
                    }
                }
            }
        }
        writeExtensions(doc, root, gpx, (parser, node) -> parser.writeGPXExtensionData(node, gpx, doc));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private void writeWaypoint(Document doc, Node trkseg, Waypoint point) {
        Element trkpt = (Element) trkseg.appendChild(doc.createElement("trkpt"));
        if (point.getLatitude() != null) {
            trkpt.setAttribute("lat", BigDecimal.valueOf(point.getLatitude()).toPlainString());
        }
        if (point.getLongitude() != null) {
            trkpt.setAttribute("lon", BigDecimal.valueOf(point.getLongitude()).toPlainString());
        }
        if (point.getElevation() != null) {
            trkpt.appendChild(doc.createElement("ele")).setTextContent(BigDecimal.valueOf(point.getElevation()).toPlainString());
        }
        if (point.getTime() != null) {
            trkpt.appendChild(doc.createElement("time")).setTextContent(timeFormat(true).format(point.getTime()));
        }
        writeExtensions(doc, trkpt, point, (parser, node) -> parser.writeWaypointExtensionData(node, point, doc));
    }

    /** An {@code <extensions>} element is written only when the bean holds extension data. */
    private void writeExtensions(Document doc, Node parent, Extension bean, BiConsumer<IExtensionParser, Node> write) {
        if (bean.getExtensionData() != null && !bean.getExtensionData().isEmpty()) {
            Node extensions = parent.appendChild(doc.createElement("extensions"));
            for (IExtensionParser parser : extensionParsers) {
                write.accept(parser, extensions);
            }
        }
    }

    /** Times are written and read in UTC, with or without milliseconds; an unreadable time is left null. */
    private static Date parseTime(String text) {
        try {
            return timeFormat(text.indexOf('.') >= 0).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat timeFormat(boolean millis) {
        SimpleDateFormat format = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static ArrayList<Node> children(Node parent) {
        ArrayList<Node> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(nodes.item(i));
        }
        return list;
    }
}
