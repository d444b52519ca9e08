/*
 * Captures mono 16-bit PCM from the microphone in 20 ms frames on a high-priority audio thread.
 * Each frame is read from an AudioRecord, paced to about 50 reads per second, and passed to
 * Media's MicrophoneData while the shared CLock is held. Stop ends the loop. Cancel also clears
 * the callback, so run skips IMicThread_Stopped.
 */
package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

public class CMicThread implements Runnable 
{
	/**
	 * Stop callback. Cancel sets it to null, and run reads it under CLock.
	 */
	IMicThread m_cItf;
	int m_iMicrophoneSampleRateHz;
	Context m_cContext;
	/**
	 * Cleared by Stop or Cancel from another thread. It is checked once per frame, and again under
	 * the lock before a frame is delivered.
	 */
	boolean m_bKeepRunning;
		
	public CMicThread(int iMicrophoneSampleRateHz, Context context, IMicThread cItf)
	{
		m_cItf = cItf;
		m_iMicrophoneSampleRateHz = iMicrophoneSampleRateHz;
		m_cContext = context;
		m_bKeepRunning = true;
	}

	public void Stop()
	{
		m_bKeepRunning = false;
	}
	public void Cancel()
	{
		m_bKeepRunning = false;		
		m_cItf = null;
	}
	
	public void run()
	{
		// Mic returns only after the recorder is released, so the stop callback always comes after
		// the device is freed.
		Mic();	
		CLock.getInstance().myLock(); 
		if(m_cItf != null)
			m_cItf.IMicThread_Stopped();
		CLock.getInstance().myUnlock();
	}

	private void Mic()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		int iAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;	
		int iSampleFreq = m_iMicrophoneSampleRateHz;
		
		// One frame is 20 ms of samples
		int iSamplesPerFrame = iSampleFreq/50;
	    
	    int minBufferSize = AudioRecord.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, iAudioEncoding);          
	    // A minimum below 4096 bytes, including a negative error code, is replaced by 6144 bytes.
	    // The recorder then gets twice that, 12288 bytes.
	    if(minBufferSize < 4096)
	    	minBufferSize = 6 * 1024;
	    System.out.println("Mic buffersize = "+minBufferSize);
	    
	    AudioRecord audioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, iSampleFreq,
	                    AudioFormat.CHANNEL_CONFIGURATION_MONO, iAudioEncoding,
	                    minBufferSize * 2);

	    try {
		    // One frame long and reused for every read, so MicrophoneData receives the same array
		    // each time.
		    short [] buffer = new short[iSamplesPerFrame];
	    	
		    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
		    {
				audioRecord.startRecording();
							
				long last_tx_time = 0;
				int sync_adj = 2;
				int frame_period = 1000/50;
				
				boolean bStarting = false;
				int micFrameCount = 0;
				
				while(m_bKeepRunning)
				{
					if(bStarting)
					{
						if(++micFrameCount > 20)
						{
							System.out.println("Now scheduling micframes");
							bStarting = false;
						}
					}
					else
					{
						// Pace the reads to one frame per frame period
					    long time_now = System.currentTimeMillis();
					    // last_tx_time starts at 0, so the first delay is negative and the first
					    // read is not delayed. If 8 ms have passed, the thread sleeps 12 ms, and
					    // sync_adj sets the mark 2 ms before the wake time. This makes the next
					    // wait about 2 ms shorter to absorb the time spent reading.
					    long next_tx_delay = frame_period - (time_now - last_tx_time);
					    last_tx_time = time_now;
					    
					    if (next_tx_delay > 0) 
					    {
							 try {
							      Thread.sleep(next_tx_delay);
							 } 
							 catch (InterruptedException e) { }
							 last_tx_time += next_tx_delay - sync_adj;
					    } 
					}
					
					// The result is the number of samples read, or a negative error code. Only
					// positive counts are delivered.
					int iActualRead = audioRecord.read(buffer, 0, iSamplesPerFrame);
					
					if(iActualRead > 0)
					{
						CLock.getInstance().myLock();
						// Re-checked under the lock so that a frame read while stopping is dropped
						// instead of delivered.
						if(m_bKeepRunning)					
							Media.getInstance().MicrophoneData(buffer, iActualRead); 
						CLock.getInstance().myUnlock();
					}
				}
				
				audioRecord.stop();
		    }
		    else
		    {
		    	// On this path the recorder is released at once, and run still sends the stop
		    	// callback.
		    	System.out.println("Could not start recording due to an initialization error");
		    	audioRecord.release();
		    	return;
		    }
	    }
	    catch(Throwable th)
	    {
	    	Log.e("MobileVoip", th.toString());
	    	// Stopped here too, or the wait below would never end.
	    	audioRecord.stop();
	    }
	    // Polls every 5 ms until the recorder no longer reports recording, and only then releases
	    // it.
	    while(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) 
	    {
	    	SystemClock.sleep(5);
	    }
	    audioRecord.release();
	}
}
