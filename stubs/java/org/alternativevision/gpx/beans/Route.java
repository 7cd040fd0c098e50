// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// a GPX route (rte); the app only names it in its extension parser.
package org.alternativevision.gpx.beans;

public class Route extends Extension {
}
