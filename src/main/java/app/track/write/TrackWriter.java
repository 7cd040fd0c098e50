/*
 * Base for track writers: each subclass's save writes track to file in its own format and returns
 * whether that succeeded.
 */
package app.track.write;

import android.content.Context;

import app.marker.GpsLog;

import java.io.File;

abstract public class TrackWriter {
    public Context context;
    public GpsLog track;
    public File file;

    public enum WriteFormat {
        CSV, GPX, KML
    }

    public TrackWriter(Context context, GpsLog track, File file) {
        this.context = context;
        this.track = track;
        this.file = file;
    }

    abstract public boolean save();
}
