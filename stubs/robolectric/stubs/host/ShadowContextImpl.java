// Stands in for Robolectric's service binding where it differs from Android for this app: Android refuses an
// implicit service intent only from apps that target Lollipop or later (this one targets SDK 10), and binding to a
// service that no installed package offers returns false rather than connecting. The phone has the Market
// (MarketBillingService) installed.
package stubs.host;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowContextImpl extends org.robolectric.shadows.ShadowContextImpl
{
	@RealObject
	private Context realContext;

	@Override
	protected void validateServiceIntent(Intent service)
	{
		if (realContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
		else if (service.getComponent() == null && service.getPackage() == null)
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags)
	{
		validateServiceIntent(service);
		// Unlike Android, a bind first puts the Market on the phone, so its bind action always
		// resolves; install returns early once it does.
		MarketBillingService.install(realContext);
		if (realContext.getPackageManager().resolveService(service, 0) == null)
			return false;
		return super.bindService(service, conn, flags);
	}
}
