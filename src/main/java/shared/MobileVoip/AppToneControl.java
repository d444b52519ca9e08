/*
 * Plays the sounds of a call: for incoming calls, the default ringtone, kept looping, with
 * vibration chosen by ringer mode; ToneGenerator tones for ringback, busy, end and error. Busy,
 * end and error go through startTone, which records the playing Tone and posts a delayed stop.
 * Clearing a Tone's active flag makes that delayed stop do nothing once the tone was replaced or
 * stopped. mToneSync guards mCurrentTone between callers and the delayed runnables. The ringtone
 * is restarted by a check that re-posts itself every 500 ms until StopIncomingRingtone removes it.
 */
package shared.MobileVoip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import shared.Media.PhoneSpecific;

public class AppToneControl implements ToneControl
{
	private Context mContext;
	private Handler mToneHandler;
	private Object mToneSync;
	private Tone mCurrentTone;
	private ToneGenerator mToneGenerator;
	private Ringtone mRingtone ;
	private Vibrator mVibrator;
	private Handler mLoopHandler;
	
	public AppToneControl(Context cContext)
	{
		// Both handlers bind to the Looper of the thread running this constructor, so delayed
		// stops and ringtone checks run on that thread.
		mToneHandler = new Handler();
		mToneSync = new Object();
		mCurrentTone = null;
		mRingtone = null;
		mVibrator = null;
		mLoopHandler = new Handler();
		
	    // Tones use the voice call stream at volume 100, the top of ToneGenerator's 0 to 100
	    // range.
	    mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		
		mContext = cContext;
	}
	
    /**
     * A timed tone request; active turns false when the tone is stopped or replaced, which tells
     * its pending delayed stop to skip.
     */
    private class Tone
    {
    	public Tone(int toneId, int toneDuration){ this.toneId = toneId; this.toneDuration = toneDuration; this.active = true;}
    	public int toneId;
    	public int toneDuration;
    	public boolean active;
    }
    
	@SuppressWarnings("deprecation")
	@Override
	public void StartIncomingRingtone() 
	{
		PhoneSpecific.Instance().setAudioManagerForRinging(mContext);
		final AudioManager cAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    switch (cAudioManager.getRingerMode()) {
	    case AudioManager.RINGER_MODE_SILENT:
	        break;
	    case AudioManager.RINGER_MODE_VIBRATE:
	        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	        // The pattern waits 500 ms, then repeat index 1 cycles 800 ms on and 400 ms off until
	        // cancel() in StopIncomingRingtone.
	        if (mVibrator != null)
	        	mVibrator.vibrate(new long[]{ 500, 800, 400 }, 1);
	        break;
	    case AudioManager.RINGER_MODE_NORMAL:
	        if (cAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)
	        {
	            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	            if (mVibrator != null)
	            	mVibrator.vibrate(new long[]{ 500, 800, 400 }, 1);
	        }
	        break;
	    }
		
		// The ringtone is looked up once and reused; with no default ringtone URI, only vibration
		// is given.
		if (mRingtone == null)
		{
			Uri uRintoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (uRintoneUri != null)
				mRingtone = RingtoneManager.getRingtone(mContext, uRintoneUri);
		}
		if (mRingtone != null)
		{
			if (mRingtone.isPlaying() == false)
				mRingtone.play();
			mLoopHandler.postDelayed(mRingtoneLoper, 500);
		}
	}
	
	// Restarts the ringtone whenever it has finished, until stopped
	private final Runnable mRingtoneLoper = new Runnable()
	{
		public void run() 
		{
			if (mRingtone != null)
			{
				if (mRingtone.isPlaying() == false)
					mRingtone.play();
				mLoopHandler.postDelayed(mRingtoneLoper, 500);
			}
		}
	};
    
	@Override
	public void StopIncomingRingtone() {
		if (mRingtone != null)
		{
			// Removing the loop first keeps it from restarting the ringtone right after stop().
			mLoopHandler.removeCallbacks(mRingtoneLoper);
			if (mRingtone.isPlaying() == true)
				mRingtone.stop();
		}
		if (mVibrator != null)
			mVibrator.cancel();
		PhoneSpecific.Instance().resetAudioManagerForRinging(mContext);
	}

	@Override
	public void StartOutgoingRingingTone() 
	{
		// Ends a timed tone first, so its timeout cannot stop the ringback.
		stopTone();
		// Ringback has no timeout and plays until a Stop method or another tone stops the
		// generator.
		mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
	}

	@Override
	public void StopOutgoingRingingTone() 
	{
		mToneGenerator.stopTone();
	}

	@Override
	public void StartBusyTone() 
	{
		startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
	}

	@Override
	public void StopBusyTone() 
	{
		// Stops the generator directly and leaves mCurrentTone set; the pending delayed stop later
		// calls stopTone, which clears it.
		mToneGenerator.stopTone();
	}

	@Override
	public void StartEndTone() 
	{
		startTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);
	}

	@Override
	public void StopEndTone() 
	{
		mToneGenerator.stopTone();
	}

	@Override
	public void StartErrorTone() 
	{
		startTone(ToneGenerator.TONE_SUP_ERROR, 2000);
	}

	@Override
	public void StopErrorTone() 
	{
		mToneGenerator.stopTone();
	}
	
	private void startTone(int iToneId, int iToneDuration)
	{
		synchronized (mToneSync)
		{
			if (mCurrentTone != null)
			{
				mToneGenerator.stopTone();
				mCurrentTone.active = false;
				mCurrentTone = null;
			}
			
			final Tone newTone = new Tone(iToneId, iToneDuration);
			mToneGenerator.startTone(newTone.toneId); 
			// Example: busy at 0 ms posts a stop for 3000 ms; an error tone at 1000 ms marks busy
			// inactive, so at 3000 ms the busy runnable skips and the error runnable stops its own
			// tone.
			mToneHandler.postDelayed(new Runnable() 
			{
				@Override
				public void run()
				{
					synchronized (mToneSync)
					{
						if (newTone.active)
							stopTone();		
					}
				}
			}, newTone.toneDuration);
			mCurrentTone = newTone;
		}
	}
	
	private void stopTone()
	{
		synchronized (mToneSync)
		{
			mToneGenerator.stopTone();
			if (mCurrentTone != null)
				mCurrentTone.active = false;
			mCurrentTone = null;
		}
	}

}
