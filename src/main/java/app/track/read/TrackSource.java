/*
 * Base for track readers: a subclass's read loads the content at uri, and the shown subclasses set
 * track only when read returns true.
 */
package app.track.read;

import android.content.Context;
import android.net.Uri;

import app.marker.GpsLog;

abstract public class TrackSource {
    public GpsLog track = null;
    public Context context;
    public Uri uri;

    public enum TrackFormat {
        CSV, GPX, KML
    }

    public TrackSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    abstract public boolean read();
}
