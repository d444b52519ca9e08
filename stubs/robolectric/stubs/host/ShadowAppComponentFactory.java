// Stands in for Robolectric's handling of receivers declared in the manifest: Robolectric creates each one once,
// before the Application's onCreate, while Android creates a new one for each broadcast, after the Application
// exists. The receiver handed to Robolectric makes the declared receiver anew for each broadcast, as Android does.
package stubs.host;

import android.app.AppComponentFactory;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppComponentFactory.class)
public class ShadowAppComponentFactory
{
	@Implementation
	protected BroadcastReceiver instantiateReceiver(final ClassLoader cl, final String className, Intent intent)
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent received)
			{
				try
				{
					BroadcastReceiver receiver = (BroadcastReceiver) cl.loadClass(className).getDeclaredConstructor().newInstance();
					// Handing on the wrapper's PendingResult lets goAsync() in the new receiver
					// work as it does under Android.
					receiver.setPendingResult(getPendingResult());
					receiver.onReceive(context, received);
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
	}
}
