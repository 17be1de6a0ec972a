// Stand-in for GeckoView's PanZoomController: it keeps a copy of each input event and each scroll it was given.
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class PanZoomController {
    public final List<MotionEvent> events = new ArrayList<>();
    public final List<ScreenLength[]> scrolls = new ArrayList<>();

    public void onMotionEvent(MotionEvent event) {
        events.add(MotionEvent.obtain(event));
    }

    public void onMouseEvent(MotionEvent event) {
        events.add(MotionEvent.obtain(event));
    }

    public void scrollBy(ScreenLength width, ScreenLength height, int behavior) {
        scrolls.add(new ScreenLength[]{width, height});
    }
}
