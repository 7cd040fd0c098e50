package unnamed;

import android.view.MotionEvent;

import f.f.a.b_2;
import f.f.b.g_2;
import f.f.b.h_2;
import ui.map.MapViewState;

public final class MapTouchListener extends h_2 implements b_2<MotionEvent, Boolean> {
    public final int id;
    public final Object receiver;

    @Override
    public final Object a(Object obj) {
        // id selects the behaviour: 0 forwards touches, 1 sets disabled to the opposite of
        // isEnabled(); any other id throws.
        int i = this.id;
        if (i != 0) {
            if (i == 1) {
                if (((MotionEvent) obj) != null) {
                    MapViewState mapViewState = (MapViewState) this.receiver;
                    mapViewState.disabled = !mapViewState.isEnabled();
                    return Boolean.FALSE;
                }
                g_2.a("it");
                throw null;
            }
            throw null;
        } else if (((MotionEvent) obj) != null) {
            MotionEvent event = (MotionEvent) obj;
            MapViewState mapViewState2 = (MapViewState) this.receiver;
            // Touches are forwarded only while touchEnabled is set; false is returned either way.
            if (mapViewState2.settings.touchEnabled) {
                MapViewState.handleTouch(mapViewState2, event, mapViewState2.touchState);
            }
            return Boolean.FALSE;
        } else {
            g_2.a("it");
            throw null;
        }
    }

    /**
     * For ids 0 and 1, receiver must be a MapViewState or the cast fails.
     */
    public MapTouchListener(int i, Object obj) {
        super(1);
        this.id = i;
        this.receiver = obj;
    }
}
