// Stand-in for Gecko's profile: its folder is created under the app's files.
package org.mozilla.gecko;

import android.content.Context;

import java.io.File;

public class GeckoProfile {
    private final File dir;

    private GeckoProfile(File dir) {
        this.dir = dir;
    }

    public static GeckoProfile initFromArgs(Context context, String args) {
        File dir = new File(context.getFilesDir(), "mozilla/profile");
        dir.mkdirs();
        return new GeckoProfile(dir);
    }

    public File getDir() {
        return dir;
    }
}
