package app.track.read;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * UriTrackProbe -- checks whether the given URI can be opened for reading
 */
public class UriTrackProbe extends TrackSource {

    /**
     * Constructor
     *
     * @param context   the context
     * @param uri       the URI of the supposed tracklog
     */
    public UriTrackProbe(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * Try to open the given source
     *
     * @return false if opening failed, true otherwise.
     */
    @Override
    public boolean isReadable() {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            new BufferedReader(
                    new InputStreamReader(inputStream));
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
