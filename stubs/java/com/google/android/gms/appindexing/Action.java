// Stand-in for Google Play services' App Indexing Action: a plain no-op.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
