package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.engine.ShadowConnections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConnectivityControlTest
{
	private static void awaitReceived(String sLine) throws InterruptedException
	{
		for (int i = 0; i < 500 && !ShadowConnections.RECEIVED.contains(sLine); i++)
			Thread.sleep(10);
		assertTrue(ShadowConnections.RECEIVED.toString(), ShadowConnections.RECEIVED.contains(sLine));
	}

	@Test
	public void tcpConnectionAndDnsQueryReportToTheEngine() throws Exception
	{
		ShadowConnections.RECEIVED.clear();
		AppConnectivityControl control = new AppConnectivityControl(RuntimeEnvironment.getApplication());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			control.IConnectionsStartTcpConnection(7, "127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			awaitReceived("TcpSslConnectionConnected 7");

			// Only iLength bytes of the engine's buffer go out.
			control.IConnectionsSendData(7, "pingXX".getBytes(), 4);
			byte[] abIn = new byte[4];
			new DataInputStream(peer.getInputStream()).readFully(abIn);
			assertEquals("ping", new String(abIn));

			peer.getOutputStream().write("pong".getBytes());
			awaitReceived("TcpSslConnectionData 7 pong");
			peer.close();
			awaitReceived("TcpSslConnectionClosed 7 0");
		}

		control.IConnectionsDnsQuery(3, "localhost");
		awaitReceived("DnsQueryResultOk 3 localhost " + InetAddress.getByName("localhost").getHostAddress());
	}
}
