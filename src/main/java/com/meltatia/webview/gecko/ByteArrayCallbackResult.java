/*
 * Holds the byte array given to a ByteArrayCallback, exactly as it was passed in.
 */
package com.meltatia.webview.gecko;

public class ByteArrayCallbackResult {
    public byte[] value;

    public ByteArrayCallbackResult(byte[] value) {
        this.value = value;
    }
}
