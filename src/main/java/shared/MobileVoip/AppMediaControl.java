/*
 * Lets the engine start and stop the audio path. The phone's audio manager is put into call mode
 * before the microphone and speaker start, and reset after they stop. The engine's 0-10 playout
 * quality is mapped onto labels that are broadcast for the call screen. The toggles change the
 * phone or the engine first and then record the new state in mAudioSettings, which
 * GetAudioSettings hands out as the same object.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.content.Intent;

import com.symemex.R;

import shared.Media.CMicSpeaker;
import shared.Media.PhoneSpecific;

/**
 * Runs the microphone and speaker for the engine, keeps the call's mute and speakerphone settings,
 * and broadcasts the playout quality that the call screen shows.
 */
public class AppMediaControl implements MediaControl
{
	private Context mContext;
	private CAudioSettings mAudioSettings = new CAudioSettings();

	public AppMediaControl(Context context)
	{
		mContext = context;
	}

	@Override
	public void IMediaStartMicrophoneAndSpeaker(int iSamplingRate, int iSamplesPerFrame, boolean bEchoCancellerEnabled)
	{
		Debug.Trace(this, "IMediaStartMicrophoneAndSpeaker %d Hz, %d samples, echo canceller %b", iSamplingRate, iSamplesPerFrame, bEchoCancellerEnabled);
		PhoneSpecific.Instance().setAudioManagerForCalls(mContext);
		// The threads report their stop under CLock, so their state changes under it here too.
		CLock.getInstance().myLock();
		CMicSpeaker.Instance().Start(iSamplingRate, iSamplingRate, mContext);
		CLock.getInstance().myUnlock();
	}

	@Override
	public void IMediaStopMicrophoneAndSpeaker()
	{
		Debug.Trace(this, "IMediaStopMicrophoneAndSpeaker");
		CLock.getInstance().myLock();
		CMicSpeaker.Instance().Stop();
		CLock.getInstance().myUnlock();
		// Reset only after the threads have stopped, the reverse of the start order.
		PhoneSpecific.Instance().resetAudioManager(mContext);
	}

	/**
	 * The quality runs from 0 to 10, as the call screen's icon reads it: 0-1 poor, 2-4 fair, 5-9
	 * good, 10 excellent. Outside that range the network quality is unknown and no call quality is
	 * shown.
	 */
	@Override
	public void IMediaStreamPlayoutQuality(int iQuality)
	{
		int iNetwork = R.string.AppMediaControl_NetworkQualityUnknown;
		String sCall = "";
		if (iQuality >= 0 && iQuality <= 10)
		{
			int[] aiNetwork = { R.string.AppMediaControl_NetworkQualityPoor, R.string.AppMediaControl_NetworkQualityFair, R.string.AppMediaControl_NetworkQualityGood, R.string.AppMediaControl_NetworkQualityExcellent };
			int[] aiCall = { R.string.AppMediaControl_CallQualityPoor, R.string.AppMediaControl_CallQualityFair, R.string.AppMediaControl_CallQualityGood, R.string.AppMediaControl_CallQualityExcellent };
			// Quality 3 gives level 1 (fair), 7 gives 2 (good), 10 gives 3 (excellent); 11 or -1
			// skips this block, so the network label stays unknown and the call label empty.
			int iLevel = iQuality <= 1 ? 0 : iQuality <= 4 ? 1 : iQuality <= 9 ? 2 : 3;
			iNetwork = aiNetwork[iLevel];
			sCall = mContext.getString(aiCall[iLevel]);
		}
		Intent iIntent = new Intent(BROADCASTID_QUALITY);
		iIntent.putExtra(VALUE_NETWORK_QUALITY_STRING, mContext.getString(iNetwork));
		iIntent.putExtra(VALUE_CALL_QUALITY_STRING, sCall);
		// The raw value goes out unchanged, even when it is out of range.
		iIntent.putExtra(VALUE_QUALITY_INT, iQuality);
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public CAudioSettings GetAudioSettings()
	{
		return mAudioSettings;
	}

	@Override
	public void ToggleMicrophoneMute()
	{
		setMicrophoneMute(!mAudioSettings.bMicrophoneMuted);
	}

	@Override
	public void ToggleSpeakerPhone()
	{
		// When the phone does not allow speakerphone the toggle does nothing and the setting keeps
		// its value.
		if (PhoneSpecific.Instance().allowSpeakerPhone())
			setSpeakerPhone(!mAudioSettings.bSpeakerPhone);
	}

	public void setSpeakerPhone(boolean bOn)
	{
		PhoneSpecific.Instance().setSpeakerPhone(mContext, bOn);
		mAudioSettings.bSpeakerPhone = bOn;
	}

	public void setMicrophoneMute(boolean bMute)
	{
		CLock.getInstance().myLock();
		// MuteMicrophone is an engine call, so it runs under CLock; the setting is recorded only
		// after it returns.
		Media.getInstance().MuteMicrophone(bMute);
		CLock.getInstance().myUnlock();
		mAudioSettings.bMicrophoneMuted = bMute;
	}
}
