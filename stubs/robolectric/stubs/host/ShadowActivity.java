// Stands in for Robolectric's shadow of android.app.Activity where it differs from Android: getParent() returns the
// real mParent (the ActivityGroup that started the child), and finish() on a child calls its parent's
// finishFromChild, as Android's Activity.finish() does.
package stubs.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowActivity extends org.robolectric.shadows.ShadowActivity
{
	@Implementation
	@Override
	protected Activity getParent()
	{
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	@Override
	protected void finish()
	{
		Activity parent = getParent();
		if (parent != null)
		{
			parent.finishFromChild(realActivity);
		}
		else
		{
			super.finish();
		}
	}
}
