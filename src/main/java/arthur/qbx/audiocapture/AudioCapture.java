package arthur.qbx.audiocapture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;

public class AudioCapture implements Runnable {
	
	private volatile boolean stopped = false;
	private Handler dataHandler;
	
	AudioRecord recorder;
	float[] buffer;
	Timer timer;
	
	public AudioCapture(Handler handler) {
		dataHandler = handler;
	}
	
	@Override
	public void run() {
		
		Log.i("AudioCapture", "Running AudioCapture Thread");
        //Initialize our audio recording and playback devices.
    	int samplerate = 8000;
    	int encoding = AudioFormat.ENCODING_PCM_FLOAT;
    	int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    	int bufferSize = AudioRecord.getMinBufferSize(samplerate, channelConfig, encoding);
    	Log.d("AudioCapture", "Min buffer size is: " + bufferSize);
        // The recorder's internal buffer is twice the reported minimum.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, channelConfig, encoding, bufferSize * 2);
        buffer = new float[bufferSize];
        
        int readOutput;
        
        try{
        	// Throws when the microphone is busy or not allowed, and the recorder is then released
        	// below.
        	recorder.startRecording();
        
	        while(!stopped){
	        	readOutput = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
	        	Log.d("AudioCapture", "FLOATS READ: " + readOutput);
	        	// A negative count is an error that reading again does not clear, so it ends the
	        	// capture.
	        	if(readOutput < 0){
	        		break;
	        	}
	        	// msg.what carries the read count. msg.obj is the buffer array itself.
	        	dataHandler.obtainMessage(readOutput, buffer).sendToTarget();
	        }
        }catch(Throwable t){
        	Log.w("AudioCapture", "Error reading voice audio", t);
        }finally{
        	// Runs even after a read throws, so the recorder is always released when the loop ends.
        	// Only a recorder that opened can be stopped.
        	if(recorder.getState() == AudioRecord.STATE_INITIALIZED){
        		recorder.stop();
        	}
        	recorder.release();
        }
	}
	
	public void Stop(){
		// The loop checks this flag only between reads, so a blocking read in progress finishes
		// first.
		stopped = true;
	}
}
