package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import shared.Connections.IAsyncUdp;

/**
 * The socket is connected in the constructor and Write sends on the caller's thread. The task
 * queue carries the open, setup error, close and cancel notifications to run().
 */
public class CSyncUdpThread implements Runnable, IAsyncUdpThread {

	private Boolean m_bKeepRunning;

	private int m_iClientReference;
	private IAsyncUdp m_itfAsyncUdp;
	private IAsyncUdpClosed m_itfAsyncUdpClosed;
	private CSynchronizedTaskQueue m_cTaskQueue;

	private InetAddress m_cIpAddress;
	private int m_iPort;
	private Boolean m_bConnected;

	private DatagramSocket m_cDatagramSocket;
	private CAsyncUdpListenThread m_cListenThread;
	private Thread m_cListenThreadHandle;

	public CSyncUdpThread(int iClientReference, IAsyncUdp itfAsyncUdp, IAsyncUdpClosed itfAsyncUdpClosed, String sIpAddress, int iPort) {
		m_iClientReference = iClientReference;
		m_itfAsyncUdp = itfAsyncUdp;
		m_itfAsyncUdpClosed = itfAsyncUdpClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();

		m_iPort = iPort;
		m_bConnected = false;

		// A hostname that does not resolve fails here, before any socket exists, and is reported
		// like a failed socket setup.
		try {
			m_cIpAddress = InetAddress.getByName(sIpAddress);
			m_cDatagramSocket = new DatagramSocket();
			m_cDatagramSocket.setTrafficClass(0x18);
			// Connecting fixes the peer, so send needs no address and only datagrams from that
			// peer are received.
			m_cDatagramSocket.connect(m_cIpAddress, m_iPort);
			m_bConnected = true;

			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eOpen;
			try {
				m_cTaskQueue.add(cTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			m_cListenThread = new CAsyncUdpListenThread(this, m_cDatagramSocket);
			m_cListenThreadHandle = new Thread(m_cListenThread);
			// Max priority so the listen thread picks up incoming datagrams promptly.
			m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
			m_cListenThreadHandle.start();
		} 
		catch (IOException ex) {
			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eReportError;
			cTask.exception = ex;
			try {
				m_cTaskQueue.add(cTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int GetClientReference() {
		return m_iClientReference;
	}

	/**
	 * A write while not connected, as after a failed setup, is dropped, and a failed send is not
	 * reported to the client.
	 */
	public void Write(byte[] abBuffer) {
		DatagramPacket cDatagramPacket = new DatagramPacket(abBuffer, 0, abBuffer.length);
		try {
			if(m_bConnected)
				m_cDatagramSocket.send(cDatagramPacket);
		} catch (IOException e) {
		}
	}

	public void Cancel() {
		// Acts only while connected, so repeat calls do nothing. Listeners are cleared before the
		// close, so the listen thread's failing receive reports nothing. The eCancel task wakes run()
		// so that it ends.
		if(m_bConnected) {
			m_itfAsyncUdp = null;
			m_itfAsyncUdpClosed = null;
			m_bKeepRunning = false;

			m_cListenThread.Cancel();
			m_cDatagramSocket.close();
			m_bConnected = false;

			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eCancel;
			try {
				m_cTaskQueue.add(cTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void Close() {
		if(m_bConnected) {
			// The socket is closed here on the caller's thread. The eClose task makes run()
			// deliver the closed callbacks under CLock.
			m_cListenThread.Cancel();
			m_cDatagramSocket.close();
			m_bConnected = false;

			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eClose;
			try {
				m_cTaskQueue.add(cTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		m_bKeepRunning = true;
		try {
			Talk();		
		}
		catch(IOException e) {
			// If the connection had opened it is reported as closed, otherwise as an error. The
			// closed listener is told either way.
			CLock.getInstance().myLock();
			if(m_bConnected) {
				if(m_itfAsyncUdp != null)
					m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
				m_bConnected = false;
			}
			else {
				if(m_itfAsyncUdp != null)
					m_itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, e.getMessage());
			}

			if(m_itfAsyncUdpClosed != null)
				m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);

			CLock.getInstance().myUnlock();
		}
	}

	private void Talk() throws IOException {
		while(m_bKeepRunning) {
			CAsyncTask cTask;
			try {
				cTask = m_cTaskQueue.read();
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			switch(cTask.eTask) {
			case eOpen:
				CLock.getInstance().myLock();
				if(m_itfAsyncUdp != null)
					m_itfAsyncUdp.IAsyncUdpConnectionConnected(m_iClientReference);
				m_bConnected = true;
				CLock.getInstance().myUnlock();
				break;
			case eClose:
				m_bKeepRunning = false;
				CLock.getInstance().myLock();
				if(m_itfAsyncUdp != null)
					m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
				if(m_itfAsyncUdpClosed != null)
					m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
				CLock.getInstance().myUnlock();
				break;
			case eReportError:
				// run() reports the failed setup as an error, since the socket never connected.
				throw (IOException) cTask.exception;
			case eCancel:
				m_bKeepRunning = false;
				break;
			default:
				break;
			}
		}		
	}

	@Override
	public void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength) {
		CLock.getInstance().myLock();
		if(m_itfAsyncUdp != null)
			m_itfAsyncUdp.IAsyncUdpConnectionData(m_iClientReference, abBuffer, iDataLength);
		CLock.getInstance().myUnlock();		
	}

	@Override
	public void IAsyncUdpThreadClosed() {
		CLock.getInstance().myLock();
		if(m_itfAsyncUdp != null)
			m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
		Cancel();
		CLock.getInstance().myUnlock();				
	}
}
