/*
 * Checks that AppTabControl hands out each queued redirection only once. A caller-id request with
 * a settings step pushed onto it is broadcast. After that, GetRedirection gives each action one
 * time and null on the next call.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.symemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppTabControlTest
{
	@Test
	public void eachRedirectionIsTakenOnce()
	{
		Application app = RuntimeEnvironment.getApplication();
		TabControl control = new AppTabControl(app, 0, -1, 0, R.string.app_name, 0, Activity.class);
		Bundle extras = new Bundle();
		extras.putString("number", "0611");

		TabControl.RedirectionRequest request = control.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID, extras);
		// Push chains the settings redirection onto the caller-id request, so a single
		// RequestRedirection queues both.
		request.Push(TabControl.REDIRECT_TO_SETTINGS, null);
		control.RequestRedirection(request);
		assertEquals(TabControl.BROADCASTID_REDIRECTION, shadowOf(app).getBroadcastIntents().get(0).getAction());

		assertEquals(TabControl.REDIRECT_TO_SETTINGS, control.GetRedirection(TabControl.REDIRECT_TO_SETTINGS).GetAction());
		// Taking the same action a second time gives null, so the first read consumes the
		// redirection.
		assertNull(control.GetRedirection(TabControl.REDIRECT_TO_SETTINGS));
		assertEquals("0611", control.GetRedirection(TabControl.REDIRECT_TO_CALLER_ID).GetExtras().getString("number"));
		assertNull(control.GetRedirection(TabControl.REDIRECT_TO_CALLER_ID));
	}
}
