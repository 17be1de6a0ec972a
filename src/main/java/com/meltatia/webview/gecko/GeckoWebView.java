/*
 * Drives a GeckoView browser session that draws into a SurfaceTexture built on a caller-supplied
 * OpenGL texture, and reports page events to Unity through UnityPlayer messages addressed to
 * gameObjectName. One GeckoRuntime and its bundled web extension are created lazily and shared by
 * every instance, so the static settings read at creation only count if set before the first
 * runtime use. Session calls are posted to the Android UI thread, while texture reads run in
 * render() in texture mode or on the calling thread otherwise. The same object serves as Gecko's
 * content, navigation, permission, progress and prompt delegate and as the extension's message and
 * port delegate. HTML, PDF and asset content is first written to the app cache directory and
 * loaded as a file URL.
 */
package com.meltatia.webview.gecko;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.gecko.GeckoProfile;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.ScreenLength;
import org.mozilla.geckoview.StorageController;
import org.mozilla.geckoview.WebExtension;

public class GeckoWebView implements
  SurfaceTexture.OnFrameAvailableListener,
  GeckoSession.ContentDelegate,
  GeckoSession.NavigationDelegate,
  GeckoSession.PermissionDelegate,
  GeckoSession.ProgressDelegate,
  GeckoSession.PromptDelegate,
  WebExtension.MessageDelegate,
  WebExtension.PortDelegate {

    /**
     * Null makes checkEvaluationPeriod return at once, so the constructor never throws from that
     * check.
     */
    private static final String evaluationExpiry = null;
    /**
     * Shared by all instances and created on first use by getRuntime; setUserPreferences and
     * enableRemoteDebugging stop accepting changes once it is set.
     */
    private static GeckoRuntime runtime;
    /**
     * Absolute paths copyAsset has written during this process; convertAssetUrl recopies an asset
     * directory when the file's path is missing from this set, even if the file already exists on
     * disk.
     */
    private static Set<String> cachedAssetPaths = new HashSet<>();
    /**
     * Read by createSession, so a change only affects sessions created afterwards; false makes
     * those sessions private.
     */
    private static boolean storageEnabled = true;
    /**
     * Passed as the user agent override to every session createSession builds.
     */
    private static String userAgent;
    /**
     * Chooses desktop or mobile user agent mode in getUserAgentMode for sessions created
     * afterwards.
     */
    private static boolean desktopUserAgent;
    private static boolean remoteDebuggingEnabled;
    /**
     * Checked by both onAndroidPermissionsRequest and onContentPermissionRequest before any
     * location grant.
     */
    private static boolean geolocationPermissionEnabled;
    /**
     * Maps key names in the form of web KeyboardEvent.key values to Android key codes for
     * handleKeyboardInput; a name absent here is committed as text, or looked up in the virtual
     * keyboard's character map when there is no input connection.
     */
    private static final HashMap<String, Integer> keyCodes = new HashMap<String, Integer>() {{
        // Modifier keys:
        put("Alt", KeyEvent.KEYCODE_ALT_LEFT);
        put("CapsLock", KeyEvent.KEYCODE_CAPS_LOCK);
        put("Control", KeyEvent.KEYCODE_CTRL_LEFT);
        put("Fn", KeyEvent.KEYCODE_FUNCTION);
        put("Meta", KeyEvent.KEYCODE_META_LEFT);
        put("NumLock", KeyEvent.KEYCODE_NUM_LOCK);
        put("ScrollLock", KeyEvent.KEYCODE_SCROLL_LOCK);
        put("Shift", KeyEvent.KEYCODE_SHIFT_LEFT);
        put("Symbol", KeyEvent.KEYCODE_SYM);
        // Whitespace keys:
        put("Enter", KeyEvent.KEYCODE_ENTER);
        put("Tab", KeyEvent.KEYCODE_TAB);
        // Navigation keys:
        put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
        put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
        put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
        put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
        put("End", KeyEvent.KEYCODE_MOVE_END);
        put("Home", KeyEvent.KEYCODE_MOVE_HOME);
        put("PageDown", KeyEvent.KEYCODE_PAGE_DOWN);
        put("PageUp", KeyEvent.KEYCODE_PAGE_UP);
        // Editing keys:
        put("Backspace", KeyEvent.KEYCODE_DEL);
        put("Clear", KeyEvent.KEYCODE_CLEAR);
        put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
        put("Insert", KeyEvent.KEYCODE_INSERT);
        // UI keys:
        put("Accept", KeyEvent.KEYCODE_DPAD_CENTER);
        put("ContextMenu", KeyEvent.KEYCODE_MENU);
        put("Escape", KeyEvent.KEYCODE_ESCAPE);
        put("Help", KeyEvent.KEYCODE_HELP);
        put("Pause", KeyEvent.KEYCODE_BREAK);
        put("Select", KeyEvent.KEYCODE_BUTTON_SELECT);
        put("ZoomIn", KeyEvent.KEYCODE_ZOOM_IN);
        put("ZoomOut", KeyEvent.KEYCODE_ZOOM_OUT);
        // Device keys:
        put("BrightnessDown", KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        put("BrightnessUp", KeyEvent.KEYCODE_BRIGHTNESS_UP);
        put("Eject", KeyEvent.KEYCODE_MEDIA_EJECT);
        put("Power", KeyEvent.KEYCODE_POWER);
        put("PrintScreen", KeyEvent.KEYCODE_SYSRQ);
        put("Standby", KeyEvent.KEYCODE_SLEEP);
        put("WakeUp", KeyEvent.KEYCODE_WAKEUP);
        // IME and composition keys:
        put("Convert", KeyEvent.KEYCODE_HENKAN);
        put("GroupNext", KeyEvent.KEYCODE_LANGUAGE_SWITCH);
        put("ModeChange", KeyEvent.KEYCODE_SWITCH_CHARSET);
        put("NonConvert", KeyEvent.KEYCODE_MUHENKAN);
        // Function keys:
        put("F1", KeyEvent.KEYCODE_F1);
        put("F2", KeyEvent.KEYCODE_F2);
        put("F3", KeyEvent.KEYCODE_F3);
        put("F4", KeyEvent.KEYCODE_F4);
        put("F5", KeyEvent.KEYCODE_F5);
        put("F6", KeyEvent.KEYCODE_F6);
        put("F7", KeyEvent.KEYCODE_F7);
        put("F8", KeyEvent.KEYCODE_F8);
        put("F9", KeyEvent.KEYCODE_F9);
        put("F10", KeyEvent.KEYCODE_F10);
        put("F11", KeyEvent.KEYCODE_F11);
        put("F12", KeyEvent.KEYCODE_F12);
        // Phone keys:
        put("Call", KeyEvent.KEYCODE_CALL);
        put("Camera", KeyEvent.KEYCODE_CAMERA);
        put("CameraFocus", KeyEvent.KEYCODE_FOCUS);
        put("EndCall", KeyEvent.KEYCODE_ENDCALL);
        put("GoBack", KeyEvent.KEYCODE_BACK);
        put("GoHome", KeyEvent.KEYCODE_HOME);
        put("HeadsetHook", KeyEvent.KEYCODE_HEADSETHOOK);
        put("Notification", KeyEvent.KEYCODE_NOTIFICATION);
        put("VoiceDial", KeyEvent.KEYCODE_VOICE_ASSIST);
        // Multimedia keys:
        put("ChannelDown", KeyEvent.KEYCODE_CHANNEL_DOWN);
        put("ChannelUp", KeyEvent.KEYCODE_CHANNEL_UP);
        put("MediaFastForward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        put("MediaPause", KeyEvent.KEYCODE_MEDIA_PAUSE);
        put("MediaPlay", KeyEvent.KEYCODE_MEDIA_PLAY);
        put("MediaPlayPause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        put("MediaRecord", KeyEvent.KEYCODE_MEDIA_RECORD);
        put("MediaRewind", KeyEvent.KEYCODE_MEDIA_REWIND);
        put("MediaStop", KeyEvent.KEYCODE_MEDIA_STOP);
        put("MediaTrackNext", KeyEvent.KEYCODE_MEDIA_NEXT);
        put("MediaTrackPrevious", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Audio control keys:
        put("AudioVolumeDown", KeyEvent.KEYCODE_VOLUME_DOWN);
        put("AudioVolumeMute", KeyEvent.KEYCODE_VOLUME_MUTE);
        put("AudioVolumeUp", KeyEvent.KEYCODE_VOLUME_UP);
        put("MicrophoneVolumeMute", KeyEvent.KEYCODE_MUTE);
        // Numeric keypad keys:
        put("Decimal", KeyEvent.KEYCODE_NUMPAD_DOT);
        put("Multiply", KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
        put("Add", KeyEvent.KEYCODE_NUMPAD_ADD);
        put("Clear", KeyEvent.KEYCODE_CLEAR);
        put("Divide", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
        put("Subtract", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        put("Separator", KeyEvent.KEYCODE_NUMPAD_COMMA);
    }};
    /**
     * Read by onMediaPermissionRequest; false rejects every camera and microphone request.
     */
    private static boolean audioAndVideoCaptureEnabled;
    /**
     * Set by getRuntime right after the runtime is created; the constructor passes it to
     * setMessageDelegate, so it must be non-null by then.
     */
    private static WebExtension meltatiaExtension;

    static {
        // Runs once, when the class is initialized.
        Log.i("GeckoWebView", String.format("Using Meltatia 3D WebView for Android with Gecko Engine %s", "v3.9"));
    }

    /**
     * Appended to the fixed preference line in user.js by writeUserPreferences, which runs only
     * before the runtime exists.
     */
    private static String userPreferences;
    /**
     * Live instances for pauseAll and resumeAll. The constructor adds to it on the UI thread and
     * destroy removes from it on the caller's thread, so it is a copy-on-write list.
     */
    private static CopyOnWriteArrayList<GeckoWebView> instances = new CopyOnWriteArrayList<GeckoWebView>();

    /**
     * Holds a URL that loadUrl received before session existed; the constructor's UI-thread step
     * loads it with pendingHeaders and then clears both.
     */
    private String pendingUrl;
    Map<String, String> pendingHeaders;
    /**
     * True from a reported page start until the next page stop; onProgressChange only reports
     * while it is set.
     */
    private boolean pageLoading;
    /**
     * Stays false until the first page stop, and until then onPageStart and onPageStop report
     * nothing to Unity.
     */
    private boolean initialLoadComplete;
    /**
     * Unscaled size; getScaledWidth and getScaledHeight multiply by zoomLevel before any buffer,
     * display or pixel read uses it.
     */
    private int height;
    private int width;
    /**
     * External OES texture that the SurfaceTexture feeds and that readTextureData attaches to a
     * framebuffer to read pixels.
     */
    private int textureId;
    /**
     * Set by onFrameAvailable in texture mode and cleared by render when it pulls that frame into
     * the texture.
     */
    private boolean frameAvailable;
    private GeckoDisplay display;
    private KeyCharacterMap keyCharacterMap;
    private NumberFormat numberFormat;
    private String gameObjectName;
    private Surface surface;
    private GeckoSession session;
    /**
     * Down time of the most recent pointerDown, reused by later move and up events so Gecko sees
     * one gesture.
     */
    private long pointerDownTime;
    private SurfaceTexture surfaceTexture;
    /**
     * Current port from the extension; executeJavaScript drops scripts while it is null.
     */
    private WebExtension.Port port;
    /**
     * Screenshot and raw-data requests waiting for the next render() in texture mode; render
     * empties it each time it serves them.
     */
    private ArrayList<ByteArrayCallback> pendingTextureCallbacks = new ArrayList<>();
    /**
     * When true, frames are pulled into the texture and pixels read only inside render(); when
     * false, both happen as soon as they are requested.
     */
    private boolean textureMode;
    private StringAndBooleanDelegateCallback alertHandler;
    private StringAndBooleanDelegateCallback confirmHandler;
    private StringAndObjectCallback newSessionHandler;
    private boolean backAvailable;
    private boolean forwardAvailable;
    /**
     * Chooses how onNewSession handles pages that open a new window; setPopupMode sets it by
     * ordinal.
     */
    private PopupMode popupMode = PopupMode.LOAD_IN_ORIGINAL_WEBVIEW;
    /**
     * Multiplies the surface size and pointer coordinates; zoomIn lowers it in steps of 0.1 down
     * to 0.1 and zoomOut raises it without a limit.
     */
    private float zoomLevel = 1;
    /**
     * Cleared by disableViewUpdates so render() stops updating the texture; frames still set
     * frameAvailable meanwhile.
     */
    private boolean viewUpdatesEnabled = true;

    public GeckoWebView(String gameObjectName,
                        int textureId,
                        int initialWidth,
                        int initialHeight,
                        boolean textureMode,
                        StringAndObjectCallback newSessionCallback,
                        final GeckoSession passedSession) throws Exception {
        // With evaluationExpiry null this returns without checking anything.
        checkEvaluationPeriod();
        final GeckoWebView self = this;
        // Used by handleKeyboardInput to turn a character into a key code when Gecko gives no
        // input connection.
        keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // Locale.ROOT keeps number formatting the same whatever the device locale is.
        numberFormat = NumberFormat.getInstance(Locale.ROOT);
        this.gameObjectName = gameObjectName;
        this.textureId = textureId;
        this.textureMode = textureMode;
        this.width = initialWidth;
        this.height = initialHeight;
        this.newSessionHandler = newSessionCallback;
        // Built on the calling thread before the UI-thread step, because that step hands this
        // surface to the display through updateDisplaySize.
        initSurfaceTexture(textureId, initialWidth, initialHeight);
        // Everything below runs later on the UI thread, so session stays null until then and
        // loadUrl calls made in the meantime are kept in pendingUrl.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean passedSessionProvided = passedSession != null;
                // A passed session comes from onNewSession in LOAD_IN_NEW_WEBVIEW mode and is not
                // opened here; a new one is built from the current static settings.
                session = passedSessionProvided ? passedSession : createSession();
                session.setContentDelegate(self);
                session.setPermissionDelegate(self);
                session.setPromptDelegate(self);
                session.setNavigationDelegate(self);
                session.setProgressDelegate(self);

                // Gives the text input a view so handleKeyboardInput can ask it for an input
                // connection.
                session.getTextInput().setView(new View(getActivityContext()));
                // Also creates the runtime and the extension on first use, which must happen
                // before setMessageDelegate uses meltatiaExtension.
                GeckoRuntime runtime = getRuntime();
                if (!passedSessionProvided) {
                    session.open(runtime);
                }
                // Messages from the extension's "meltatia.browserAgent" native app arrive through
                // onConnect and onPortMessage.
                session.getWebExtensionController().setMessageDelegate(meltatiaExtension, self, "meltatia.browserAgent");

                // Acquired after the session is set up; updateDisplaySize then gives it the
                // surface at the scaled size, for example 800x600 at zoom 1.0.
                display = session.acquireDisplay();
                updateDisplaySize();
                // Added only once the session exists, so pauseAll and resumeAll never reach an
                // instance whose session is null.
                instances.add(self);
                // Loads whatever loadUrl stored before session existed; only the last URL stored
                // is kept.
                if (pendingUrl != null) {
                    loadUrl(pendingUrl, pendingHeaders);
                }
                pendingUrl = null;
                pendingHeaders = null;
            }
        });
    }

    /**
     * Ordinals match the integers setPopupMode accepts: 0, 1 and 2 in declaration order.
     */
    private enum PopupMode {
        LOAD_IN_ORIGINAL_WEBVIEW,
        LOAD_IN_NEW_WEBVIEW,
        NOTIFY_WITHOUT_LOADING
    }

    // Writes the bytes to a cache file named after their MD5 hash
    // and returns a file URL for that file.
    private String toCacheFileUrl(byte[] bytes) {
        try {
            // Shares this directory with convertAssetUrl's asset copies, under the app cache
            // directory.
            File cacheDirectory = new File(getActivityContext().getCacheDir().getAbsolutePath() +
                "/Meltatia.WebView/LoadUrl");
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
            // Identical bytes give the same 32-character name, so loading the same HTML twice
            // reuses one file.
            String md5 = md5Hex(bytes);
            final File file = new File(cacheDirectory, md5);
            // An existing file with the same hash is assumed to hold the same bytes.
            if (!file.exists()) {
                file.createNewFile();
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(bytes);
                    outputStream.flush();
                } catch (IOException e) {
                    // A partly written file would be taken for these bytes next time.
                    file.delete();
                    throw e;
                }
            }
            // A file URL for the cached bytes; any IOException on the way gives about:blank
            // instead.
            return "file://" + file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("GeckoWebView", "An exception occurred while converting bytes to an internal" +
                " storage URL: " + e);
        }
        return "about:blank";
    }

    private void sendPointerEvent(final int action, int x, int y) {
        if (session == null) {
            return;
        }
        // Coordinates arrive in unscaled units and are scaled like the surface; at zoom 0.9, x =
        // 100 becomes 90, with the fraction truncated.
        final int scaledX = (int) (x * zoomLevel);
        final int scaledY = (int) (y * zoomLevel);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a down event starts a new gesture time; move and up events reuse the stored
                // value.
                if (action == MotionEvent.ACTION_DOWN) {
                    pointerDownTime = SystemClock.uptimeMillis();
                }
                MotionEvent event = MotionEvent.obtain(
                    pointerDownTime, SystemClock.uptimeMillis(), action, scaledX, scaledY, 0);
                // Hover moves go through onMotionEvent and presses through onMouseEvent, the same
                // split click() uses.
                if (action == MotionEvent.ACTION_HOVER_MOVE) {
                    session.getPanZoomController().onMotionEvent(event);
                } else {
                    session.getPanZoomController().onMouseEvent(event);
                }
            }
        });
    }

    /**
     * In texture mode the read waits for render(); otherwise pixels are read at once on the
     * calling thread, which then needs a current GL context.
     */
    private void enqueueTextureCallback(ByteArrayCallback callback) {
        if (textureMode) {
            pendingTextureCallbacks.add(callback);
        } else {
            readTextureData(new ByteArrayCallback[]{callback});
        }
    }

    private static void runOnUiThread(Runnable runnable) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    private void sendMessageToUnity(String message) {
        // Every message for Unity's HandleMessageEmitted goes through here, including urlChanged
        // events and the extension's port messages.
        UnityPlayer.UnitySendMessage(gameObjectName, "HandleMessageEmitted", message);
    }

    /**
     * assetDirectory holds the full asset path of one file, and filename is the name it gets
     * inside destinationDirectory.
     */
    private void copyAsset(String assetDirectory,
                           String destinationDirectory,
                           String filename) throws IOException {
        AssetManager assetManager = getActivityContext().getAssets();
        InputStream in;
        // A path the asset manager can't open with FileNotFoundException is skipped without
        // copying or recording it.
        try {
            in = assetManager.open(assetDirectory);
        } catch (FileNotFoundException e) {
            return;
        }
        final File file = new File(destinationDirectory, filename);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Both streams close when the copy ends or fails; an IOException leaves the path
        // unrecorded, so the next convertAssetUrl tries again.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int read;
            while((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        // Recorded so convertAssetUrl can skip copying this directory again during the process.
        cachedAssetPaths.add(file.getAbsolutePath());
    }

    /**
     * Reads the whole scaled frame as RGBA, four bytes per pixel, so 100x50 gives 20,000 bytes;
     * every callback gets the same array.
     */
    private void readTextureData(ByteArrayCallback[] callbacks) {
        try {
            int width = getScaledWidth();
            int height = getScaledHeight();
            int[] fboIds = new int[1];
            IntBuffer fboIdsBuffer = IntBuffer.wrap(fboIds);
            // A temporary framebuffer with the external texture attached as its color target lets
            // glReadPixels read from that texture.
            GLES20.glGenFramebuffers(1, fboIdsBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, 0);
            byte[] data = new byte[width * height * 4];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            // The framebuffer is deleted and the default one rebound so later GL drawing on this
            // context isn't sent to it.
            GLES20.glDeleteFramebuffers(1, fboIdsBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // One callback throwing is logged and doesn't stop the others from getting the data.
            for (ByteArrayCallback callback : callbacks) {
                try {
                    callback.callback(new ByteArrayCallbackResult(data));
                } catch (Exception e) {
                    Log.e("GeckoWebView", "An exception occurred while calling a GetRawTextureData" +
                        " or CaptureScreenshot callback: " + e);
                }
            }
        } catch (Exception e) {
            Log.e("GeckoWebView", "An exception occurred while getting the texture data: " + e);
            // On any failure each callback still gets a result, as an empty array.
            for (ByteArrayCallback callback : callbacks) {
                try {
                    callback.callback(new ByteArrayCallbackResult(new byte[0]));
                } catch (Exception e2) {
                    Log.e("GeckoWebView", "An exception occurred while calling a GetRawTextureData" +
                        " or CaptureScreenshot callback: " + e2);
                }
            }
        }
    }

    // Converts an asset URL (file:///android_asset/... or one containing !/assets/)
    // to a file URL by copying the asset's directory to the cache directory.
    // Other URLs are returned unchanged.
    private String convertAssetUrl(String url) {
        boolean fileUrl = url.startsWith("file:///android_asset/");
        // Any file: or jar: URL counts here, but only one that also contains !/assets/ is
        // converted.
        boolean jarUrl = url.startsWith("file:") || url.startsWith("jar:");
        boolean jarAssetUrl = jarUrl && url.contains("!/assets/");
        if (!fileUrl && !jarAssetUrl) {
            return url;
        }
        try {
            String path;
            String args = "";
            // A query takes precedence over a fragment, so with both present the fragment stays
            // inside args after the query.
            if (url.contains("?")) {
                path = url.substring(0, url.indexOf("?"));
                args = url.substring(url.indexOf("?"));
            } else if (url.contains("#")) {
                path = url.substring(0, url.indexOf("#"));
                args = url.substring(url.indexOf("#"));
            } else {
                path = url;
            }
            String assetPath;
            if (fileUrl) {

                // From the example, the asset path is web/index.html.
                assetPath = path.replace("file:///android_asset/", "");
            } else {
                // Takes everything after the first !/assets/ as the asset path.
                assetPath = path.substring(path.indexOf("!/assets/") + "!/assets/".length());
            }
            AssetManager assetManager = getActivityContext().getAssets();
            // Throws an IOException if the asset can't be opened as a file.
            assetManager.open(assetPath).close();
            String[] assetPathParts = assetPath.split("/");
            // From the example, filename is index.html and assetDirectory is web; for index.html
            // at the asset root the length goes to -1, Math.max clamps it to 0 and assetDirectory
            // is empty.
            String filename = assetPathParts[assetPathParts.length - 1];
            String assetDirectory = assetPath.substring(0, Math.max(0, assetPath.length() - (filename.length() + 1)));
            Context context = getActivityContext();
            String cacheDirectoryPath = context.getCacheDir().getAbsolutePath() + "/Meltatia.WebView/LoadUrl";
            String internalStorageDirectory = Paths.get(cacheDirectoryPath).toString();
            // A root-level asset keeps the cache directory itself as its destination.
            if (assetDirectory.length() != 0) {
                internalStorageDirectory = Paths.get(internalStorageDirectory, assetDirectory).toString();
            }
            String filePath = Paths.get(internalStorageDirectory, filename).toString();
            File file = new File(filePath);
            // Copies the entire directory holding the asset, so pages can load neighbouring files
            // by relative URL.
            if (!file.exists() || !cachedAssetPaths.contains(filePath)) {
                _copyAssetDirectoryToCache(assetDirectory, internalStorageDirectory);
            }
            // The query or fragment split off earlier is appended again after the cache path.
            return "file://" + filePath + args;
        } catch (IOException e) {
            Log.e("GeckoWebView", "An exception occurred while converting an asset URL to" +
                " an internal storage URL: " + e);
            return url.replace("file:///android_asset/", "resource://android/assets/");
        }
    }

    private String md5Hex(byte[] message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message);
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF makes negative bytes positive; the loop pads to two digits, so
                // 0x0A becomes "0a".
                String h = Integer.toHexString(b & 0xFF);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hex.append(h);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Log.e("GeckoWebView", "MD5 hash failed, so falling back to using the bytes hash code");
        // Array hashCode is identity-based, so this fallback name differs for each array even when
        // contents match; Locale.ROOT formatting may also add grouping commas.
        return numberFormat.format(message.hashCode());
    }

    private void initSurfaceTexture(int textureId, int width, int height) {
        // The texture must be an external OES texture, since readTextureData attaches it with that
        // target.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        // Sets the buffer to the unscaled size given; later resizes go through applyResize with
        // the scaled size.
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);
    }

    private void loadPdfUrl(String url) {
        // Local and asset PDFs need no download: the file URL is converted and wrapped in the
        // viewer page at once.
        if (url.startsWith("file:")) {
            String pdfViewerHtml = HtmlPageBuilder.buildPdfViewerHtml(convertAssetUrl(url));
            loadHtml(pdfViewerHtml);
            return;
        }
        // The download runs on a background thread because HttpURLConnection blocks.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Void doInBackground(Object[] objects) {
                HttpURLConnection connection = null;
                try {
                    URL urlObject = new URL(url);
                    connection = (HttpURLConnection) urlObject.openConnection();
                    int statusCode = connection.getResponseCode();
                    // Only a 200 response is cached and shown; any other status or an IOException
                    // sends HandleLoadFailed to Unity with an empty message.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[10 * 1024];  // 10KB
                        int bytesRead = -1;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            byteStream.write(buffer, 0, bytesRead);
                        }
                        inputStream.close();
                        // The whole PDF is held in memory, then saved under its MD5 name so a
                        // repeat download reuses the same file.
                        byte[] bytes = byteStream.toByteArray();
                        String cacheUrl = toCacheFileUrl(bytes);
                        String pdfViewerHtml = HtmlPageBuilder.buildPdfViewerHtml(cacheUrl);
                        loadHtml(pdfViewerHtml);
                    } else {
                        Log.e("GeckoWebView", "PDF request failed with status code: " + statusCode);
                        UnityPlayer.UnitySendMessage(gameObjectName, "HandleLoadFailed", "");
                    }
                } catch (IOException e) {
                    Log.e("GeckoWebView", "PDF request failed with exception: " + e);
                    UnityPlayer.UnitySendMessage(gameObjectName, "HandleLoadFailed", "");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        };
        task.execute();
    }

    public static void clearAllData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeckoRuntime runtime = getRuntime();
                // Clears all data kinds the storage controller covers, for every session on the
                // shared runtime.
                runtime.getStorageController().clearData(StorageController.ClearFlags.ALL);
            }
        });
    }

    public static boolean enableRemoteDebugging() {
        // Remote debugging must be enabled before GeckoRuntime is created and cannot be changed afterwards.
        if (runtime == null) {
            remoteDebuggingEnabled = true;
            return true;
        }
        return false;
    }

    /**
     * Overwrites user.js in the Gecko profile directory each time; it runs only from getRuntime
     * before the runtime is created, so the preferences apply to it.
     */
    private static void writeUserPreferences() {
        // Relaxes the origin check between file URLs, the form every cached page here is loaded
        // from.
        String allPreferences = "pref('security.fileuri.strict_origin_policy', false);\n";
        if (userPreferences != null) {
            allPreferences += userPreferences;
        }
        final String path = GeckoProfile
            .initFromArgs(getActivityContext(), null)
            .getDir()
            .getAbsolutePath()
            + File.separator + "user.js";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(allPreferences.getBytes());
        } catch (IOException e) {
            Log.e("GeckoWebView", "An error occurred while trying to write to the Gecko user preference file: " + e);
        }
    }

    /**
     * Null until the constructor's UI-thread step acquires the display, so size changes before
     * then only reach the SurfaceTexture.
     */
    private void updateDisplaySize() {
        if (display != null) {
            display.surfaceChanged(surface, getScaledWidth(), getScaledHeight());
        }
    }

    private GeckoSession createSession() {
        GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder();
        // Private mode when storage is disabled, so the new session keeps no data.
        builder.usePrivateMode(!storageEnabled);
        builder.userAgentMode(getUserAgentMode());
        builder.userAgentOverride(userAgent);
        // Media is suspended while the session is inactive, which pause, pauseAll and destroy
        // cause through setActive(false).
        builder.suspendMediaWhenInactive(true);
        return new GeckoSession(builder.build());
    }

    private static Context getActivityContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Lazily builds the runtime once from the static settings as they are at that moment; callers
     * here invoke it on the UI thread.
     */
    private static GeckoRuntime getRuntime() {
        if (runtime == null) {
            writeUserPreferences();
            GeckoRuntimeSettings.Builder builder = new GeckoRuntimeSettings.Builder();
            builder.remoteDebuggingEnabled(remoteDebuggingEnabled);
            // A density of 1 makes one CSS pixel equal one surface pixel, so page coordinates
            // match the scaled width and height.
            builder.displayDensityOverride(1);
            builder.aboutConfigEnabled(true);
            GeckoRuntimeSettings settings = builder.build();
            runtime = GeckoRuntime.create(getActivityContext(), settings);
            // Registered with the runtime so each session can receive the extension's messages
            // through the message delegate the constructor sets.
            meltatiaExtension = new WebExtension(
                "resource://android/assets/meltatia-webview-gecko-extension/",
                "browser-agent@meltatia.com",
                WebExtension.Flags.ALLOW_CONTENT_MESSAGING,
                runtime.getWebExtensionController()
            );
            runtime.registerWebExtension(meltatiaExtension);
        }
        return runtime;
    }

    private int getScaledHeight() {
        // Truncates toward zero: a height of 600 at zoom 0.9 gives 540.
        return (int) (height * zoomLevel);
    }

    private int getScaledWidth() {
        return (int) (width * zoomLevel);
    }

    private static int getUserAgentMode() {
        return desktopUserAgent ? GeckoSessionSettings.USER_AGENT_MODE_DESKTOP : GeckoSessionSettings.USER_AGENT_MODE_MOBILE;
    }

    private static void checkEvaluationPeriod() throws Exception {
        // Null skips all parsing below.
        if (evaluationExpiry == null) {
            return;
        }
        // Expects year, month and day separated by dashes; a shorter string throws
        // ArrayIndexOutOfBoundsException and a non-number NumberFormatException.
        String[] splitDate = evaluationExpiry.split("\\-");
        int year = Integer.parseInt(splitDate[0]);
        int month = Integer.parseInt(splitDate[1]);
        int day = Integer.parseInt(splitDate[2]);
        // The deprecated Date constructor counts years from 1900 and months from 0, hence the
        // offsets; the result is midnight local time on that day.
        Date expiryDate = new Date(year - 1900, month - 1, day);
        Date currentDate = Calendar.getInstance().getTime();
        if (currentDate.compareTo(expiryDate) > 0) {
            throw new Exception("The evaluation period for the Meltatia.WebView plugin has expired.");
        }
    }

    private void applyResize() {
        // Locks the same object as onFrameAvailable and render so the buffer size doesn't change
        // during updateTexImage.
        synchronized (surfaceTexture) {
            surfaceTexture.setDefaultBufferSize(getScaledWidth(), getScaledHeight());
        }
        // The display is updated on the UI thread after the buffer, with the same scaled size.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDisplaySize();
            }
        });
    }

    public static void pauseAll() {
        // Iterate over a copy of the instance list.
        ArrayList<GeckoWebView> instancesClone = new ArrayList<GeckoWebView>(instances);
        for (GeckoWebView instance : instancesClone) {
            instance.pause();
        }
    }

    /**
     * Same snapshot as pauseAll; each resume reactivates its session.
     */
    public static void resumeAll() {
        ArrayList<GeckoWebView> instancesClone = new ArrayList<GeckoWebView>(instances);
        for (GeckoWebView instance : instancesClone) {
            instance.resume();
        }
    }

    public static void setAudioAndVideoCaptureEnabled(boolean enabled) {
        audioAndVideoCaptureEnabled = enabled;
    }

    public static void setGeolocationPermissionEnabled(boolean enabled) {
        geolocationPermissionEnabled = enabled;
    }

    /**
     * Clearing only happens on disabling; sessions already open keep their mode and only new ones
     * become private.
     */
    public static void setStorageEnabled(boolean enabled) {
        storageEnabled = enabled;
        if (!enabled) {
            clearAllData();
        }
    }

    /**
     * Returns false without storing when the runtime already exists, since user.js was written
     * before its creation.
     */
    public static boolean setUserPreferences(String preferences) {
        // User preferences must be set before GeckoRuntime is created and cannot be changed afterwards.
        if (runtime == null) {
            userPreferences = preferences;
            return true;
        }
        return false;
    }

    /**
     * Recurses into each child that lists children of its own; any other child is copied as a
     * file, so an empty directory goes to copyAsset.
     */
    public void _copyAssetDirectoryToCache(String assetPath, String destinationPath) throws IOException {
        AssetManager assetManager = getActivityContext().getAssets();
        String[] children = assetManager.list(assetPath);
        for (String child : children) {
            String path;
            // At the asset root the child name is already the full asset path.
            if (assetPath.length() == 0) {
                path = child;
            } else {
                path = assetPath + "/" + child;
            }
            if (assetManager.list(path).length > 0) {
                // This is a directory.
                _copyAssetDirectoryToCache(path, destinationPath + "/" + child);
            } else {
                // This is a file.
                copyAsset(path, destinationPath, child);
            }
        }
    }

    public void blur() {
        if (session != null) {
            session.setFocused(false);
        }
    }

    /**
     * Reflects the last onCanGoBack call; false until Gecko reports otherwise.
     */
    public boolean canGoBack() {
        return backAvailable;
    }

    public boolean canGoForward() {
        return forwardAvailable;
    }

    public void captureScreenshot(final ByteArrayCallback callback) {
        // Runs with the RGBA data once it is read; encoding moves to a background thread so the
        // thread that read the pixels isn't held up.
        ByteArrayCallback textureCallback = new ByteArrayCallback() {
            // This callback receives texture data via result.
            @Override
            public void callback(final ByteArrayCallbackResult result) {
                // The size is taken when the pixels arrive and must still match the array;
                // copyPixelsFromBuffer throws on a shorter buffer, and an empty array from a
                // failed read also ends in the catch.
                final int width = getScaledWidth();
                final int height = getScaledHeight();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            ByteBuffer buffer = ByteBuffer.wrap(result.value);
                            bitmap.copyPixelsFromBuffer(buffer);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value has no effect; the bitmap is
                            // built from the rows in the order they were read, without the flip
                            // getRawTextureData applies.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            callback.callback(new ByteArrayCallbackResult(stream.toByteArray()));
                            bitmap.recycle();
                        } catch (Exception e) {
                            Log.e("GeckoWebView", "An exception occurred in captureScreenshot: " + e);
                            // Failures report an empty array rather than leaving the callback
                            // waiting.
                            callback.callback(new ByteArrayCallbackResult(new byte[0]));
                        }
                    }
                });
            }
        };
        enqueueTextureCallback(textureCallback);
    }

    public void clearFindMatches() {
        if (session == null) {
            return;
        }
        session.getFinder().clear();
    }

    public void click(final int x, final int y, boolean onlyDispatchJsEvents) {
        final int scaledX = (int) (x * zoomLevel);
        final int scaledY = (int) (y * zoomLevel);
        // This path goes through the extension port and needs no session; executeJavaScript
        // ignores it while no port exists.
        if (onlyDispatchJsEvents) {
            String script = String.format(
                "_VRDesktopBrowserAgent.click(%s, %s);",
                numberFormat.format(scaledX),
                numberFormat.format(scaledY)
            );
            executeJavaScript(script, null);
            return;
        }
        if (session == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same event object is reused for down and up, so both share one down time and
                // position.
                MotionEvent clickEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, scaledX, scaledY, 0);
                session.getPanZoomController().onMouseEvent(clickEvent);
                clickEvent.setAction(MotionEvent.ACTION_UP);
                session.getPanZoomController().onMouseEvent(clickEvent);
                // Send a hover MotionEvent after the click.
                clickEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                clickEvent.setLocation(0, 0);
                session.getPanZoomController().onMotionEvent(clickEvent);
            }
        });
    }

    public void destroy() {
        // Removed at once so pauseAll and resumeAll skip it, while teardown waits for the UI
        // thread.
        instances.remove(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes session and display exist; posted after the constructor's UI-thread
                // step, it runs later than that step.
                session.setActive(false);
                session.stop();
                // The display is told its surface is gone before being released, and the
                // SurfaceTexture is released last, after the session no longer draws to it.
                display.surfaceDestroyed();
                session.releaseDisplay(display);
                session.close();
                surfaceTexture.release();
            }
        });
    }

    public void disableViewUpdates() {
        // Only render() checks this; in non-texture mode frames are still pulled into the texture.
        viewUpdatesEnabled = false;
    }

    public void enableViewUpdates() {
        // Resends the current scaled size to the display on the UI thread.
        viewUpdatesEnabled = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDisplaySize();
            }
        });
    }

    public void executeJavaScript(String javaScript, String asyncCallbackId) {
        // Scripts sent before the extension connects a top-level port are dropped, not queued.
        if (port == null) {
            Log.w("GeckoWebView", "[GeckoWebView] executeJavaScript will be ignored, because there is not yet a communication port with the Meltatia web extension");
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "meltatia.executeJavaScript");
            message.put("javaScript", javaScript);
            // When set, the extension is asked to send the result back under this id through the
            // port, which onPortMessage forwards to Unity.
            if (asyncCallbackId != null) {
                message.put("resultCallbackId", asyncCallbackId);
            }
            port.postMessage(message);
        } catch (JSONException e) {
            Log.e("GeckoWebView", "A JSONException occurred.", e);
        }
    }

    public void findNext(String text) {
        if (session == null) {
            return;
        }
        // A flag of 0 searches forward from the current match; the result is sent to Unity's
        // HandleFindFinished.
        session.getFinder().find(text, 0).then(new GeckoResult.OnValueListener<GeckoSession.FinderResult, Void>() {
            public GeckoResult<Void> handleResult(GeckoSession.FinderResult result) {
                // Sends the total and a zero-based current index, so the third of five matches
                // becomes "5,2".
                String message = String.format("%d,%d", result.total, result.current - 1);
                UnityPlayer.UnitySendMessage(gameObjectName, "HandleFindFinished", message);
                return GeckoResult.fromValue(null);
            }

            @Override
            public GeckoResult onValue(GeckoSession.FinderResult result) {
                return handleResult(result);
            }
        }, new GeckoResult.OnExceptionListener<Void>() {
            @Override
            public GeckoResult<Void> onException(Throwable exception) {
                Log.e("GeckoWebView", "An exception occurred while calling SessionFinder.find: " + exception);
                // Report no matches.
                UnityPlayer.UnitySendMessage(gameObjectName, "HandleFindFinished", "0,0");
                return GeckoResult.fromValue(null);
            }
        });
    }

    public void findPrevious(String text) {
        if (session == null) {
            return;
        }
        // Same as findNext but with the backwards flag, so repeated calls move to earlier matches.
        session.getFinder().find(text, GeckoSession.FINDER_FIND_BACKWARDS).then(new GeckoResult.OnValueListener<GeckoSession.FinderResult, Void>() {
            public GeckoResult<Void> handleResult(GeckoSession.FinderResult result) {
                String message = String.format("%d,%d", result.total, result.current - 1);
                UnityPlayer.UnitySendMessage(gameObjectName, "HandleFindFinished", message);
                return GeckoResult.fromValue(null);
            }

            @Override
            public GeckoResult onValue(GeckoSession.FinderResult result) {
                return handleResult(result);
            }
        }, new GeckoResult.OnExceptionListener<Void>() {
            @Override
            public GeckoResult<Void> onException(Throwable exception) {
                Log.e("GeckoWebView", "An exception occurred while calling SessionFinder.find: " + exception);
                // Report no matches.
                UnityPlayer.UnitySendMessage(gameObjectName, "HandleFindFinished", "0,0");
                return GeckoResult.fromValue(null);
            }
        });
    }

    public void focus() {
        if (session != null) {
            session.setFocused(true);
        }
    }

    public GeckoSession getGeckoSession() {
        return session;
    }

    // Returns the texture data in the form of a byte array of pixel rgba values
    // by asynchronously passing the texture data to the callback.
    public void getRawTextureData(final ByteArrayCallback callback) {
        // Runs with the RGBA data once it is read, then reverses the row order on a background
        // thread.
        ByteArrayCallback flipCallback = new ByteArrayCallback() {
            // This callback receives texture data via result.
            @Override
            public void callback(final ByteArrayCallbackResult result) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Flip vertically so that the rows go from the bottom to the top rather
                            // than the top to the bottom.
                            int rowByteCount = getScaledWidth() * 4;
                            // The size is read again here, so the array must still match it; any
                            // exception, such as an index out of range, reports an empty array.
                            int height = getScaledHeight();
                            byte[] original = result.value;
                            byte[] flipped = new byte[original.length];
                            for (int row = 0; row < height; row++) {
                                int invertedRow = height - 1 - row;
                                System.arraycopy(original, row * rowByteCount, flipped,
                                    invertedRow * rowByteCount, rowByteCount);
                            }
                            callback.callback(new ByteArrayCallbackResult(flipped));
                        } catch (Exception e) {
                            Log.e("GeckoWebView", "An exception occurred in getRawTextureData: " + e);
                            callback.callback(new ByteArrayCallbackResult(new byte[0]));
                        }
                    }
                });
            }
        };
        enqueueTextureCallback(flipCallback);
    }

    public void goBack() {
        if (session != null) {
            session.goBack();
        }
    }

    public void goForward() {
        if (session != null) {
            session.goForward();
        }
    }

    /**
     * Keys in the keyCodes table become key presses and other strings are typed as text.
     */
    public void handleKeyboardInput(final String key) {
        if (session == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditorInfo editorInfo = new EditorInfo();
                // Uses the view set in the constructor; a null connection sends the code through
                // onKeyDown and onKeyUp instead.
                InputConnection inputConnection = session.getTextInput().onCreateInputConnection(editorInfo);
                // Unknown names map to KEYCODE_UNKNOWN, which then means commit as text or look
                // the character up.
                int keyCode = keyCodes.containsKey(key) ? keyCodes.get(key) : KeyEvent.KEYCODE_UNKNOWN;

                if (inputConnection != null) {
                    if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                        inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                        inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                    } else {
                        // Commits the string as text with the cursor placed after it.
                        inputConnection.commitText(key, 1);
                    }
                } else {
                    if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                        // Without an input connection, only the first event's key code is used, so
                        // "a" sends KEYCODE_A; a string the virtual keyboard map can't produce is
                        // dropped.
                        KeyEvent[] keyEvents = keyCharacterMap.getEvents(key.toCharArray());
                        if (keyEvents != null && keyEvents.length != 0) {
                            keyCode = keyEvents[0].getKeyCode();
                        } else {
                            return;
                        }
                    }
                    session.getTextInput().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    session.getTextInput().onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
            }
        });
    }

    public void loadHtml(String html) {
        // The page is written to a hash-named cache file, so the same HTML reuses one file; a
        // write failure loads about:blank.
        String url = toCacheFileUrl(html.getBytes());
        loadUrl(url);
    }

    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (session == null) {
            // Before the UI-thread step of the constructor sets session, only the last URL and its
            // headers are kept.
            pendingUrl = url;
            pendingHeaders = additionalHttpHeaders;
            return;
        } else{
            // Asset URLs become cached file URLs; everything else is loaded unchanged with the
            // extra headers.
            session.loadUri(convertAssetUrl(url), additionalHttpHeaders);
        }
    }

    public void movePointer(int x, int y) {
        sendPointerEvent(MotionEvent.ACTION_HOVER_MOVE, x, y);
    }

    @Override
    public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onAlertPrompt(GeckoSession session, final GeckoSession.PromptDelegate.AlertPrompt prompt) {
        // Completes when alertHandler calls back; with no handler the alert is dismissed at once.
        final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<GeckoSession.PromptDelegate.PromptResponse>();
        if (alertHandler == null) {
            result.complete(prompt.dismiss());
        } else {
            alertHandler.callback(prompt.message, new BooleanCallback() {
                @Override
                public void callback(boolean handled) {
                    // The handled flag is ignored; the alert is always dismissed once the handler
                    // answers.
                    result.complete(prompt.dismiss());
                }
            });
        }
        return result;
    }

    @Override
    public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, GeckoSession.PermissionDelegate.Callback callback) {
        // Grant the request only if it asks for nothing but location permissions.
        if (permissions != null && geolocationPermissionEnabled) {
            List<String> geolocationPermissions = Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            );
            boolean onlyRequestingGeolocationPermissions = true;
            for (String permission : permissions) {
                if (!geolocationPermissions.contains(permission)) {
                    onlyRequestingGeolocationPermissions = false;
                    break;
                }
            }
            if (onlyRequestingGeolocationPermissions) {
                callback.grant();
                return;
            }
        }
        callback.reject();
    }

    @Override
    public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onButtonPrompt(GeckoSession session, final GeckoSession.PromptDelegate.ButtonPrompt prompt) {
        final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<GeckoSession.PromptDelegate.PromptResponse>();
        if (confirmHandler == null) {
            result.complete(prompt.dismiss());
        } else {
            confirmHandler.callback(prompt.message, new BooleanCallback() {
                @Override
                public void callback(boolean confirmed) {
                    // Confirmed maps to the positive button; anything else dismisses the prompt.
                    if (confirmed) {
                        result.complete(prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.POSITIVE));
                    } else {
                        result.complete(prompt.dismiss());
                    }
                }
            });
        }
        return result;
    }

    @Override
    public void onCanGoBack(GeckoSession session, boolean canGoBack) {
        // Stored for canGoBack, which can't ask the session directly.
        backAvailable = canGoBack;
    }

    @Override
    public void onCanGoForward(GeckoSession session, boolean canGoForward) {
        forwardAvailable = canGoForward;
    }

    @Override
    public void onCloseRequest(GeckoSession geckoSession) {
        UnityPlayer.UnitySendMessage(gameObjectName, "HandleCloseRequested", "");
    }

    @Override
    public void onConnect(WebExtension.Port port) {
        // Only use ports whose sender is a top-level frame.
        if (!port.sender.isTopLevel()) {
            return;
        }
        this.port = port;
        port.setDelegate(this);
    }

    @Override
    public void onContentPermissionRequest(GeckoSession geckoSession, String uri, int type, GeckoSession.PermissionDelegate.Callback callback) {
        // Only geolocation is ever granted, and only when enabled; every other content permission
        // type is rejected.
        if (type == PERMISSION_GEOLOCATION && geolocationPermissionEnabled) {
            callback.grant();
        } else {
            callback.reject();
        }
    }

    @Override
    public void onDisconnect(WebExtension.Port port) {
        // A frame or earlier port disconnecting leaves the current port in place.
        if (port == this.port) {
            this.port = null;
        }
    }

    @Override
    public void onExternalResponse(GeckoSession session, GeckoSession.WebResponseInfo request) {
        try {
            // The download's URI, file name and content type go to Unity as JSON with these keys.
            JSONObject json = new JSONObject();
            json.put("Url", request.uri);
            json.put("FileName", request.filename);
            json.put("ContentType", request.contentType);
            UnityPlayer.UnitySendMessage(gameObjectName, "HandleDownloadRequested", json.toString());
        } catch (JSONException e) {
            Log.e("GeckoWebView",
                  "An unexpected exception occurred while building the JSON for the download request.", e);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            // Null-checked before locking, since the synchronized block needs the object.
            if (this.surfaceTexture == null) {
                return;
            }
            if (textureMode) {
                // In texture mode, the texture is updated in render().
                this.frameAvailable = true;
            } else {
                // Outside texture mode the frame is pulled in at once, under the same lock
                // applyResize and render use.
                synchronized (this.surfaceTexture) {
                    this.surfaceTexture.updateTexImage();
                }
            }
        } catch (Exception e) {
            Log.e("GeckoWebView", "An unexpected exception occurred in onFrameAvailable", e);
        }
    }

    @Override
    public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
        AllowOrDeny result;
        // A URI ending in .pdf is downloaded and shown in the viewer page instead; the viewer page
        // loads from a hash-named cache file, so it isn't caught here again.
        if (request.uri.endsWith(".pdf")) {
            loadPdfUrl(request.uri);
            result = AllowOrDeny.DENY;
        } else {
             result = AllowOrDeny.ALLOW;
        }
        return GeckoResult.fromValue(result);
    }

    @Override
    public void onMediaPermissionRequest(GeckoSession geckoSession, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
        if (audioAndVideoCaptureEnabled) {
            // Grants the first offered source of each kind; a null array grants none of that kind.
            MediaSource videoSource = video == null ? null : video[0];
            MediaSource audioSource = audio == null ? null : audio[0];
            callback.grant(videoSource, audioSource);
        } else {
            callback.reject();
        }
    }

    @Override
    public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
        switch (popupMode) {
            // The popup URL replaces the current page, and returning null tells Gecko not to open
            // a new session.
            case LOAD_IN_ORIGINAL_WEBVIEW:
              loadUrl(uri);
              return GeckoResult.fromValue(null);
            case LOAD_IN_NEW_WEBVIEW:
              // The new session gets the same static settings; newSessionHandler must be set for
              // this mode and the next, and the constructor's passedSession parameter accepts such
              // a session without reopening it.
              GeckoSession newSession = createSession();
              newSessionHandler.callback(uri, newSession);
              return GeckoResult.fromValue(newSession);
            case NOTIFY_WITHOUT_LOADING:
              // Unity gets the URL with no session and nothing is loaded.
              newSessionHandler.callback(uri, null);
              return GeckoResult.fromValue(null);
            default:
                Log.e("GeckoWebView", String.format("Unrecognized popup mode: %s", popupMode));
                return GeckoResult.fromValue(null);
        }
    }

    @Override
    public void onPageStart(GeckoSession session, String url) {
        try {
            // The first load's start is never reported: the flag only turns true at the first page
            // stop.
            if (!initialLoadComplete) {
                // Page events are ignored until the first page load has stopped.
                return;
            }
            pageLoading = true;
            // Unity receives a urlChanged message with a LOAD action for the new URL, followed by
            // HandleLoadStarted.
            JSONObject urlAction = new JSONObject();
            urlAction.put("Type", "LOAD");
            urlAction.put("Url", url);
            // Placeholder title.
            urlAction.put("Title", "");
            JSONObject unityMessage = new JSONObject();
            unityMessage.put("urlAction", urlAction);
            unityMessage.put("type", "meltatia.webview.urlChanged");
            sendMessageToUnity(unityMessage.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "HandleLoadStarted", "");
        } catch (Exception e) {
            Log.e("GeckoWebView", "An exception occurred during page start", e);
        }
    }

    @Override
    public void onPageStop(GeckoSession session, boolean success) {
        // The first stop only marks the initial load complete and sends nothing; every later stop
        // reports success or failure.
        if (!initialLoadComplete) {
            initialLoadComplete = true;
            return;
        }
        pageLoading = false;
        String handler = success ? "HandleLoadFinished" : "HandleLoadFailed";
        UnityPlayer.UnitySendMessage(gameObjectName, handler, "");
    }

    @Override
    public void onPortMessage(Object message, WebExtension.Port port) {
        // Any message from the extension's port is forwarded to Unity as text.
        sendMessageToUnity(message.toString());
    }

    @Override
    public void onProgressChange(GeckoSession session, int progress) {
        if (!pageLoading) {
            return;
        }
        // Gecko's 0 to 100 value becomes a fraction: 45 is sent as "0.45".
        double progressPercentage = progress / 100.0;
        UnityPlayer.UnitySendMessage(gameObjectName, "HandleLoadProgressUpdate", String.valueOf(progressPercentage));
    }

    public void pause() {
       if (session != null) {
           // Inactive sessions suspend media, as createSession configures.
           session.setActive(false);
       }
    }

    public void pointerDown(int x, int y) {
        sendPointerEvent(MotionEvent.ACTION_DOWN, x, y);
    }

    public void pointerUp(int x, int y) {
        sendPointerEvent(MotionEvent.ACTION_UP, x, y);
    }

    public void reload() {
        if (session != null) {
            session.reload();
        }
    }

    public void render() {
        // In texture mode, update the texture only when view updates are enabled
        // and a new frame is available.
        if (textureMode && viewUpdatesEnabled && frameAvailable && surfaceTexture != null) {
            synchronized (surfaceTexture) {
                // Cleared inside the lock before updating, so a frame reported after this sets it
                // again for the next render.
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }
        }
        // Callbacks are served after the texture update so they read the newest frame; the list is
        // copied and cleared first so each one is served once.
        if (textureMode && pendingTextureCallbacks.size() > 0) {
            ByteArrayCallback[] pendingCallbacks = new ByteArrayCallback[pendingTextureCallbacks.size()];
            pendingTextureCallbacks.toArray(pendingCallbacks);
            pendingTextureCallbacks.clear();
            readTextureData(pendingCallbacks);
        }
    }

    /**
     * Stores the unscaled size; applyResize multiplies it by zoomLevel, so 800x600 at zoom 0.5
     * gives a 400x300 buffer.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        applyResize();
    }

    public void resume() {
        if (session != null) {
            session.setActive(true);
        }
    }

    public void scroll(final int x, final int y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes session exists; the amounts are in surface pixels and are not scaled by
                // zoomLevel.
                session.getPanZoomController().scrollBy(ScreenLength.fromPixels(x), ScreenLength.fromPixels(y), 1);
            }
        });
    }

    public void scroll(int x, int y, int scrollDeltaX, int scrollDeltaY) {
        // Scrolls at a point through the extension's page script; the coordinates are not scaled
        // by zoomLevel here.
        String script = String.format(
            "_VRDesktopBrowserAgent.scrollAtPoint(%s, %s, %s, %s)",
            numberFormat.format(x),
            numberFormat.format(y),
            numberFormat.format(scrollDeltaX),
            numberFormat.format(scrollDeltaY)
        );
        executeJavaScript(script, null);
    }

    public void setPopupMode(int popupMode) {
        // Takes an ordinal: 0 loads in this view, 1 in a new one, 2 only notifies; any other value
        // throws ArrayIndexOutOfBoundsException.
        this.popupMode = PopupMode.values()[popupMode];
    }

    public void setScriptAlertHandler(StringAndBooleanDelegateCallback callback) {
        this.alertHandler = callback;
    }

    public void setScriptConfirmHandler(StringAndBooleanDelegateCallback callback) {
        this.confirmHandler = callback;
    }

    public void setSurface(Surface surface) {
        // Replaces the surface the display draws to; the posted update passes it on with the
        // current scaled size.
        this.surface = surface;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDisplaySize();
            }
        });
    }

    public void zoomIn() {
        // A smaller factor shrinks the surface, so the page is laid out in fewer pixels; 1.0
        // becomes 0.9 and values stop at 0.1.
        zoomLevel = Math.max(zoomLevel - 0.1f, 0.1f);
        applyResize();
    }

    public void zoomOut() {
        // Grows the factor by 0.1 per call with no upper limit, so 1.0 becomes 1.1 and the surface
        // grows by the same factor.
        zoomLevel = zoomLevel + 0.1f;
        applyResize();
    }
}
