/*
 * Plays mono 16-bit PCM on the voice-call stream through a streaming AudioTrack, in 20 ms frames
 * taken from Media's GetSamplesForPlayer under CLock. The loop writes one frame and sleeps to keep
 * about 50 frames per second. It then compares samples written with samples played to keep between
 * 5 and 7 frames queued, topping up below the minimum and waiting an extra frame period above the
 * maximum. Stop and Cancel work as on the microphone thread, and the track is released before
 * ISpeakerThread_Stopped fires.
 */
package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.FloatMath;

public class CSpeakerThread implements Runnable
{
	private int m_iSpeakerSampleRateHz;
	private ISpeakerThread m_cItf;
	private boolean m_bKeepRunning;
	
	private int m_iFrameCount;
	private int _iSampleCount;
	
	public CSpeakerThread(int iSpeakerSampleRateHz, Context context, ISpeakerThread itf)
	{
		m_iSpeakerSampleRateHz = iSpeakerSampleRateHz;
		m_cItf = itf;
		m_bKeepRunning = true;
		m_iFrameCount = 0;
		_iSampleCount = 0;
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
		Speaker();
		CLock.getInstance().myLock();
		if(m_cItf != null)
			m_cItf.ISpeakerThread_Stopped();
		CLock.getInstance().myUnlock();
	}

	private void Speaker()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		int iAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;	
		int iSampleFreq = m_iSpeakerSampleRateHz;
		
		int minBufferSize = AudioTrack.getMinBufferSize(iSampleFreq,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, iAudioEncoding);
		// A minimum below 320 bytes, including a negative error code, skips playback entirely. run
		// still sends the stop callback.
		if(minBufferSize>= (16 * 10 * 2))  //At least 320 bytes
		{
			minBufferSize >>= 1; // Count of 16 bit samples
			int iSamplesPerFrame =  iSampleFreq / 50;	//20 ms frames
			//align buffer to full frames, plus one extra frame
			minBufferSize = ((minBufferSize + iSamplesPerFrame) / iSamplesPerFrame) * iSamplesPerFrame;
			int iBufferMsec = 120;
			int iMinBuffer = (iSampleFreq * iBufferMsec ) / 1000;
			if( minBufferSize < iMinBuffer)
				minBufferSize = iMinBuffer;
				
			System.out.println("<<+++ Speakerbuffersize @"+iSampleFreq+" Hz = "+minBufferSize+" bytes "+(minBufferSize*1000)/iSampleFreq+" ms +++>>");

			// The size argument is in bytes, so doubling the sample count makes the track hold
			// exactly minBufferSize samples.
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, iSampleFreq,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, iAudioEncoding, 2*minBufferSize, AudioTrack.MODE_STREAM);
	        
			audioTrack.setStereoVolume(1.0F, 1.0F);
		
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) 
			{
				audioTrack.play();
	
				System.gc();
				short [] data = new short[(iSamplesPerFrame)];

				// These counters are in samples. Written minus played is the depth currently
				// queued in the track.
				int iCurrentPlayPosition = 0;
				long i64SamplesWritten = 0;
				long i64SamplesPlayed = 0;
				
				// At 20 ms per frame, this keeps 100 to 140 ms of audio queued.
				int iMinimumFrameReady = 5;
				int iMaximumFrameReady = 7; //If several channels, by scheduling we can get several frames.
				
				long last_tx_time = 0;
				int sync_adj = 0;
				int frame_period = 1000/50;	//50 Hz for 20 ms frames
																		
				/* Fetch the first frames from the player source */
				CLock.getInstance().myLock();
				for(int i=0;i<iMinimumFrameReady;i++)
				{
					if( m_bKeepRunning)
					{
						Media.getInstance().GetSamplesForPlayer(iSamplesPerFrame, data);
						i64SamplesWritten += audioTrack.write(data, 0, iSamplesPerFrame);
					}
				}
				CLock.getInstance().myUnlock();
				
				while (m_bKeepRunning) 
				{
					CLock.getInstance().myLock();
					if( m_bKeepRunning)
						Media.getInstance().GetSamplesForPlayer(iSamplesPerFrame, data);
					CLock.getInstance().myUnlock();
					
					int iWritten;
					iWritten = audioTrack.write(data, 0, iSamplesPerFrame);
					// A short write or a negative error code ends playback.
					if(iWritten != iSamplesPerFrame)
					{
						break;
					}
					else
						i64SamplesWritten += iWritten;
					
				    long next_tx_delay;					
				    long time_now = System.currentTimeMillis();	//Note the frequency is 50Hz not the speed of this clock
				    // The same pacing as the microphone thread, but sync_adj is 0, so the mark is
				    // set exactly at the wake time.
				    next_tx_delay = frame_period - (time_now - last_tx_time);
				    last_tx_time = time_now;
				    
				    if (next_tx_delay > 0) 
				    {
						 try {
						      Thread.sleep(next_tx_delay);
						 } 
						 catch (InterruptedException e) { }
						 last_tx_time += next_tx_delay - sync_adj;
				    } 
					
		
					// The head position counts frames played since play(). With mono audio, frames
					// equal samples, so the difference adds directly to the played count.
					int iNewPlay = audioTrack.getPlaybackHeadPosition();
		
					if (iNewPlay != iCurrentPlayPosition)
					{
						int iPlayed;
						iPlayed = iNewPlay - iCurrentPlayPosition;
						i64SamplesPlayed += iPlayed;
						iCurrentPlayPosition = iNewPlay;
						
						long lBufferSize = i64SamplesWritten - i64SamplesPlayed;
						//Keep a buffer of at least the minimum number of frames
						if( (lBufferSize/iSamplesPerFrame) < iMinimumFrameReady) 
						{
							int iFramesToFillLittleBit = iMinimumFrameReady - (int)(lBufferSize/iSamplesPerFrame);
							
							CLock.getInstance().myLock();
							if( m_bKeepRunning)
							{
								// Reported only when the queue is exactly zero samples. A partly
								// drained queue is simply topped up.
								if(lBufferSize == 0)
								{
									String sMessage = "<* Speaker played empty detected *>"+((float)(lBufferSize)/iSamplesPerFrame)+" frames ahead PlayPos ="+iCurrentPlayPosition;
									System.out.println(sMessage);
									
									Media.getInstance().SpeakerBufferPlayedEmptyDetected();
								}
								// Each extra frame reuses the data array. A short write stops the
								// top-up.
								for(int i=0;i<iFramesToFillLittleBit;i++)
								{
									Media.getInstance().GetSamplesForPlayer(iSamplesPerFrame, data);
									iWritten = audioTrack.write(data, 0, iSamplesPerFrame);
									if(iWritten != iSamplesPerFrame)
									{
										break;
									}
									else
										i64SamplesWritten += iWritten;
								}
							}
							CLock.getInstance().myUnlock();
						}
						//Buffering more than the maximum: wait one more frame period
						if( lBufferSize > ( (iSamplesPerFrame * iMaximumFrameReady)) )
						{
						    time_now = System.currentTimeMillis();
						    next_tx_delay = frame_period - (time_now - last_tx_time);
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
					}
				}
				// flush discards queued samples not yet played. The track is released only once it
				// no longer reports playing.
				audioTrack.flush();
				audioTrack.stop();
				while(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) 
			    {
			    	SystemClock.sleep(5);
			    }
				audioTrack.release();
			}
			else 
			{
				System.out.println("Could not initialize player hardware");
			}
		}
	}
	
	private void fillBuffer (int iNrOfSamplesNeeded, short [] pTarget)
	{
		for (int k = 0; k < iNrOfSamplesNeeded; k++)
		{
			pTarget[k] = (short)(30000.0 * FloatMath.sin( (float)(_iSampleCount*(2*Math.PI)*1000/m_iSpeakerSampleRateHz)));
			_iSampleCount++;
		}
	}
}
