/*
 * Plays mono 16-bit PCM at 8000 Hz: run starts a streaming track, each handler message writes
 * msg.what bytes of msg.obj into it, and Stop stops and releases it.
 */
package arthur.qbx.audiocapture;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AudioPlayback implements Runnable{
	AudioTrack track;
	public volatile Handler audioReceivedHandler;
	
	public AudioPlayback(){
		// Binds to the constructing thread's looper, so writes happen there, not on the run
		// thread.
		audioReceivedHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				int bytesReceived = msg.what;
				byte[] audioData = (byte[])msg.obj;
				track.write(audioData, 0, bytesReceived);
			}
		};
	}
	
	@Override
	public void run() {
		int samplerate = 8000;
    	int encoding = AudioFormat.ENCODING_PCM_16BIT;
    	int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    	// 1920 bytes are 960 samples, 120 ms at 8000 Hz.
    	int bufferSize = 1920;
        //Build a new audiotrack object with a fixed buffer size in streaming mode.
        track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, samplerate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);
        Log.d("AudioPlayback", "Initializing audio track with buffer size: " + bufferSize);
        track.play();
	}
	
	public void Stop(){
		track.stop();
		track.release();
	}

}
