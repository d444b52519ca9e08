/*
 * Checks that AppPermissionControl decides each permission from a string resource. It does this by
 * giving the control a context whose resources answer "true" only for permission_diagnose.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.symemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPermissionControlTest
{
	@Test
	public void permissionIsReadFromItsStringResource()
	{
		final Resources base = RuntimeEnvironment.getApplication().getResources();
		// the build's own permission values are left out: only permission_diagnose reads "true"
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
		{
			@Override
			public String getString(int id)
			{
				return (id == R.string.permission_diagnose) ? "true" : "false";
			}
		};
		// The ContextWrapper passes everything on to the application except getResources, which
		// returns the overridden Resources.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication())
		{
			@Override
			public Resources getResources()
			{
				return resources;
			}
		};

		PermissionControl control = new AppPermissionControl(context);
		assertTrue(control.isAllowed(PermissionControl.Permission.diagnose));
		// feedback gets "false" from the override, so a denied permission is checked as well as a
		// granted one.
		assertFalse(control.isAllowed(PermissionControl.Permission.feedback));
	}
}
