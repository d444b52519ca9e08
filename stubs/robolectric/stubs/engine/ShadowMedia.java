// Stands in for the native side of GarleLin.Media.Media: the engine's audio takes the microphone's data and plays
// silence. While the audio runs, it reports the stream's playout quality each second, as the engine does: 0 to 10 for
// the share of the second's samples that the microphone handed over, 0 when the phone has no data connection to
// carry them.
package stubs.engine;

import GarleLin.Media.Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowMedia
{
	static final int SAMPLING_RATE = 8000;
	static final int SAMPLES_PER_FRAME = 160;
	static final long QUALITY_PERIOD_MS = 1000;

	private static final AtomicLong sSamples = new AtomicLong();
	private static volatile Object sStream;

	@Implementation
	protected int Init()
	{
		return 0;
	}

	@Implementation
	protected int MicrophoneData(short[] aiSamples, int iSamplesPerFrame)
	{
		sSamples.addAndGet(iSamplesPerFrame);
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

	/**
	 * Starts the audio, and each period while it runs reports the quality of the samples handed over in between.
	 */
	static void start()
	{
		Engine.sMedia.IMediaStartMicrophoneAndSpeaker(SAMPLING_RATE, SAMPLES_PER_FRAME, true);
		sSamples.set(0);
		final Object stream = new Object();
		final long[] since = { System.currentTimeMillis() };
		sStream = stream;
		Engine.every(QUALITY_PERIOD_MS, () ->
		{
			if (stream != sStream)
				return false;
			long now = System.currentTimeMillis();
			long samples = sSamples.getAndSet(0);
			boolean carried = Engine.sConnections.IConnectionsIsDataConnectionAvailable();
			Engine.sMedia.IMediaStreamPlayoutQuality(carried ? (int) Math.min(10, 10 * samples * 1000 / (SAMPLING_RATE * (now - since[0]))) : 0);
			since[0] = now;
			return true;
		});
	}

	static void stop()
	{
		sStream = null;
		Engine.sMedia.IMediaStopMicrophoneAndSpeaker();
	}
}
