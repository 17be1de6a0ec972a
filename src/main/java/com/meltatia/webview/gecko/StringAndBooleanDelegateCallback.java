package com.meltatia.webview.gecko;

/**
 * Implemented on Unity's side to show a script dialog's message and answer through the BooleanCallback.
 */
public interface StringAndBooleanDelegateCallback {
    void callback(String value, BooleanCallback booleanCallback);
}
