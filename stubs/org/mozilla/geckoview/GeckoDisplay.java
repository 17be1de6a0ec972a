// Stand-in for GeckoView's display: nothing is drawn; it keeps the surface and the size it was given.
package org.mozilla.geckoview;

import android.view.Surface;

public class GeckoDisplay {
    public Surface surface;
    public int width;
    public int height;

    public void surfaceChanged(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public void surfaceDestroyed() {
        surface = null;
    }
}
