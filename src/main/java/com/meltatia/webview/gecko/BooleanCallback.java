package com.meltatia.webview.gecko;

/**
 * Handed to Unity's script dialog handlers, which call it back with the user's answer.
 */
public interface BooleanCallback {
    void callback(boolean value);
}
