package arthur.qbx.audiocapture;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

public class AudioManager {
	
	//Audio manager is singleton, so we're going to use a static instance to make this simple.
	private static AudioManager instance;
	
	//We're also going to want to know where our main activity object is, we'll just attach it when this object is 
	//initialized for simplicity and encapsulation and all that good stuff.
	Activity mainActivity;
	
	AudioCapture audioCaptureRunnable;
	AudioPlayback audioPlaybackRunnable;
	
	Thread audioCaptureThread;
	Thread audioPlaybackThread;
	
	byte[] audioDataBytes;
	
	private Handler dataHandler;
	
	
	
	/**
	 * This is not synchronized. The first caller's activity is kept, and later activity arguments
	 * are ignored.
	 */
	public static AudioManager getInstance(Activity mainActivity){
		if(instance == null){
			//Our object is not yet defined, we'll use this opportunity to define it and attach the mainActivity.
			instance = new AudioManager(mainActivity);
		}
		return instance;
	}
	
	private AudioManager(Activity mainActivity){
		//Attach our reference.
		this.mainActivity = mainActivity;
		audioDataBytes = new byte[2000];
		// This handler is bound to the main looper, so capture messages are handled on the UI
		// thread. msg.what is the float count and msg.obj is the buffer. Each read reaches Unity
		// as 16-bit little-endian PCM, the format that AudioPlayback plays.
		dataHandler = new Handler(this.mainActivity.getMainLooper()){
			@Override
			public void handleMessage(Message msg){
				int floatsInBuffer = msg.what;
				float[] audioBuffer = (float[])msg.obj;
				if(floatsInBuffer <= 0){
					return;
				}
				short[] samples = new short[floatsInBuffer];
				for(int i = 0; i < floatsInBuffer; i++){
					samples[i] = (short)(Math.max(-1f, Math.min(1f, audioBuffer[i])) * Short.MAX_VALUE);
				}
				if(audioDataBytes.length < floatsInBuffer * 2){
					audioDataBytes = new byte[floatsInBuffer * 2];
				}
				convertShortArrayToBytes(samples, floatsInBuffer);
				sendAudioDataToUnity(audioDataBytes, floatsInBuffer * 2);
			}
		};
	}
	
	/**
	 * Each short fills two slots, low byte first: 0x1234 becomes 0x34, then 0x12. Indices past
	 * samples.length are skipped. The handler grows audioDataBytes to hold every sample of a read.
	 */
	private void convertShortArrayToBytes(short[] samples, int floatsInBuffer){
		for(int i = 0; i < floatsInBuffer; i++){
			if(i < samples.length){
				audioDataBytes[i * 2] = (byte)(samples[i] & 0xff);
				audioDataBytes[i * 2 + 1] = (byte)((samples[i] >> 8) & 0xff);
			}
		}
	}
	
	public void startRecording(){
		//Be sure to stop any active recording threads before we start this one.
		stopRecording();
		audioCaptureRunnable = new AudioCapture(dataHandler);
		audioCaptureThread = new Thread(audioCaptureRunnable);
		audioCaptureThread.start();
	}
	
	public void stopRecording(){
		if(audioCaptureRunnable != null){
			audioCaptureRunnable.Stop();
			audioCaptureRunnable = null;
		}
		try{
			if(audioCaptureThread != null){
				audioCaptureThread.interrupt();
			}
		}catch(Exception e){
			//Do nothing.
		}
	}
	
	private void sendAudioDataToUnity(byte[] buffer, int length){
		//Convert the buffer with all the bytes in it into a string in base64 format to send.
		String encoded = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);
		// Base64.DEFAULT inserts line breaks, so the receiver must accept wrapped text.
		UnityPlayer.UnitySendMessage("VoiceChat", "ReceivedEncodedAudio", encoded);
	}
	
	public void startPlayback(){
		stopPlayback();
		audioPlaybackRunnable = new AudioPlayback();
		audioPlaybackThread = new Thread(audioPlaybackRunnable);
		audioPlaybackThread.start();
		// run() makes the track, so waiting for it lets playAudio and stopPlayback follow at once.
		try{
			audioPlaybackThread.join();
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}
	}
	
	public void stopPlayback(){
		if(audioPlaybackRunnable != null){
			audioPlaybackRunnable.Stop();
			audioPlaybackRunnable = null;
		}
		try{
			if(audioPlaybackThread != null){
				audioPlaybackThread.interrupt();
			}
		}catch(Exception e){
			//Do nothing.
		}
	}
	
	public void playAudio(byte[] pcm, int length){
		// startPlayback must have run first, otherwise audioPlaybackRunnable is null.
		audioPlaybackRunnable.audioReceivedHandler.obtainMessage(length, pcm).sendToTarget();
	}
}
