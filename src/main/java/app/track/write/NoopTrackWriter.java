package app.track.write;

import android.content.Context;

import app.marker.GpsLog;

import java.io.File;

public class NoopTrackWriter extends TrackWriter {
    public NoopTrackWriter(Context context, GpsLog track, File file) {
        super(context, track, file);
    }

    @Override
    public boolean save() {
        return true;
    }
}
