/*
 * Checks AudioManager's capture and playback under Robolectric's audio shadows.
 * recordUntilUnityHears installs a scripted microphone that repeats a signal, or fails every read,
 * then starts recording and runs the main looper. Tests either await the Base64 message that
 * reaches Unity or assert that none arrived. stopAndCheckTheCaptureEnded then stops the capture,
 * waits for its thread and checks that the recorder was released. A custom AudioRecord shadow
 * stands in for a microphone that can't be opened.
 */
package arthur.qbx.audiocapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;

import com.unity3d.player.UnityMessages;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    private final AudioManager manager = AudioManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
    /**
     * Written on the capture thread inside readInFloatArray and read on the test thread
     * afterwards, hence volatile.
     */
    private volatile int floatsPerRead;

    /**
     * A negative error makes every read return that code instead of a count, for example
     * AudioRecord.ERROR_INVALID_OPERATION.
     */
    private void recordUntilUnityHears(float[] signal, int error) throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
                for (int i = 0; i < sizeInFloats; i++) {
                    // The signal repeats cyclically: {0.5, -0.25} fills the buffer with 0.5,
                    // -0.25, 0.5, -0.25 and so on.
                    audioData[offsetInFloats + i] = signal[i % signal.length];
                }
                floatsPerRead = sizeInFloats;
                try {
                    Thread.sleep(20); // a blocking read waits for the microphone
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return error < 0 ? error : sizeInFloats;
            }
        });
        manager.startRecording();
        // 50 ms allows at least two 20 ms reads before the looper is idled, so the messages they
        // posted get delivered.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopAndCheckTheCaptureEnded() throws InterruptedException {
        // The capture object is kept before stopping so that its recorder can still be inspected
        // once recording has stopped.
        AudioCapture capture = manager.audioCaptureRunnable;
        manager.stopRecording();
        // The wait is bounded at 2 seconds, so a capture that hangs fails the assertion below
        // instead of blocking the test.
        manager.audioCaptureThread.join(2000);
        assertFalse(manager.audioCaptureThread.isAlive());
        // An uninitialized state shows that the recorder was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, capture.recorder.getState());
    }

    @Test
    public void recordedAudioReachesUnityAsBase64Of16BitLittleEndianPcm() throws Exception {
        recordUntilUnityHears(new float[]{0.5f, -0.25f}, 0);
        byte[] pcm = Base64.getMimeDecoder().decode(UnityMessages.await("VoiceChat.ReceivedEncodedAudio: "));
        stopAndCheckTheCaptureEnded();
        // Every sample of a read arrives: 0.5 is 16383 (0x3fff), -0.25 is -8191 (0xe001).
        assertTrue(floatsPerRead > 1000);
        // Each float becomes one 16-bit sample, so a read of n floats yields 2n bytes.
        assertEquals(floatsPerRead * 2, pcm.length);
        // Little-endian order puts the low byte first, so 0x3fff arrives as ff 3f and 0xe001 as 01
        // e0.
        assertArrayEquals(new byte[]{(byte) 0xff, 0x3f, 0x01, (byte) 0xe0}, Arrays.copyOf(pcm, 4));
    }

    @Test
    public void aFailedReadSendsNothing() throws Exception {
        // Every read fails with a negative code, so no audio is ever produced.
        recordUntilUnityHears(new float[]{0.5f}, AudioRecord.ERROR_INVALID_OPERATION);
        stopAndCheckTheCaptureEnded();
        // No message of any kind may reach Unity when every read fails.
        assertEquals(0, UnityMessages.all().size());
    }

    /** A microphone that is busy or not allowed: the recorder can't be set up. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        /**
         * Static so the test method can read what the shadow instance recorded.
         */
        static boolean released;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A positive minimum buffer size lets the recorder get as far as native setup, which
            // is where it fails.
            return 640;
        }

        @Implementation
        protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                                   int audioFormat, int bufferSize, int[] session, Parcel attributionSource, long nativeRecord,
                                   int maxSharedAudioHistoryMs, int halInputFlags) {
            // Failing setup leaves the recorder unusable, which is the path that the test below
            // checks.
            return AudioRecord.ERROR;
        }

        @Implementation
        protected void native_release() {
            released = true;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void aMicrophoneThatCannotOpenEndsTheCaptureAndReleasesTheRecorder() throws Exception {
        // stopRecording is never called: the capture thread has to end on its own and release the
        // recorder.
        manager.startRecording();
        manager.audioCaptureThread.join(2000);
        assertFalse(manager.audioCaptureThread.isAlive());
        assertTrue(ShadowBusyMicrophone.released);
    }

    @Test
    public void playedBytesAreWrittenToTheAudioTrack() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects the bytes written to any AudioTrack, in the order they were written.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> written.write(audioData, 0, audioData.length));
        // Bytes may follow the start at once.
        manager.startPlayback();
        AudioPlayback playback = manager.audioPlaybackRunnable;
        manager.playAudio(new byte[]{1, 2, 3, 4, 5, 6}, 4);
        // Runs anything posted to the main looper before playback is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopPlayback();
        assertArrayEquals(new byte[]{1, 2, 3, 4}, written.toByteArray());
        // An uninitialized track shows that stopping playback released it.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, playback.track.getState());
    }
}
