/*
 * A client creates the object with its reference and its IAsyncSsl, runs it on a new thread, and
 * may then call Write and Cancel. run reports either Connected or Error. After that, the listen
 * thread's IAsyncTcpThread calls are forwarded to the client. Cancel and a closed stream both
 * detach the client and close the socket, so no event follows either.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import shared.Connections.IAsyncSsl;

/**
 * Owns one SSL connection. Connect and handshake run on this thread, received data arrives from a
 * CAsyncTcpListenThread, and Write sends on the caller's thread. Every client callback is made
 * while holding CLock.
 */
public class CAsyncSslThread implements Runnable, IAsyncTcpThread {
	private int m_iClientReference;
	private IAsyncSsl m_itfAsyncSsl;
	private String m_sHost;
	private int m_iPort;
	private String m_sServiceName;

	private SSLSocket m_cSocket;
	private CAsyncTcpListenThread m_cListenThread;

	public CAsyncSslThread(int iClientReference, IAsyncSsl itfAsyncSsl, String sHost, int iPort, String sServiceName) {
		m_iClientReference = iClientReference;
		m_itfAsyncSsl = itfAsyncSsl;
		m_sHost = sHost;
		m_iPort = iPort;
		m_sServiceName = sServiceName;
	}

	@Override
	public void run() {
		try {
			Socket cSocket = new Socket(m_sHost, m_iPort);
			cSocket.setTcpNoDelay(true);
			// The service name is the peer name the handshake presents and checks.
			SSLSocket cSslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(cSocket, m_sServiceName, m_iPort, true);
			// The handshake finishes before anything is reported, so Connected means the secure
			// channel is up, and a handshake failure arrives as an Error. The true passed to
			// createSocket makes closing the SSL socket close the TCP socket too.
			cSslSocket.startHandshake();

			// The listen thread's data callbacks also take CLock, so starting it inside the lock
			// keeps received data from reaching the client before Connected.
			CLock.getInstance().myLock();
			m_cSocket = cSslSocket;
			m_cListenThread = new CAsyncTcpListenThread(this, cSslSocket);
			new Thread(m_cListenThread).start();
			// A null client means Cancel ran during the connect, before there was a socket to
			// close; the else branch closes it now instead of reporting.
			if(m_itfAsyncSsl != null)
				m_itfAsyncSsl.IAsyncSslConnectionConnected(m_iClientReference);
			else
				Cancel();
			CLock.getInstance().myUnlock();
		}
		catch(IOException e) {
			CLock.getInstance().myLock();
			if(m_itfAsyncSsl != null)
				m_itfAsyncSsl.IAsyncSslConnectionError(m_iClientReference, e.getMessage());
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * A write before the connection is up is dropped, and a failed send is not reported: the
	 * listen thread reports the connection's end.
	 */
	public synchronized void Write(byte[] abBuffer) {
		try {
			if(m_cSocket != null)
				m_cSocket.getOutputStream().write(abBuffer);
		} catch (IOException e) {
		}
	}

	public void Cancel() {
		// The client is cleared first so that nothing more is reported. The listen thread is
		// cancelled before the close, so the read failure the close causes is not reported as
		// Closed.
		m_itfAsyncSsl = null;
		if(m_cSocket != null) {
			m_cListenThread.Cancel();
			try {
				m_cSocket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength) {
		CLock.getInstance().myLock();
		if(m_itfAsyncSsl != null)
			m_itfAsyncSsl.IAsyncSslConnectionData(m_iClientReference, abBuffer, iDataLength);
		CLock.getInstance().myUnlock();
	}

	@Override
	public void IAsyncTcpThreadClosed() {
		CLock.getInstance().myLock();
		if(m_itfAsyncSsl != null)
			m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
		// Closed is reported while the client is still set; Cancel then clears the client, stops
		// the listen thread and closes the socket.
		Cancel();
		CLock.getInstance().myUnlock();
	}
}
