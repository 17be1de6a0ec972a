/*
 * Checks the settings that apply to the whole GeckoRuntime. Preferences, remote debugging and
 * storage are set before any web view exists, and both views then share the runtime built from
 * them. The same setters report false once the runtime exists. pauseAll and resumeAll act on every
 * live view, and a destroyed view stays inactive after resumeAll.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.StorageController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The runtime-wide settings, in a class of their own: the runtime lives as long as the process. */
@RunWith(RobolectricTestRunner.class)
public class GeckoWebViewRuntimeTest {
    @Test
    public void settingsTakenBeforeTheRuntimeExistsApplyToAllWebViews() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        assertTrue(GeckoWebView.setUserPreferences("pref('browser.test', 1);\n"));
        assertTrue(GeckoWebView.enableRemoteDebugging());
        // Turning storage off shows up in two places: the runtime clears all stored data, and
        // sessions use private mode.
        GeckoWebView.setStorageEnabled(false);

        GeckoWebView first = new GeckoWebView("First", 1, 10, 10, true, null, null);
        GeckoWebView second = new GeckoWebView("Second", 2, 10, 10, true, null, null);
        GeckoSession session = first.getGeckoSession();
        GeckoRuntime runtime = session.runtime;
        assertEquals(StorageController.ClearFlags.ALL, runtime.getStorageController().clearedFlags);
        assertTrue(runtime.settings.remoteDebuggingEnabled);
        assertTrue(session.settings.usePrivateMode);
        File userJs = new File(activity.getFilesDir(), "mozilla/profile/user.js");
        // The user's text is appended after a strict_origin_policy line that is always written
        // first.
        assertEquals("pref('security.fileuri.strict_origin_policy', false);\npref('browser.test', 1);\n",
            new String(Files.readAllBytes(userJs.toPath())));
        assertFalse(GeckoWebView.setUserPreferences("pref('browser.test', 2);\n"));
        assertFalse(GeckoWebView.enableRemoteDebugging());

        GeckoWebView.pauseAll();
        assertFalse(session.active);
        assertFalse(second.getGeckoSession().active);
        second.destroy();
        GeckoWebView.resumeAll();
        assertTrue(session.active);
        // The destroyed view is not reactivated by resumeAll; only the first view is.
        assertFalse(second.getGeckoSession().active);
    }
}
