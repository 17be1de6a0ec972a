// Stand-in for GeckoView's GeckoSession: the Gecko engine can't run on a JVM. It plays the engine's page loads on
// the main looper: open() loads about:blank, loadUri asks the navigation delegate and then starts, progresses and
// stops the page (successfully when its content could be read), keeps the back/forward history and connects the
// extension's top-level port. Display, input and state calls keep what they were given.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeckoSession {
    public static final int FINDER_FIND_BACKWARDS = 1;

    public final GeckoSessionSettings settings;
    public GeckoRuntime runtime;
    public boolean active = true;
    public boolean focused;
    public GeckoDisplay display;
    String content = "";
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SessionTextInput textInput = new SessionTextInput();
    private final PanZoomController panZoomController = new PanZoomController();
    private final SessionFinder finder = new SessionFinder(this);
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    /**
     * Opening twice is not checked here, whereas GeckoView throws IllegalStateException when the
     * session is already open.
     */
    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        handler.post(() -> {
            progressDelegate.onPageStart(this, "about:blank");
            progressDelegate.onPageStop(this, true);
        });
    }

    /**
     * additionalHeaders are ignored here, while GeckoView sends them with the request.
     */
    public void loadUri(String uri, Map<String, String> additionalHeaders) {
        handler.post(() -> navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri)).then(allowOrDeny -> {
            if (allowOrDeny == AllowOrDeny.ALLOW) {
                history.subList(index + 1, history.size()).clear();
                history.add(uri);
                show(index + 1);
            }
            return null;
        }, null));
    }

    public void goBack() {
        handler.post(() -> {
            if (index > 0) {
                show(index - 1);
            }
        });
    }

    public void goForward() {
        handler.post(() -> {
            if (index < history.size() - 1) {
                show(index + 1);
            }
        });
    }

    public void reload() {
        handler.post(() -> {
            if (index >= 0) {
                show(index);
            }
        });
    }

    private void show(int historyIndex) {
        index = historyIndex;
        String uri = history.get(index);
        progressDelegate.onPageStart(this, uri);
        progressDelegate.onProgressChange(this, 100);
        boolean success;
        try (InputStream in = new URL(uri).openStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            success = true;
        } catch (IOException e) {
            content = "";
            success = uri.startsWith("about:");
        }
        navigationDelegate.onCanGoBack(this, index > 0);
        navigationDelegate.onCanGoForward(this, index < history.size() - 1);
        webExtensionController.connectTopLevelPort();
        progressDelegate.onPageStop(this, success);
    }

    /**
     * Does nothing here, since each load runs to its end within one posted task; GeckoView's stop
     * halts a load in progress.
     */
    public void stop() {
    }

    public void close() {
        runtime = null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * A second acquire just replaces the display here, whereas GeckoView throws
     * IllegalStateException while one is already acquired.
     */
    public GeckoDisplay acquireDisplay() {
        display = new GeckoDisplay();
        return display;
    }

    /**
     * The argument is ignored and any display is released, whereas GeckoView throws
     * IllegalArgumentException for a display that is not the attached one.
     */
    public void releaseDisplay(GeckoDisplay display) {
        this.display = null;
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public SessionFinder getFinder() {
        return finder;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    // The stand-in engine starts no content event itself: whoever plays the engine calls the delegate.
    public void setContentDelegate(ContentDelegate delegate) {
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    // The stand-in engine starts no permission request itself: whoever plays the engine calls the delegate.
    public void setPermissionDelegate(PermissionDelegate delegate) {
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    // The stand-in engine starts no prompt itself: whoever plays the engine calls the delegate.
    public void setPromptDelegate(PromptDelegate delegate) {
    }

    public static class FinderResult {
        public final int total;
        public final int current;

        FinderResult(int total, int current) {
            this.total = total;
            this.current = current;
        }
    }

    public static class WebResponseInfo {
        public final String uri;
        public final String contentType;
        public final String filename;

        public WebResponseInfo(String uri, String contentType, String filename) {
            this.uri = uri;
            this.contentType = contentType;
            this.filename = filename;
        }
    }

    public interface ContentDelegate {
        void onCloseRequest(GeckoSession session);

        void onExternalResponse(GeckoSession session, WebResponseInfo response);
    }

    public interface NavigationDelegate {
        void onCanGoBack(GeckoSession session, boolean canGoBack);

        void onCanGoForward(GeckoSession session, boolean canGoForward);

        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);

        GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri);

        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;

        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);

        void onContentPermissionRequest(GeckoSession session, String uri, int type, Callback callback);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback);

        interface Callback {
            void grant();

            void reject();
        }

        class MediaSource {
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }
    }

    public interface ProgressDelegate {
        void onPageStart(GeckoSession session, String url);

        void onPageStop(GeckoSession session, boolean success);

        void onProgressChange(GeckoSession session, int progress);
    }

    public interface PromptDelegate {
        GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt);

        GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt);

        // value is the confirmed button's type, or null for a dismissed prompt.
        class PromptResponse {
            public final Integer value;

            PromptResponse(Integer value) {
                this.value = value;
            }
        }

        class AlertPrompt {
            public final String message;

            public AlertPrompt(String message) {
                this.message = message;
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }

        class ButtonPrompt extends AlertPrompt {
            public ButtonPrompt(String message) {
                super(message);
            }

            public PromptResponse confirm(int type) {
                return new PromptResponse(type);
            }

            public static class Type {
                public static final int POSITIVE = 0;
            }
        }
    }
}
