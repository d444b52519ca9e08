// Stands in for the native side of GarleLin.Media.Media: the engine's audio takes the microphone's data and plays
// silence.
package stubs.engine;

import GarleLin.Media.Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowMedia
{
	static final int SAMPLING_RATE = 8000;
	static final int SAMPLES_PER_FRAME = 160;

	@Implementation
	protected int Init()
	{
		return 0;
	}

	@Implementation
	protected int MicrophoneData(short[] aiSamples, int iSamplesPerFrame)
	{
		return 0;
	}

	@Implementation
	protected void MuteMicrophone(boolean bMute)
	{
	}

	@Implementation
	protected void GetSamplesForPlayer(int iSamplesPerFrame, short[] aiSamples)
	{
		Arrays.fill(aiSamples, 0, iSamplesPerFrame, (short) 0);
	}

	@Implementation
	protected void SpeakerBufferPlayedEmptyDetected()
	{
	}

	@Implementation
	protected int GetEchoCancellerSamplesPerFrame()
	{
		return SAMPLES_PER_FRAME;
	}

	@Implementation
	protected void SetEchoCancellerTraceMaxBufferSize(int iSizeInBytes)
	{
	}

	@Implementation
	protected boolean GetEchoCancellerTraceFrame(short[] aiInputSamples, short[] aiOutputSamples)
	{
		return false;
	}

	static void start()
	{
		Engine.sMedia.IMediaStartMicrophoneAndSpeaker(SAMPLING_RATE, SAMPLES_PER_FRAME, true);
	}

	static void stop()
	{
		Engine.sMedia.IMediaStopMicrophoneAndSpeaker();
	}
}
