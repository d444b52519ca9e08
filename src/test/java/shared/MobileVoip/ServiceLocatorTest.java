/*
 * Checks that ServiceLocator, once it has the context, gives an AppBlueToothControl. That
 * control's listener and isBluetoothOn must follow an SCO audio state broadcast.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.symemex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceLocatorTest
{
	@Test
	public void bluetoothHeadsetStateReachesListener()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Checks a resource first, so a resource setup that failed shows up here rather than
		// inside the locator.
		assertEquals("VoIPDialer", context.getString(R.string.app_name));
		ServiceLocator.SetDependency(context);
		BlueToothControl control = ServiceLocator.GetBlueToothControl();
		assertTrue(control instanceof AppBlueToothControl);

		final List<Boolean> states = new ArrayList<Boolean>();
		control.register(new BlueToothControl.BlueToothControlListener()
		{
			@Override
			public void OnBlueToothStateChanged(boolean bEnabled)
			{
				states.add(bEnabled);
			}
		});
		Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
		context.sendBroadcast(sco);
		// sendBroadcast only queues delivery on the main looper. Idling runs the control's
		// receiver, so the listener has been called before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one call, with true, because SCO_AUDIO_STATE_CONNECTED counts as on.
		assertEquals(1, states.size());
		assertTrue(states.get(0));
		assertTrue(control.isBluetoothOn());
	}
}
