// Stand-in for GeckoView's WebExtension: the stand-in engine runs no extension code. A port keeps the messages
// posted to it, and a session's controller keeps the message delegate and the port connected to it.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebExtension {
    public final String location;
    public final String id;
    public final long flags;

    public WebExtension(String location, String id, long flags, WebExtensionController controller) {
        this.location = location;
        this.id = id;
        this.flags = flags;
    }

    public static class Flags {
        public static final long ALLOW_CONTENT_MESSAGING = 1L << 0;
    }

    public interface MessageDelegate {
        void onConnect(Port port);
    }

    public interface PortDelegate {
        void onPortMessage(Object message, Port port);

        void onDisconnect(Port port);
    }

    public static class MessageSender {
        private final boolean topLevel;

        public MessageSender(boolean topLevel) {
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    public static class Port {
        public final MessageSender sender;
        public PortDelegate delegate;
        public final List<JSONObject> messages = new ArrayList<>();

        public Port(MessageSender sender) {
            this.sender = sender;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void postMessage(JSONObject message) {
            messages.add(message);
        }
    }

    public static class SessionController {
        public MessageDelegate messageDelegate;
        public Port port;

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            messageDelegate = delegate;
        }

        // What the extension's content script does on each top-level page: it opens a new port.
        void connectTopLevelPort() {
            if (messageDelegate == null) {
                return;
            }
            if (port != null && port.delegate != null) {
                port.delegate.onDisconnect(port);
            }
            port = new Port(new MessageSender(true));
            messageDelegate.onConnect(port);
        }
    }
}
