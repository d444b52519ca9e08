/*
 * Receives datagrams on a socket it does not own and passes each non-empty one to its owner until
 * Cancel() is called. Every packet lands in the same 4096-byte array, so the owner must use the
 * data before its callback returns. A receive failure is reported as a close, unless Cancel() has
 * already cleared the owner.
 */
package shared.Connections.Private;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import shared.MobileVoip.Debug;

public class CAsyncUdpListenThread implements Runnable {

	boolean m_bKeepRunning;

	IAsyncUdpThread m_itfAsyncUdp;
	DatagramSocket m_cDatagramSocket;
	byte[] m_abBuffer;
	DatagramPacket m_cDatagramPacket;

	CAsyncUdpListenThread (IAsyncUdpThread itfAsyncUdp, DatagramSocket cSocket) {
		m_itfAsyncUdp = itfAsyncUdp;
		m_cDatagramSocket = cSocket;
		m_abBuffer = new byte[4096];
		m_cDatagramPacket = new DatagramPacket(m_abBuffer, m_abBuffer.length);
	}

	@Override
	public void run() {
		m_bKeepRunning = true;

		try {
			Listen();
		}
		catch(IOException e) {
			Debug.Trace(this, "Caught: %s", e.toString());
			if(m_itfAsyncUdp != null)
				m_itfAsyncUdp.IAsyncUdpThreadClosed();
		}
	}

	public void Cancel() {
		m_bKeepRunning = false;
		m_itfAsyncUdp = null;
	}

	private void Listen() throws IOException {
		while(m_bKeepRunning) {
			// Blocks here, so Cancel() alone does not stop the loop; closing the socket makes this
			// throw.
			m_cDatagramSocket.receive(m_cDatagramPacket);
			// Skips empty datagrams.
			if(m_itfAsyncUdp != null && m_cDatagramPacket.getLength() > 0)
				m_itfAsyncUdp.IAsyncUdpThreadData(m_cDatagramPacket.getData(), m_cDatagramPacket.getLength());
		}
		Debug.Trace(this, "Listen - Stopped");
	}
}
