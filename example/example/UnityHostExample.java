/*
 * Drives each plug-in once on a Robolectric activity and prints what reaches Unity. The voice part
 * records a generated tone, then decodes every "VoiceChat.ReceivedEncodedAudio" message and plays
 * it back. The image part writes a thumbnail of the -Dimage file, and the web view part loads the
 * -Durl page and then destroys the view. UnityPlayer.currentActivity is set before any plug-in is
 * used. Between calls, runFor keeps the main looper running in real time so that work posted by
 * background threads is delivered.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;

import arthur.qbx.audiocapture.AudioManager;
import com.meltatia.webview.gecko.GeckoWebView;
import com.talrator.arthurandroidlibrary.ImageUtils;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays Unity's part, and no more, under Robolectric: it calls each plug-in's entry points once and prints every
 * message that reaches Unity. Run it with -Dimage=PATH -Durl=URL (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // Voice: a microphone that hears a 440 Hz tone in real time, recorded for a moment and played back.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads so the sine phase carries on from one buffer to the next instead
            // of restarting at zero.
            private long sample;

            @Override
            public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                for (int i = 0; i < sizeInFloats; i++, sample++) {
                    // Treats 8000 floats as one second, so each sample advances the phase by
                    // 2π·440/8000 ≈ 0.3456 rad; dividing by 2 keeps every value within ±0.5.
                    audioData[offsetInFloats + i] = (float) Math.sin(2 * Math.PI * 440 * sample / 8000) / 2;
                }
                try {
                    // Sleeps for as long as the samples last at 8000 per second, so 1600 floats
                    // take 200 ms; integer division makes a read of fewer than 8 floats return at
                    // once.
                    Thread.sleep(sizeInFloats / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared, so the
                    // capture thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return sizeInFloats;
            }
        });
        AudioManager voice = AudioManager.getInstance(activity);
        voice.startRecording();
        // The capture runs for about 1.2 seconds of wall-clock time while the main looper keeps
        // delivering what it posts.
        runFor(1200);
        voice.stopRecording();
        runFor(100);
        voice.startPlayback();
        String audio = "VoiceChat.ReceivedEncodedAudio: ";
        for (String message : UnityMessages.all()) {
            if (message.startsWith(audio)) {
                // The MIME decoder skips line breaks inside the Base64 text, which plain decoding
                // would reject.
                byte[] pcm = Base64.getMimeDecoder().decode(message.substring(audio.length()));
                // Only the bytes that were decoded are handed on, so the length always matches the
                // array.
                voice.playAudio(pcm, pcm.length);
                System.out.println("Played back " + pcm.length + " bytes of 16-bit PCM");
            }
        }
        runFor(100);
        voice.stopPlayback();

        // Images: a thumbnail of the given image.
        File thumbnail = new File(activity.getCacheDir(), "thumbnail.png");
        new ImageUtils().CreateThumbnail(System.getProperty("image"), 128, thumbnail.getPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels; both are -1 if the file can't be decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbnail.getPath(), size);
        System.out.println("Thumbnail " + thumbnail + ": " + size.outWidth + "x" + size.outHeight);

        // Web view: opened, loads the given URL, and is destroyed.
        GeckoWebView webView = new GeckoWebView("WebView", 1, 800, 600, true, null, null);
        webView.loadUrl(System.getProperty("url"));
        runFor(500);
        webView.destroy();

        for (String unityMessage : UnityMessages.all()) {
            // Line breaks in Base64 payloads are removed so that each message prints on one line;
            // anything over 100 characters is cut and its full length reported.
            String message = unityMessage.replace("\n", "");
            System.out.println("Unity message " + (message.length() > 100
                ? message.substring(0, 100) + "... (" + message.length() + " characters)" : message));
        }
    }

    /**
     * Idles the main looper every 10 ms until the wall-clock time runs out; with zero or negative
     * milliseconds the loop body never runs.
     */
    private static void runFor(long milliseconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
