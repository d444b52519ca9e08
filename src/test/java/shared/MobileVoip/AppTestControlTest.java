/*
 * Runs AppTestControl's connection test twice against a loopback server: once while the server
 * listens and once after it has closed. It checks the states the control broadcasts, the text of
 * its report and the failure details. A receiver registered on the application collects each state
 * into states. runTest clears that list and polls until a state other than inStep comes last.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.Connections.Connections;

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
@Config(application = Application.class)
public class AppTestControlTest
{
	/**
	 * Filled by the receiver whenever the main looper is idled, and read between idles by runTest.
	 */
	private final List<Integer> states = new ArrayList<Integer>();

	/**
	 * Starts a test and idles the main looper until it broadcasts its outcome.
	 */
	private void runTest(TestControl control, int iServerPort) throws InterruptedException
	{
		// The test connection server setting, as TestConnectionActivity sets it
		Connections.getInstance().SetTestConnectionServer(false, "127.0.0.1", false, iServerPort, false, "", false, false, false, false);
		states.clear();
		// The text passed in is copied into the report, as the later contains check on getTestInfo
		// shows.
		control.StartTest("No proximity sensor detected");
		// Loops while nothing has arrived yet or the last state is still inStep, for at most 500
		// passes of 10 ms. Each idle delivers pending broadcasts to the receiver.
		for (int i = 0; i < 500 && (states.isEmpty() || states.get(states.size() - 1) == TestControl.ETestState.inStep.getId()); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The first state must be inStep, so every run is seen to go through a step before it
		// ends.
		assertEquals(TestControl.ETestState.inStep.getId(), (int) states.get(0));
	}

	@Test
	public void testRunReportsItsStepsAndOutcome() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getIntExtra(TestControl.VALUE_TEST_STATE, -1));
			}
		}, new IntentFilter(TestControl.BROADCASTID_TEST_CHANGED));
		TestControl control = new AppTestControl(app, new AppConnectivityControl(app));

		int iPort;
		// Nothing here calls accept. The try closes the listener after the first run, so the same
		// port no longer listens for the second.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			iPort = server.getLocalPort();
			runTest(control, iPort);
		}
		String sInfo = control.getTestInfo();
		assertEquals(sInfo, TestControl.ETestState.finished_success.getId(), (int) states.get(states.size() - 1));
		assertTrue(sInfo, sInfo.contains("No proximity sensor detected\nInternet connection: Mobile\nMicrophone and speaker: working\n"));
		assertTrue(sInfo, sInfo.endsWith("Connection to the test server: working\n"));

		// With the server gone the test fails, and the report tells what worked.
		runTest(control, iPort);
		// iPort still names the closed listener, so the connection step fails while the microphone
		// step still works.
		assertEquals(TestControl.ETestState.finished_failed.getId(), (int) states.get(states.size() - 1));
		TestControl.FailedInfo failed = control.getFailedInfo();
		assertFalse(failed.mConnectionPossible);
		assertTrue(failed.mAudioPossible);
		// The failure report body must be the same text that getTestInfo gives.
		assertEquals(control.getTestInfo(), failed.mReportDataBody);
		assertTrue(failed.mReportDataBody.contains("Connection to the test server failed"));
	}
}
