/*
 * Checks ImageUtils under Robolectric's native graphics, using real files in a JUnit
 * TemporaryFolder: thumbnail scaling, saving raw drawing bytes with a callback to Unity, and
 * saving pixels read back from GL. Helpers write the input, call ImageUtils and decode the output
 * PNG, or give null when no file was written. ProcessImage's GL reads are served by
 * ShadowGLES20ReadPixels, whose rows have known greys.
 */
package com.talrator.arthurandroidlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.unity3d.player.UnityMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File png(int width, int height) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Every call writes to the same output name, so each thumbnail is decoded before the next call
     * replaces it.
     */
    private Bitmap thumbnail(int width, int height, int maxSize) throws IOException {
        File output = new File(folder.getRoot(), "thumbnail.png");
        new ImageUtils().CreateThumbnail(png(width, height).getPath(), maxSize, output.getPath());
        return BitmapFactory.decodeFile(output.getPath());
    }

    @Test
    public void thumbnailFitsTheLongerSideKeepingTheAspectAndNeverUpscales() throws IOException {
        // For 400x200 with a limit of 100, the longer side 400 becomes 100, a factor of 0.25, so
        // 200 becomes 50; 40x20 already fits and keeps its size.
        Bitmap landscape = thumbnail(400, 200, 100);
        assertEquals(100, landscape.getWidth());
        assertEquals(50, landscape.getHeight());
        Bitmap portrait = thumbnail(200, 400, 100);
        assertEquals(50, portrait.getWidth());
        assertEquals(100, portrait.getHeight());
        Bitmap small = thumbnail(40, 20, 100);
        assertEquals(40, small.getWidth());
        assertEquals(20, small.getHeight());

        File output = new File(folder.getRoot(), "none.png");
        new ImageUtils().CreateThumbnail(new File(folder.getRoot(), "missing.png").getPath(), 100, output.getPath());
        assertFalse(output.exists());
    }

    /**
     * Asks SaveDrawing for a 1-wide, 2-tall image from pixelSize bytes per pixel; callbackId names
     * the output and tells the calls' Unity callbacks apart.
     */
    private Bitmap drawing(byte[] raw, int pixelSize, int callbackId) throws Exception {
        File input = folder.newFile();
        Files.write(input.toPath(), raw);
        File output = new File(folder.getRoot(), "drawing" + callbackId + ".png");
        new ImageUtils().SaveDrawing(input.getPath(), output.getPath(), 1, 2, callbackId, pixelSize);
        // SaveDrawing answers asynchronously, so the output is checked only after its callback has
        // arrived.
        UnityMessages.await("MeetingController.SaveDrawingCallbackFromJava: " + callbackId);
        return output.exists() ? BitmapFactory.decodeFile(output.getPath()) : null;
    }

    @Test
    public void drawingIsSavedAsRgbaFlippedVerticallyAndUnityIsCalledBack() throws Exception {
        // A 1x2 image: green in the first row, white in the second. (Robolectric's native bitmaps may
        // order red and blue unlike a device's, so the colours keep them equal.)
        byte f = (byte) 255;
        // The first four bytes are the green row and the last four the white row; the vertical
        // flip puts white at y 0 and green at y 1.
        Bitmap argb = drawing(new byte[]{f, 0, f, 0, f, f, f, f}, 4, 1);
        assertEquals(Color.WHITE, argb.getPixel(0, 0));
        assertEquals(Color.GREEN, argb.getPixel(0, 1));
        Bitmap rgb = drawing(new byte[]{0, f, 0, f, f, f}, 3, 2);
        assertEquals(Color.WHITE, rgb.getPixel(0, 0));
        assertEquals(Color.GREEN, rgb.getPixel(0, 1));
    }

    @Test
    public void drawingTooShortForItsSizeCallsUnityBackAndSavesNothing() throws Exception {
        // A 1x2 image at 4 bytes per pixel needs 8 bytes but gets 4; the callback must still come,
        // and no file means null.
        assertEquals(null, drawing(new byte[]{1, 2, 3, 4}, 4, 3));
    }

    @Test
    @Config(shadows = ShadowGLES20ReadPixels.class)
    public void processImageSavesWhatGlReadAsAWidthByHeightPngAndSkipsAShortInput() throws IOException {
        // 1600 x 1600 RGBA is over ten million bytes.
        File input = folder.newFile();
        Files.write(input.toPath(), new byte[1600 * 1600 * 4]);
        File output = new File(folder.getRoot(), "processed.png");
        new ImageUtils().ProcessImage(1, 1600, 1600, input.getPath(), output.getPath());
        Bitmap saved = BitmapFactory.decodeFile(output.getPath());
        assertEquals(1600, saved.getWidth());
        assertEquals(1600, saved.getHeight());
        // By the shadow's rule 10 * texture + 50 * row, grey 10 is texture 1 at row 0 and grey 60
        // is row 1, so saved rows follow GL's rows without a flip.
        assertEquals(Color.rgb(10, 10, 10), saved.getPixel(0, 0));
        assertEquals(Color.rgb(60, 60, 60), saved.getPixel(2, 1));

        // Four bytes fall short of the 3 * 2 * 4 = 24 a 3x2 RGBA input needs, so nothing may be
        // saved.
        Files.write(input.toPath(), new byte[4]);
        File skipped = new File(folder.getRoot(), "skipped.png");
        new ImageUtils().ProcessImage(1, 3, 2, input.getPath(), skipped.getPath());
        assertFalse(skipped.exists());
    }
}
