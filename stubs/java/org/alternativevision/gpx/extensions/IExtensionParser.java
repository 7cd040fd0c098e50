// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// reads the children of an <extensions> element into an object, and writes a bean's data back into one.
package org.alternativevision.gpx.extensions;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface IExtensionParser {
    /** The key under which the beans hold this parser's data. */
    String getId();

    Object parseWaypointExtension(Node node);

    Object parseTrackExtension(Node node);

    Object parseGPXExtension(Node node);

    Object parseRouteExtension(Node node);

    void writeGPXExtensionData(Node node, GPX gpx, Document document);

    void writeWaypointExtensionData(Node node, Waypoint waypoint, Document document);

    void writeTrackExtensionData(Node node, Track track, Document document);

    void writeRouteExtensionData(Node node, Route route, Document document);
}
