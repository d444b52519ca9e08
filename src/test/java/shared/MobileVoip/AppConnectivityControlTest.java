/*
 * Robolectric tests that drive AppConnectivityControl and CSyncUdpThread against real loopback
 * sockets and check what they report. TCP connect, send, receive and close, and a DNS answer, show
 * up as lines collected in ShadowConnections.RECEIVED. UDP start, cancel and close are reported
 * through an IAsyncUdp listener. A failed UDP start shows up as an EventDbs entry. Every report
 * comes from another thread, so each check polls with a bounded wait instead of expecting the
 * result at once.
 */
package shared.MobileVoip;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shared.Connections.IAsyncUdp;
import shared.Connections.Private.CSyncUdpThread;
import stubs.engine.ShadowConnections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConnectivityControlTest
{
	/**
	 * Polls up to 500 times at 10 ms, about five seconds, because reports arrive from other
	 * threads. When the line never comes, the final assertion prints the whole received list.
	 */
	private static void awaitReceived(String sLine) throws InterruptedException
	{
		for (int i = 0; i < 500 && !ShadowConnections.RECEIVED.contains(sLine); i++)
			Thread.sleep(10);
		assertTrue(ShadowConnections.RECEIVED.toString(), ShadowConnections.RECEIVED.contains(sLine));
	}

	@Test
	public void tcpConnectionAndDnsQueryReportToTheEngine() throws Exception
	{
		// RECEIVED is static and shared by every test, so it is emptied first; otherwise lines
		// left by an earlier test could satisfy the waits.
		ShadowConnections.RECEIVED.clear();
		AppConnectivityControl control = new AppConnectivityControl(RuntimeEnvironment.getApplication());
		// Port 0 picks a free port, and a backlog of 1 is enough for the single connection; the
		// try closes the listener at the end.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			control.IConnectionsStartTcpConnection(7, "127.0.0.1", server.getLocalPort());
			// accept returns once the control's connection has arrived, and the peer socket it
			// gives is the far end used for the data checks.
			Socket peer = server.accept();
			awaitReceived("TcpSslConnectionConnected 7");

			// Only iLength bytes of the engine's buffer go out.
			control.IConnectionsSendData(7, "pingXX".getBytes(), 4);
			byte[] abIn = new byte[4];
			// readFully blocks until all four bytes are in, so data split over several reads
			// cannot fail the comparison.
			new DataInputStream(peer.getInputStream()).readFully(abIn);
			assertEquals("ping", new String(abIn));

			peer.getOutputStream().write("pong".getBytes());
			awaitReceived("TcpSslConnectionData 7 pong");
			// Closing the peer ends the stream the control reads, which must produce the closed
			// report for reference 7.
			peer.close();
			awaitReceived("TcpSslConnectionClosed 7 0");
		}

		control.IConnectionsDnsQuery(3, "localhost");
		// The test resolves localhost itself, so the expected line follows whatever address
		// localhost maps to on the machine.
		awaitReceived("DnsQueryResultOk 3 localhost " + InetAddress.getByName("localhost").getHostAddress());
	}

	@Test
	public void udpConnectionReportsItsStartAndItsThreadEndsOnCancelOrClose() throws Exception
	{
		// The UDP thread queues events here and the test takes them with poll timeouts. Each
		// assertion therefore waits at most five seconds and fails on null rather than hanging.
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		IAsyncUdp listener = new IAsyncUdp()
		{
			public void IAsyncUdpConnectionConnected(int iClientReference) { events.add("connected " + iClientReference); }
			public void IAsyncUdpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength) { events.add("data"); }
			public void IAsyncUdpConnectionClosed(int iClientReference) { events.add("closed " + iClientReference); }
			public void IAsyncUdpConnectionError(int iClientReference, String sError) { events.add("error " + sError); }
		};
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			CSyncUdpThread udp = new CSyncUdpThread(9, listener, null, "127.0.0.1", peer.getLocalPort());
			Thread thread = new Thread(udp);
			thread.start();
			assertEquals("connected 9", events.poll(5, SECONDS));
			// Cancel comes once the thread waits for its next task.
			while (thread.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			udp.Cancel();
			// The join timeout keeps a thread that ignores the cancel from hanging the test;
			// isAlive then fails it instead.
			thread.join(5000);
			assertFalse(thread.isAlive());

			// A second thread, with reference 10, covers Close. Unlike the Cancel path above,
			// Close must report closed to the listener before the thread ends.
			udp = new CSyncUdpThread(10, listener, null, "127.0.0.1", peer.getLocalPort());
			thread = new Thread(udp);
			thread.start();
			assertEquals("connected 10", events.poll(5, SECONDS));
			udp.Close();
			assertEquals("closed 10", events.poll(5, SECONDS));
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void udpConnectionToAHostThatDoesNotResolveReportsTheError() throws Exception
	{
		AppConnectivityControl control = new AppConnectivityControl(RuntimeEnvironment.getApplication());
		// An unclosed IPv6 literal fails without asking any name server.
		control.IConnectionsStartUdpConnection(8, "[::1", 5060);
		boolean bReported = false;
		// The event list is read again on every pass because the failure is logged from another
		// thread. The |= keeps a match once it has been found, and the loop gives up after about
		// five seconds.
		for (int i = 0; i < 500 && !bReported; i++, Thread.sleep(10))
			for (EventDbs.Event cEvent : EventDbs.instance.GetEvents(500))
				bReported |= cEvent.Info.startsWith("Connection 8 failed: ");
		assertTrue(bReported);
	}
}
