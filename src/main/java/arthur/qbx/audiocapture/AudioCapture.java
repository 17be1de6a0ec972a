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
        recorder.startRecording();
        
        int readOutput;
        
        try{
        
	        while(!stopped){
	        	readOutput = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
	        	Log.d("AudioCapture", "FLOATS READ: " + readOutput);
	        	// msg.what carries the read count, which is negative when AudioRecord reports an
	        	// error. msg.obj is the buffer array itself.
	        	dataHandler.obtainMessage(readOutput, buffer).sendToTarget();
	        }
        }catch(Throwable t){
        	Log.w("AudioCapture", "Error reading voice audio", t);
        }finally{
        	// Runs even after a read throws, so the recorder is always stopped and released when
        	// the loop ends.
        	recorder.stop();
        	recorder.release();
        }
	}
	
	public void Stop(){
		// The loop checks this flag only between reads, so a blocking read in progress finishes
		// first.
		stopped = true;
	}
}
