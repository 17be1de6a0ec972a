package com.meltatia.webview.gecko;

/**
 * Implemented on Unity's side to receive a pop-up's URL and its new session, which may be null.
 */
public interface StringAndObjectCallback {
    void callback(String value, Object object);
}
