package shared.MobileVoip;

import android.app.Application;

/**
 * Placeholder for issue 9's MobileApplication, which replaces it: only what ContactResolver reads.
 */
public abstract class MobileApplication extends Application
{
	public PermissionControl mPermissionControl;

	protected abstract void init();
}
