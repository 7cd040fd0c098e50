// Stand-in for AlternativeVision's GPXParser library (org.alternativevision.gpx), which no registry serves:
// a GPX point (trkpt) with position, elevation and time.
package org.alternativevision.gpx.beans;

import java.util.Date;

public class Waypoint extends Extension {
    private Double latitude;
    private Double longitude;
    private Double elevation;
    private Date time;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
