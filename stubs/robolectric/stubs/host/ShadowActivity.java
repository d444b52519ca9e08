// Stands in for Robolectric's shadow of android.app.Activity where it differs from Android: getParent() returns the
// real mParent (the ActivityGroup that started the child), finish() on a child calls its parent's
// finishFromChild, as Android's Activity.finish() does, and setResult() keeps the result in the activity's own
// mResultCode and mResultData, where Android keeps it.
package stubs.host;

import android.app.Activity;
import android.content.Intent;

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
	protected void setResult(int resultCode)
	{
		setResult(resultCode, null);
	}

	@Implementation
	@Override
	protected void setResult(int resultCode, Intent data)
	{
		// super keeps Robolectric's copy, which its getResultCode and getResultIntent read;
		// Android's own code reads the two fields.
		super.setResult(resultCode, data);
		ReflectionHelpers.setField(realActivity, "mResultCode", resultCode);
		ReflectionHelpers.setField(realActivity, "mResultData", data);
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
