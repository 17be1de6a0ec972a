package com.talrator.arthurandroidlibrary;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Plays GL's part in reading pixels: row r of the texture attached to the framebuffer reads as opaque grey
 * 10 * texture + 50 * r, so textures and rows can be told apart.
 */
@Implements(GLES20.class)
public class ShadowGLES20ReadPixels {
    private static int attachedTexture;

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        attachedTexture = texture;
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        ByteBuffer bytes = (ByteBuffer) pixels;
        for (int i = 0; i < width * height * 4; i++) {
            bytes.put(i, (byte) (i % 4 == 3 ? 255 : 10 * attachedTexture + 50 * (i / (width * 4))));
        }
    }

    @Resetter
    public static void reset() {
        attachedTexture = 0;
    }
}
