// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// a GPX track (trk) with its name and points.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track extends Extension {
    private String name;
    private ArrayList<Waypoint> trackPoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
