/*
 * Robolectric tests of AppMediaControl. One checks the texts in the quality broadcast that the
 * shadow application records. The other makes every shadow AudioRecord read fail and checks that
 * the microphone can start again after such a failure.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppMediaControlTest
{
	@Test
	public void qualityBroadcastCarriesTheTextsForTheValue()
	{
		Application app = RuntimeEnvironment.getApplication();
		AppMediaControl control = new AppMediaControl(app);
		control.IMediaStreamPlayoutQuality(7);
		control.IMediaStreamPlayoutQuality(11);

		// Robolectric records each sent broadcast in order, so the two quality calls must give
		// exactly two intents, in call order.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(2, sent.size());
		assertEquals(MediaControl.BROADCASTID_QUALITY, sent.get(0).getAction());
		assertEquals("Network quality: good", sent.get(0).getStringExtra(MediaControl.VALUE_NETWORK_QUALITY_STRING));
		assertEquals("Call quality: good", sent.get(0).getStringExtra(MediaControl.VALUE_CALL_QUALITY_STRING));
		// The raw value 7 travels with the texts; -1 is only the default that would show the extra
		// was missing.
		assertEquals(7, sent.get(0).getIntExtra(MediaControl.VALUE_QUALITY_INT, -1));
		// Out of range: the network quality is unknown and the call quality stays hidden.
		assertEquals("Network quality: unknown", sent.get(1).getStringExtra(MediaControl.VALUE_NETWORK_QUALITY_STRING));
		assertEquals("", sent.get(1).getStringExtra(MediaControl.VALUE_CALL_QUALITY_STRING));
	}

	@Test
	public void microphoneStartsAgainAfterTheRecorderFailed() throws Exception
	{
		// Each recording run reads once and then fails, so this count is the number of starts that
		// actually recorded.
		final AtomicInteger iReads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] aiData, int iOffset, int iSize, boolean bBlocking)
			{
				iReads.incrementAndGet();
				throw new IllegalStateException("recorder failed");
			}
		});
		AppMediaControl control = new AppMediaControl(RuntimeEnvironment.getApplication());
		// A start while the microphone runs does nothing; once the failed one has ended, the next
		// start records again.
		for (int i = 0; i < 500 && iReads.get() < 2; i++, Thread.sleep(10))
			control.IMediaStartMicrophoneAndSpeaker(8000, 160, false);
		// Stopping ends the last run before the check. Exactly 2 shows that the starts made while
		// a run was still going added no reads.
		control.IMediaStopMicrophoneAndSpeaker();
		assertEquals(2, iReads.get());
	}
}
