/*
 * The owner builds it with itself and the socket and runs it on its own thread. Each read calls
 * IAsyncTcpThreadData with the shared buffer and the count, and the loop's end calls
 * IAsyncTcpThreadClosed once. Cancel, called from another thread, stops further reports.
 */
package shared.Connections.Private;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import shared.MobileVoip.Debug;

/**
 * Reads one TCP socket until its stream ends or fails, and hands each read on to the owning
 * thread, then tells it the connection closed.
 */
public class CAsyncTcpListenThread implements Runnable {

	boolean m_bKeepRunning;

	IAsyncTcpThread m_itfAsyncTcp;
	Socket m_cSocket;
	byte[] m_abBuffer;

	CAsyncTcpListenThread (IAsyncTcpThread itfAsyncTcp, Socket cSocket) {
		m_bKeepRunning = true;
		m_itfAsyncTcp = itfAsyncTcp;
		m_cSocket = cSocket;
		// The buffer handed on is overwritten by the next read.
		m_abBuffer = new byte[4096];
	}

	@Override
	public void run() {
		try {
			InputStream cInputStream = m_cSocket.getInputStream();
			int iRead;
			// read blocks until data, end of stream (-1) or a failure. Each call gives 1 to 4096
			// bytes, so one message may arrive split, or joined with the next. m_bKeepRunning is
			// checked only between reads.
			while(m_bKeepRunning && (iRead = cInputStream.read(m_abBuffer)) != -1) {
				if(m_itfAsyncTcp != null)
					m_itfAsyncTcp.IAsyncTcpThreadData(m_abBuffer, iRead);
			}
		}
		catch(IOException e) {
			Debug.Trace(this, "Caught: %s", e.toString());
		}
		// After Cancel the listener is cleared, so the end of a socket that the owner closed
		// itself is not reported.
		if(m_itfAsyncTcp != null)
			m_itfAsyncTcp.IAsyncTcpThreadClosed();
	}

	public void Cancel() {
		m_bKeepRunning = false;
		m_itfAsyncTcp = null;
	}
}
