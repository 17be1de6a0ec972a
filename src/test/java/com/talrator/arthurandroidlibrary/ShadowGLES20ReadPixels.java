package com.talrator.arthurandroidlibrary;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays GL's part in reading pixels: row r reads as opaque grey 10 + 50 * r, so rows can be told apart. */
@Implements(GLES20.class)
public class ShadowGLES20ReadPixels {
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        ByteBuffer bytes = (ByteBuffer) pixels;
        for (int i = 0; i < width * height * 4; i++) {
            bytes.put(i, (byte) (i % 4 == 3 ? 255 : 10 + 50 * (i / (width * 4))));
        }
    }
}
