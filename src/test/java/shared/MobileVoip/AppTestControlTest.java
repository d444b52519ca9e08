package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowConnections.class, instrumentedPackages = "GarleLin")
public class AppTestControlTest
{
	@Test
	public void testRunStepsThroughToSuccessAgainstTheLoopbackServer() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		final List<Integer> states = new ArrayList<Integer>();
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getIntExtra(TestControl.VALUE_TEST_STATE, -1));
			}
		}, new IntentFilter(TestControl.BROADCASTID_TEST_CHANGED));
		TestControl control = new AppTestControl(app, new AppConnectivityControl(app));

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			ShadowConnections.testServerPort = server.getLocalPort();
			control.StartTest("No proximity sensor detected");
			for (int i = 0; i < 500 && (states.isEmpty() || states.get(states.size() - 1) == TestControl.ETestState.inStep.getId()); i++)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		String sInfo = control.getTestInfo();
		assertEquals(TestControl.ETestState.inStep.getId(), (int) states.get(0));
		assertEquals(sInfo, TestControl.ETestState.finished_success.getId(), (int) states.get(states.size() - 1));
		assertTrue(sInfo, sInfo.contains("No proximity sensor detected\nInternet connection: Mobile\nMicrophone and speaker: working\n"));
		assertTrue(sInfo, sInfo.endsWith("Connection to the test server: working\n"));
		assertTrue(control.getFailedInfo().mReportDataBody.equals(sInfo));
	}
}
