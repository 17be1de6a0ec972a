/*
 * Exercises GeckoWebView against GeckoView classes whose public fields record what the view asked
 * of the engine: display size, runtime, extension ports, pan-zoom events and text input. Unity's
 * side is read from UnityMessages, whose entries look like "WebView.<method>: <payload>". Each
 * test gets a fresh activity as UnityPlayer.currentActivity from setUp and builds a 100 by 50 view
 * with webView(). idle() runs the work the view posts to the main looper. Pages are written to a
 * temporary folder, and cached copies are looked up under the cache's Meltatia.WebView/LoadUrl
 * folder.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.sun.net.httpserver.HttpServer;
import com.talrator.arthurandroidlibrary.ShadowGLES20ReadPixels;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeckoWebViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    /**
     * Each entry is the (url, session) pair that the view passed to the pop-up callback set in
     * webView().
     */
    private final List<Object[]> popups = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Named "WebView" so that its messages carry the "WebView." prefix that messages() looks for.
     */
    private GeckoWebView webView() throws Exception {
        return new GeckoWebView("WebView", 1, 100, 50, true, (url, session) -> popups.add(new Object[]{url, session}), null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String page(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return "file://" + file.getAbsolutePath();
    }

    private static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        for (String message : UnityMessages.all()) {
            if (message.startsWith("WebView." + method + ": ")) {
                // Cuts "WebView." (8 characters), the method name and ": " (2 characters); for
                // HandleLoadFinished that is 28 characters, which leaves only the payload.
                found.add(message.substring(method.length() + 10));
            }
        }
        return found;
    }

    /**
     * Asserts that every HandleMessageEmitted message is a urlChanged event, so it only suits
     * tests where the page sends none of its own before it is called.
     */
    private static List<String> loadedUrls() throws Exception {
        List<String> urls = new ArrayList<>();
        for (String message : messages("HandleMessageEmitted")) {
            JSONObject json = new JSONObject(message);
            assertEquals("meltatia.webview.urlChanged", json.getString("type"));
            urls.add(json.getJSONObject("urlAction").getString("Url"));
        }
        return urls;
    }

    private static String lastLoadedContent() throws Exception {
        List<String> urls = loadedUrls();
        return new String(Files.readAllBytes(new File(urls.get(urls.size() - 1).substring(7)).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The folder where loadUrl and loadHtml place the local copies they load.
     */
    private File cached(String name) {
        return new File(activity.getCacheDir(), "Meltatia.WebView/LoadUrl/" + name);
    }

    /**
     * Formats the digest as 32 lowercase hex digits, zero-padded on the left, matching the cache
     * file names.
     */
    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void constructorSetsTheSessionUpOnTheUiThreadAndLoadsAUrlAskedForEarlier() throws Exception {
        String url = page("a.html", "<p>a</p>");
        GeckoWebView[] created = new GeckoWebView[1];
        // The view is built and asked to load on a thread other than the main looper's, as Unity
        // would do.
        Thread unityThread = new Thread(() -> {
            try {
                created[0] = webView();
                created[0].loadUrl(url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        unityThread.start();
        unityThread.join();
        GeckoWebView view = created[0];
        // The session does not exist until the main looper runs the posted setup.
        assertNull(view.getGeckoSession());
        // With no session yet, these have nothing to act on.
        view.goBack();
        view.goForward();
        view.reload();
        view.pause();
        view.resume();
        idle();
        GeckoSession session = view.getGeckoSession();
        assertEquals(100, session.display.width);
        assertEquals(50, session.display.height);
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_MOBILE, session.settings.userAgentMode);
        // The load requested before the session existed is carried out once it exists, exactly
        // once.
        assertEquals(Arrays.asList(url), loadedUrls());
        assertEquals(Arrays.asList(""), messages("HandleLoadFinished"));
        // One runtime for the process, with the bundled extension registered once.
        assertSame(session.runtime, webView().getGeckoSession().runtime);
        assertEquals(1, session.runtime.extensions.size());
        WebExtension extension = session.runtime.extensions.get(0);
        assertEquals("resource://android/assets/meltatia-webview-gecko-extension/", extension.location);
        assertEquals("browser-agent@meltatia.com", extension.id);
        // Throws if the extension's content script is not present among the app's assets.
        activity.getAssets().open("meltatia-webview-gecko-extension/content.js").close();

        view.destroy();
        // Destroying the view detaches the session from both the runtime and the display, and
        // deactivates it.
        assertNull(session.runtime);
        assertNull(session.display);
        assertFalse(session.active);
    }

    @Test
    public void assetUrlsAreCopiedToTheCacheWithTheirFolderAndHtmlLoadsThroughAnMd5NamedFile() throws Exception {
        GeckoWebView view = webView();
        view.loadUrl("file:///android_asset/meltatia-webview-gecko-extension/manifest.json?x=1");
        idle();
        File folderCopy = cached("meltatia-webview-gecko-extension");
        assertTrue(new File(folderCopy, "content.js").exists());
        assertEquals(Arrays.asList("file://" + new File(folderCopy, "manifest.json").getAbsolutePath() + "?x=1"), loadedUrls());
        assertEquals(Arrays.asList(""), messages("HandleLoadFinished"));

        String html = "<p>hello</p>";
        view.loadHtml(html);
        idle();
        // Loaded HTML is written to a cache file named by the MD5 of its bytes and loaded from
        // there.
        assertEquals("file://" + cached(md5(html.getBytes())).getAbsolutePath(), loadedUrls().get(1));
        assertEquals(html, lastLoadedContent());
    }

    @Test
    public void pdfNavigationsAreShownThroughTheViewerPage() throws Exception {
        GeckoWebView view = webView();
        String pdfUrl = page("local.pdf", "%PDF-1.4 local");
        view.loadUrl(pdfUrl);
        idle();
        // The PDF URL is never loaded itself; instead a viewer page with the URL in its src
        // attribute is loaded.
        assertFalse(loadedUrls().contains(pdfUrl));
        assertTrue(lastLoadedContent().contains("src=\"" + pdfUrl + "\""));

        byte[] served = "%PDF-1.4 served".getBytes();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ShadowLog.clear();
            view.loadUrl(base + "/doc.pdf");
            // Blocks until the message arrives, because the download happens off the main looper.
            UnityMessages.await("WebView.HandleLoadFinished: ");
            // A served PDF is saved in the cache under its MD5 name, and the viewer page points at
            // that copy.
            assertTrue(lastLoadedContent().contains("file://" + cached(md5(served)).getAbsolutePath()));

            // No context is registered for this path, so the server answers 404 and the load has
            // to be reported as failed.
            view.loadUrl(base + "/missing.pdf");
            UnityMessages.await("WebView.HandleLoadFailed: ");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void goesBackForwardAndReloads() throws Exception {
        GeckoWebView view = webView();
        String a = page("a.html", "a");
        String b = page("b.html", "b");
        view.loadUrl(a);
        view.loadUrl(b);
        idle();
        assertTrue(view.canGoBack());
        assertFalse(view.canGoForward());
        view.goBack();
        idle();
        assertFalse(view.canGoBack());
        assertTrue(view.canGoForward());
        view.goForward();
        view.reload();
        idle();
        // Traced: a and b load, back returns to a, forward goes to b and reload loads b again,
        // giving a, b, a, b, b.
        assertEquals(Arrays.asList(a, b, a, b, b), loadedUrls());
        assertTrue(view.canGoBack());
        assertFalse(view.canGoForward());
    }

    @Test
    public void pageEventsReachUnity() throws Exception {
        GeckoWebView view = webView();
        // Idling before the first load makes sure the first messages checked below come from that
        // load.
        idle();
        String url = page("a.html", "a");
        view.loadUrl(url);
        view.loadUrl(url + ".missing");
        idle();
        JSONObject urlChanged = new JSONObject().put("urlAction",
            new JSONObject().put("Type", "LOAD").put("Url", url).put("Title", "")).put("type", "meltatia.webview.urlChanged");
        // One load produces, in this order: urlChanged, load started, progress 1.0 and load
        // finished.
        assertEquals(Arrays.asList(
            "WebView.HandleMessageEmitted: " + urlChanged,
            "WebView.HandleLoadStarted: ",
            "WebView.HandleLoadProgressUpdate: 1.0",
            "WebView.HandleLoadFinished: "), UnityMessages.all().subList(0, 4));
        // The missing file produces exactly one failure message, with an empty payload.
        assertEquals(Arrays.asList(""), messages("HandleLoadFailed"));

        // These delegate callbacks are called directly, as the engine would call them.
        view.onCloseRequest(view.getGeckoSession());
        view.onExternalResponse(view.getGeckoSession(),
            new GeckoSession.WebResponseInfo("http://127.0.0.1/a.zip", "application/zip", "a.zip"));
        assertEquals(Arrays.asList(""), messages("HandleCloseRequested"));
        JSONObject download = new JSONObject(messages("HandleDownloadRequested").get(0));
        assertEquals("http://127.0.0.1/a.zip", download.getString("Url"));
        assertEquals("a.zip", download.getString("FileName"));
        assertEquals("application/zip", download.getString("ContentType"));
    }

    @Test
    public void inputReachesTheEngineScaledByTheZoomLevel() throws Exception {
        GeckoWebView view = webView();
        GeckoSession session = view.getGeckoSession();
        // One zoomIn scales coordinates by 0.9, so a click at (100, 50) reaches the engine at (90,
        // 45).
        view.zoomIn();
        // A native click produces down and up at the scaled point, followed by a hover move at (0,
        // 0).
        view.click(100, 50, false);
        view.pointerDown(10, 20);
        view.movePointer(30, 40);
        view.pointerUp(50, 60);
        view.scroll(5, -7);
        List<MotionEvent> events = session.getPanZoomController().events;
        // Pointer events follow the same scaling: (10, 20) becomes (9, 18), (30, 40) becomes (27,
        // 36) and (50, 60) becomes (45, 54).
        int[][] expected = {
            {MotionEvent.ACTION_DOWN, 90, 45}, {MotionEvent.ACTION_UP, 90, 45}, {MotionEvent.ACTION_HOVER_MOVE, 0, 0},
            {MotionEvent.ACTION_DOWN, 9, 18}, {MotionEvent.ACTION_HOVER_MOVE, 27, 36}, {MotionEvent.ACTION_UP, 45, 54}};
        assertEquals(expected.length, events.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], new int[]{events.get(i).getAction(), (int) events.get(i).getX(), (int) events.get(i).getY()});
        }
        // Scroll amounts reach the engine without zoom scaling.
        assertEquals(5, session.getPanZoomController().scrolls.get(0)[0].value, 0);
        assertEquals(-7, session.getPanZoomController().scrolls.get(0)[1].value, 0);

        // Without a focused editable field, named keys and mappable text become key events.
        view.handleKeyboardInput("Enter");
        view.handleKeyboardInput("a");
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : session.getTextInput().keyEvents) {
            // Packs each event into one number; ACTION_DOWN is 0 and ACTION_UP is 1, so Enter
            // gives KEYCODE_ENTER*10 followed by KEYCODE_ENTER*10+1.
            keys.add(event.getKeyCode() * 10 + event.getAction());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_ENTER * 10, KeyEvent.KEYCODE_ENTER * 10 + 1,
            KeyEvent.KEYCODE_A * 10, KeyEvent.KEYCODE_A * 10 + 1), keys);

        List<KeyEvent> sent = new ArrayList<>();
        BaseInputConnection field = new BaseInputConnection(new View(activity), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return sent.add(event);
            }
        };
        // Gives the session a focused editable field, so typed text goes to the field rather than
        // becoming key events.
        session.getTextInput().inputConnection = field;
        view.handleKeyboardInput("h\u00e9llo");
        view.handleKeyboardInput("Backspace");
        // The text, including the non-ASCII é, lands in the editable, and Backspace leaves it
        // unchanged.
        assertEquals("h\u00e9llo", field.getEditable().toString());
        // Only two key events reach the field, and the second is a DEL key-up.
        assertEquals(2, sent.size());
        assertEquals(KeyEvent.KEYCODE_DEL, sent.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, sent.get(1).getAction());

        // focus and blur set and clear the session's focused flag.
        view.focus();
        assertTrue(session.focused);
        view.blur();
        assertFalse(session.focused);
    }

    @Test
    public void scriptsGoToThePageThroughTheExtensionPortAndItsMessagesReachUnity() throws Exception {
        GeckoWebView view = webView();
        view.executeJavaScript("1", "0");
        view.loadUrl(page("a.html", "a"));
        idle();
        WebExtension.Port port = view.getGeckoSession().getWebExtensionController().port;
        assertEquals(0, port.messages.size());
        // A port from a subframe is not used.
        view.onConnect(new WebExtension.Port(new WebExtension.MessageSender(false)));
        // Scripts still go through the first port after the subframe port was offered.
        view.executeJavaScript("document.title", "7");
        // A null callback id leaves the resultCallbackId field out of the message.
        view.executeJavaScript("go()", null);
        view.zoomIn();
        // A click with true is sent as a script call, at the zoom-scaled point (9, 18).
        view.click(10, 20, true);
        // The four-argument scroll is passed through to the script with no scaling.
        view.scroll(1, 2, 3, 4);
        assertEquals("{\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"document.title\",\"resultCallbackId\":\"7\"}",
            port.messages.get(0).toString());
        assertFalse(port.messages.get(1).has("resultCallbackId"));
        assertEquals("_VRDesktopBrowserAgent.click(9, 18);", port.messages.get(2).getString("javaScript"));
        assertEquals("_VRDesktopBrowserAgent.scrollAtPoint(1, 2, 3, 4)", port.messages.get(3).getString("javaScript"));

        port.delegate.onPortMessage(new JSONObject().put("type", "meltatia.page"), port);
        // Entry 0 is the urlChanged event from the load; the page's own message is forwarded
        // unchanged as entry 1.
        assertEquals(Arrays.asList("{\"type\":\"meltatia.page\"}"), messages("HandleMessageEmitted").subList(1, 2));
    }

    @Test
    public void findReportsTotalAndZeroBasedIndex() throws Exception {
        GeckoWebView view = webView();
        view.loadUrl(page("a.html", "<p>apple</p> Apple banana apple"));
        idle();
        // The page holds "apple" twice and "Apple" once, so all 3 matches count, ignoring case.
        view.findNext("apple");
        view.findNext("apple");
        view.findPrevious("apple");
        view.clearFindMatches();
        view.findPrevious("apple");
        view.findNext("cherry");
        // Each result is "total,index": next, next and previous give 0, 1, 0; after clearing,
        // previous wraps to the last match, 2; a missing word gives 0 and -1.
        assertEquals(Arrays.asList("3,0", "3,1", "3,0", "3,2", "0,-1"), messages("HandleFindFinished"));
    }

    @Test
    @Config(shadows = ShadowGLES20ReadPixels.class)
    public void textureIsReadOnRenderFlippedOrAsPngAndFollowsTheSize() throws Exception {
        GeckoWebView view = webView();
        GeckoSession session = view.getGeckoSession();
        view.zoomIn();
        idle();
        // zoomIn shrinks the display as well: 100 × 0.9 = 90.
        assertEquals(90, session.display.width);
        view.zoomOut();
        // zoomOut comes first, so the 20 by 10 size is applied unscaled.
        view.resize(20, 10);
        idle();
        assertEquals(20, session.display.width);
        assertEquals(10, session.display.height);

        byte[][] results = new byte[2][];
        view.getRawTextureData(result -> results[0] = result.value);
        view.captureScreenshot(result -> results[1] = result.value);
        Thread.sleep(50);
        assertNull(results[0]);
        view.render();
        // Waits up to 500 × 10 ms = 5 seconds for both results to arrive.
        for (int i = 0; i < 500 && (results[0] == null || results[1] == null); i++) {
            Thread.sleep(10);
        }
        // GL's last row comes first.
        assertEquals(20 * 10 * 4, results[0].length);
        // 20 × 10 × 4 = 800 bytes; the first byte must be the one built for GL row 9, the last
        // row.
        assertEquals((byte) (10 + 50 * 9), results[0][0]);
        // Offset 9 × 20 × 4 = 720 starts the last output row, which holds GL row 0.
        assertEquals((byte) 10, results[0][9 * 20 * 4]);
        // The screenshot is a PNG that decodes at the current width of 20.
        assertEquals(20, BitmapFactory.decodeByteArray(results[1], 0, results[1].length).getWidth());

        view.disableViewUpdates();
        // The display is changed while updates are off, so that enableViewUpdates can be seen
        // applying the size again.
        session.display.width = 0;
        view.enableViewUpdates();
        // Re-enabling updates sets the display back to the view's size of 20.
        assertEquals(20, session.display.width);
        Surface surface = new Surface(new SurfaceTexture(2));
        view.setSurface(surface);
        assertSame(surface, session.display.surface);
    }

    @Test
    public void scriptDialogsWaitForUnitysAnswer() throws Exception {
        GeckoWebView view = webView();
        List<Object> responses = new ArrayList<>();
        GeckoResult.OnValueListener<PromptDelegate.PromptResponse, Void> keep = response -> {
            responses.add(response.value);
            return null;
        };
        // With no handler set, alert and button prompts resolve at once with a null value.
        view.onAlertPrompt(null, new PromptDelegate.AlertPrompt("no handler")).then(keep, null);
        view.onButtonPrompt(null, new PromptDelegate.ButtonPrompt("no handler")).then(keep, null);
        assertEquals(Arrays.asList(null, null), responses);

        List<String> shown = new ArrayList<>();
        List<BooleanCallback> answers = new ArrayList<>();
        StringAndBooleanDelegateCallback unity = (message, answer) -> {
            shown.add(message);
            answers.add(answer);
        };
        view.setScriptAlertHandler(unity);
        view.setScriptConfirmHandler(unity);
        view.onAlertPrompt(null, new PromptDelegate.AlertPrompt("hi")).then(keep, null);
        view.onButtonPrompt(null, new PromptDelegate.ButtonPrompt("sure?")).then(keep, null);
        view.onButtonPrompt(null, new PromptDelegate.ButtonPrompt("really?")).then(keep, null);
        assertEquals(Arrays.asList("hi", "sure?", "really?"), shown);
        // Only the two earlier prompts have resolved; the three that have handlers wait for
        // Unity's answers.
        assertEquals(2, responses.size());
        answers.get(0).callback(true);
        answers.get(1).callback(true);
        answers.get(2).callback(false);
        // Traced: the alert answered true resolves to null, "sure?" answered true to POSITIVE, and
        // "really?" answered false to null.
        assertEquals(Arrays.asList(null, null, null, PromptDelegate.ButtonPrompt.Type.POSITIVE, null), responses);
    }

    @Test
    public void popupModesLoadInPlaceOpenANewSessionOrOnlyNotify() throws Exception {
        GeckoWebView view = webView();
        String url = page("popup.html", "popup");
        List<GeckoSession> sessions = new ArrayList<>();
        GeckoResult.OnValueListener<GeckoSession, Void> keep = session -> {
            sessions.add(session);
            return null;
        };
        // Mode 0 loads the pop-up URL in this view and resolves to null.
        view.setPopupMode(0);
        view.onNewSession(view.getGeckoSession(), url).then(keep, null);
        idle();
        assertEquals(Arrays.asList(url), loadedUrls());
        // Mode 1 resolves to a new session and passes it to the pop-up callback.
        view.setPopupMode(1);
        view.onNewSession(view.getGeckoSession(), url).then(keep, null);
        // Mode 2 resolves to null and passes the callback only the URL, with a null session.
        view.setPopupMode(2);
        view.onNewSession(view.getGeckoSession(), url).then(keep, null);
        assertEquals(Arrays.asList(null, sessions.get(1), null), sessions);
        assertEquals(2, popups.size());
        assertArrayEquals(new Object[]{url, sessions.get(1)}, popups.get(0));
        assertArrayEquals(new Object[]{url, null}, popups.get(1));

        // Unity builds a web view on the new session, which the engine has already opened.
        GeckoWebView popup = new GeckoWebView("Popup", 2, 10, 10, true, null, sessions.get(1));
        assertSame(sessions.get(1), popup.getGeckoSession());
        assertNull(sessions.get(1).runtime);
    }

    @Test
    public void permissionsAreGrantedOnlyAsEnabled() throws Exception {
        GeckoWebView view = webView();
        List<String> answers = new ArrayList<>();
        GeckoSession.PermissionDelegate.Callback callback = new GeckoSession.PermissionDelegate.Callback() {
            public void grant() {
                answers.add("grant");
            }

            public void reject() {
                answers.add("reject");
            }
        };
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        GeckoWebView.setGeolocationPermissionEnabled(true);
        // With geolocation enabled, a request for only the two location permissions is granted.
        view.onAndroidPermissionsRequest(null, location, callback);
        // A request that adds any other permission, here CAMERA, is rejected as a whole.
        view.onAndroidPermissionsRequest(null, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, callback);
        view.onContentPermissionRequest(null, "http://a", GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION, callback);
        // Any content permission other than geolocation is rejected.
        view.onContentPermissionRequest(null, "http://a", 1, callback);
        GeckoWebView.setGeolocationPermissionEnabled(false);
        view.onAndroidPermissionsRequest(null, location, callback);
        view.onContentPermissionRequest(null, "http://a", GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION, callback);
        // Once geolocation is disabled, both the Android and the content requests are rejected.
        assertEquals(Arrays.asList("grant", "reject", "grant", "reject", "reject", "reject"), answers);

        MediaSource camera = new MediaSource();
        MediaSource microphone = new MediaSource();
        List<Object> media = new ArrayList<>();
        GeckoSession.PermissionDelegate.MediaCallback mediaCallback = new GeckoSession.PermissionDelegate.MediaCallback() {
            public void grant(MediaSource video, MediaSource audio) {
                media.addAll(Arrays.asList(video, audio));
            }

            public void reject() {
                media.add("reject");
            }
        };
        GeckoWebView.setAudioAndVideoCaptureEnabled(true);
        view.onMediaPermissionRequest(null, "http://a", new MediaSource[]{camera}, new MediaSource[]{microphone}, mediaCallback);
        // Without video sources, grant receives null for video and the first audio source.
        view.onMediaPermissionRequest(null, "http://a", null, new MediaSource[]{microphone}, mediaCallback);
        GeckoWebView.setAudioAndVideoCaptureEnabled(false);
        view.onMediaPermissionRequest(null, "http://a", new MediaSource[]{camera}, null, mediaCallback);
        // Traced: camera and microphone, then null and microphone, then a rejection once capture
        // is disabled.
        assertEquals(Arrays.asList(camera, microphone, null, microphone, "reject"), media);
    }
}
