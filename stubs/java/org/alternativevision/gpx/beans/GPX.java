// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// a GPX document with its creator and tracks.
package org.alternativevision.gpx.beans;

import java.util.HashSet;

public class GPX extends Extension {
    private String creator;
    private HashSet<Track> tracks;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public HashSet<Track> getTracks() {
        return tracks;
    }

    public void setTracks(HashSet<Track> tracks) {
        this.tracks = tracks;
    }
}
