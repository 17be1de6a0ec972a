package com.meltatia.webview.gecko;

/**
 * Implemented on Unity's side to receive texture data and screenshots.
 */
public interface ByteArrayCallback {
    void callback(ByteArrayCallbackResult result);
}
