// Stand-in for GeckoView's storage controller: the stand-in engine stores nothing, so it keeps the flags last cleared.
package org.mozilla.geckoview;

public class StorageController {
    public long clearedFlags;

    public static class ClearFlags {
        public static final long ALL = 1L << 9;
    }

    public void clearData(long flags) {
        clearedFlags = flags;
    }
}
