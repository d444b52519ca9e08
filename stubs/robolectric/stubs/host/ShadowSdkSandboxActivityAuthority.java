// Stands in for android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority, which fails under Robolectric's
// SDK 35 when LocalActivityManager starts a child: no intent is an SDK sandbox activity's.
package stubs.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority
{
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
	{
		// Both arguments are ignored, and every intent answers false, where Android inspects the
		// intent.
		return false;
	}
}
