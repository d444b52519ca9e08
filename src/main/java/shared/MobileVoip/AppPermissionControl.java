/*
 * Answers each permission check by parsing its string resource with Boolean.parseBoolean, so only
 * the text "true", in any letter case, grants it and anything else denies it.
 */
package shared.MobileVoip;

import android.content.Context;

/**
 * Each permission is a build switch: its string resource (Permission.toResourceId) reads "true" or
 * "false".
 */
public class AppPermissionControl implements PermissionControl
{
	private Context mContext;

	public AppPermissionControl(Context context)
	{
		mContext = context;
	}

	@Override
	public boolean isAllowed(Permission permission)
	{
		boolean allowed = Boolean.parseBoolean(mContext.getString(permission.toResourceId()));
		Debug.Trace(this, "isAllowed - permission=%s, allowed=%s", permission, allowed);
		return allowed;
	}
}
