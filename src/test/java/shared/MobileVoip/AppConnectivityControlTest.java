package shared.MobileVoip;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowConnections.class, instrumentedPackages = "GarleLin")
public class AppConnectivityControlTest
{
	@Test
	public void tcpConnectionAndDnsQueryReportToTheEngine() throws Exception
	{
		AppConnectivityControl control = new AppConnectivityControl(RuntimeEnvironment.getApplication());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			control.IConnectionsStartTcpConnection(7, "127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			assertEquals("connected 7", ShadowConnections.results.poll(5, SECONDS));

			// Only iLength bytes of the engine's buffer go out.
			control.IConnectionsSendData(7, "pingXX".getBytes(), 4);
			byte[] abIn = new byte[4];
			new DataInputStream(peer.getInputStream()).readFully(abIn);
			assertEquals("ping", new String(abIn));

			peer.getOutputStream().write("pong".getBytes());
			assertEquals("data 7 pong", ShadowConnections.results.poll(5, SECONDS));
			peer.close();
			assertEquals("closed 7 0", ShadowConnections.results.poll(5, SECONDS));
		}

		control.IConnectionsDnsQuery(3, "localhost");
		String sDns = ShadowConnections.results.poll(5, SECONDS);
		assertEquals("dns 3 localhost " + InetAddress.getByName("localhost").getHostAddress(), sDns);
	}
}
