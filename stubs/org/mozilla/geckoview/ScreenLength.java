// Stand-in for GeckoView's ScreenLength: a length in screen pixels.
package org.mozilla.geckoview;

public class ScreenLength {
    public final double value;

    private ScreenLength(double value) {
        this.value = value;
    }

    public static ScreenLength fromPixels(double pixels) {
        return new ScreenLength(pixels);
    }
}
