/*
 * Runs CAsyncTcpThread on its own thread against a real loopback ServerSocket and turns every
 * IAsyncTcp callback into a text event in a blocking queue, which the test polls in order. The
 * tests cover connecting, data in both directions, a close by the peer, a local Close, and Cancel
 * while a large write is under way. Each test ends by joining the thread and requiring that it has
 * stopped.
 */
package shared.Connections.Private;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import shared.Connections.IAsyncTcp;

public class CAsyncTcpThreadTest
{
	/**
	 * A blocking queue, since callbacks arrive on the connection thread; poll gives null after its
	 * timeout, so a missing event fails the assertion instead of hanging.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final IAsyncTcp listener = new IAsyncTcp()
	{
		public void IAsyncTcpConnectionConnected(int iClientReference) { events.add("connected " + iClientReference); }
		// Only the first iDataLength bytes are decoded, in the platform charset.
		public void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength) { events.add("data " + new String(abBuffer, 0, iDataLength)); }
		public void IAsyncTcpConnectionClosed(int iClientReference) { events.add("closed " + iClientReference); }
		public void IAsyncTcpConnectionError(int iClientReference, String sError) { events.add("error " + sError); }
	};

	@Test
	public void connectsCarriesDataBothWaysAndReportsPeerClose() throws Exception
	{
		// Port 0 takes any free port; the socket listens on loopback only, with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			CAsyncTcpThread tcp = new CAsyncTcpThread(5, listener, null, "127.0.0.1", server.getLocalPort());
			Thread thread = new Thread(tcp);
			thread.start();
			Socket peer = server.accept();
			assertEquals("connected 5", events.poll(5, SECONDS));

			// Write keeps its own copy, so the caller may reuse its array at once.
			byte[] abOut = "ping".getBytes();
			tcp.Write(abOut);
			abOut[0] = 'X';
			byte[] abIn = new byte[4];
			new DataInputStream(peer.getInputStream()).readFully(abIn);
			assertEquals("ping", new String(abIn));

			peer.getOutputStream().write("pong".getBytes());
			assertEquals("data pong", events.poll(5, SECONDS));

			peer.close();
			assertEquals("closed 5", events.poll(5, SECONDS));
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void closeReportsClosedAndEndsTheThread() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			CAsyncTcpThread tcp = new CAsyncTcpThread(5, listener, null, "127.0.0.1", server.getLocalPort());
			Thread thread = new Thread(tcp);
			thread.start();
			Socket peer = server.accept();
			assertEquals("connected 5", events.poll(5, SECONDS));

			tcp.Close();
			assertEquals("closed 5", events.poll(5, SECONDS));
			// read gives -1, so the client end was really closed and not only reported as closed.
			assertEquals(-1, peer.getInputStream().read());
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void cancelDuringAWriteClosesTheConnectionAfterIt() throws Exception
	{
		try (ServerSocket server = new ServerSocket())
		{
			// A small receive window, so that the sockets cannot take in the whole write at once.
			server.setReceiveBufferSize(65536);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			CAsyncTcpThread tcp = new CAsyncTcpThread(6, listener, null, "127.0.0.1", server.getLocalPort());
			Thread thread = new Thread(tcp);
			thread.start();
			Socket peer = server.accept();
			// A 10 s read timeout turns a stalled write into a SocketTimeoutException instead of a
			// hang.
			peer.setSoTimeout(10000);
			// 16 << 20 is 16,777,216 bytes, many times the 65536-byte receive buffer.
			byte[] abData = new byte[16 << 20];
			tcp.Write(abData);

			// The first byte in shows the write under way; it cannot end before the peer reads on.
			InputStream cIn = peer.getInputStream();
			cIn.read();
			tcp.Cancel();
			// The loop ends only at end of stream, so the test needs the connection closed after
			// Cancel; the number of bytes that arrive is not checked.
			while (cIn.read(abData) != -1)
				;
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}
}
