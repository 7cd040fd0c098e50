// Stand-in for Google Mobile Ads' AdView: a plain empty view that shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
