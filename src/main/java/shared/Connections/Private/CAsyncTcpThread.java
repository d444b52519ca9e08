/*
 * Runs one TCP client connection on its own thread, driven by tasks taken in order from a
 * synchronized queue: run() queues an open task, Write, Close and Cancel queue theirs, and Talk()
 * carries each out. Opening connects the socket and starts a listen thread that calls back into
 * IAsyncTcpThreadData and IAsyncTcpThreadClosed. Each client callback is made while holding the
 * global CLock. Any exception that leaves Talk() ends the thread in run(), which reports the
 * connection as closed if it had opened, or else as an error.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import shared.Connections.IAsyncTcp;

public class CAsyncTcpThread implements Runnable, IAsyncTcpThread {
	/**
	 * Set in run() and cleared by the eCancel and eClose tasks, so the loop ends after the task in
	 * hand.
	 */
	private Boolean m_bKeepRunning;

	private CAsyncTcpListenThread m_cListenThread;
	private Thread m_cListenThreadHandle;

	private Socket m_cSocket;

	private int m_iClientReference;
	private IAsyncTcp m_itfAsyncTcp;
	private IAsyncTcpClosed m_itfAsyncTcpClosed;
	private CSynchronizedTaskQueue m_cTaskQueue;

	private String m_sIpAddress;
	private int m_iPort;
	private Boolean m_bConnected;

	/**
	 * Holds tasks that have been written, so Write() can refill them instead of allocating new
	 * ones.
	 */
	private CTaskObjectStorage m_cTaskObjectStorage;

	public CAsyncTcpThread(int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfAsyncTcpClosed, String sIpAddress, int iPort) {
		m_iClientReference = iClientReference;
		m_itfAsyncTcp = itfAsyncTcp;
		m_itfAsyncTcpClosed = itfAsyncTcpClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();

		m_sIpAddress = sIpAddress;
		m_iPort = iPort;
		m_bConnected = false;

		m_cTaskObjectStorage = new CTaskObjectStorage();
	}

	public int GetClientReference() {
		return m_iClientReference;
	}

	@Override
	public void run() {
		m_bKeepRunning = true;
		try {
			// Queues the connect so it blocks this thread rather than the caller's.
			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eOpen;
			m_cTaskQueue.add(cTask);

			Talk();
		}
		catch(Exception e) {
			// Reached when connecting or writing fails.
			CLock.getInstance().myLock();
			if(m_bConnected) {
				m_cListenThread.Cancel();
				try {
					m_cSocket.close();
				} catch (IOException eClose) {
				}
				if(m_itfAsyncTcp != null)
					m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
				m_bConnected = false;
			}
			else {
				if(m_itfAsyncTcp != null)
					m_itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, e.getMessage());
			}

			if(m_itfAsyncTcpClosed != null)
				m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);

			CLock.getInstance().myUnlock();
		}
	}

	public void Write(byte[] abBuffer) {
		CAsyncTask cTask = null;
		// Uses a finished write task from the pool if there is one, or else a new task.
		if(m_cTaskObjectStorage.size()>0)
			cTask = m_cTaskObjectStorage.read();
		if(cTask == null)
			cTask = new CAsyncTask();
		
		cTask.eTask = CAsyncTask.ETask.eWrite;
		cTask.CopyBuffer(abBuffer);
		try {
			m_cTaskQueue.add(cTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void Cancel() {
		// Listeners are cleared first so neither the teardown nor any pending event reaches the
		// client. Clearing the queue drops unsent writes, so the cancel task is the next one read,
		// and the thread ends when it has read it, after any write under way.
		m_itfAsyncTcp = null;
		m_itfAsyncTcpClosed = null;
		m_cTaskQueue.clear();
		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eCancel;
		try {
			m_cTaskQueue.add(cTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike Cancel, keeps the listeners and any queued writes, so those writes go out before the
	 * close and the client is told of it.
	 */
	public void Close() {
		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eClose;
		try {
			m_cTaskQueue.add(cTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void Talk() throws IOException {
		DataOutputStream cDataOutputStream = null;

		while(m_bKeepRunning) {
			CAsyncTask cTask;
			try {
				cTask = m_cTaskQueue.read();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			switch(cTask.eTask) {
			case eOpen:
				// Connects here; on failure run() reports an error, since m_bConnected is still
				// false.
				m_cSocket = new Socket(m_sIpAddress, m_iPort);
				m_cSocket.setTcpNoDelay(true);
				cDataOutputStream = new DataOutputStream(m_cSocket.getOutputStream());
				m_cListenThread = new CAsyncTcpListenThread(this, m_cSocket);
				m_cListenThreadHandle = new Thread(m_cListenThread);
				m_cListenThreadHandle.start();

				CLock.getInstance().myLock();
				if(m_itfAsyncTcp != null)
					m_itfAsyncTcp.IAsyncTcpConnectionConnected(m_iClientReference);
				m_bConnected = true;
				CLock.getInstance().myUnlock();
				break;
			case eWrite:
				// A write that is read before the socket opens is dropped and not returned to the
				// pool.
				if(cDataOutputStream != null) {
					cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
					// Return the written task so Write() can reuse it
					m_cTaskObjectStorage.add(cTask);
				}
				break;
			case eCancel:
				if(m_bConnected) {
					m_cListenThread.Cancel();
					// No client callback follows, because Cancel() cleared both listeners.
					m_cSocket.shutdownInput();
					m_cSocket.shutdownOutput();
					m_cSocket.close();
					m_bConnected = false;
				}
				m_bKeepRunning = false;
				break;
			case eClose:
				m_bKeepRunning = false;
				if(m_bConnected) {
					m_cListenThread.Cancel();
					m_cSocket.close();
					CLock.getInstance().myLock();
					if(m_itfAsyncTcp != null)
						m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
					if(m_itfAsyncTcpClosed != null)
						m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
					m_bConnected = false;
					CLock.getInstance().myUnlock();
				}
				break;
			}
		}
	}

	@Override
	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength) {
		// Runs on the listen thread and forwards each received chunk to the client.
		CLock.getInstance().myLock();
		if(m_itfAsyncTcp != null)
			m_itfAsyncTcp.IAsyncTcpConnectionData(m_iClientReference, abBuffer, iDataLength);
		CLock.getInstance().myUnlock();
	}

	@Override
	public void IAsyncTcpThreadClosed() {
		CLock.getInstance().myLock();
		if(m_itfAsyncTcp != null)
			m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
		// After reporting the close, Cancel() clears the listeners, so the teardown sends no
		// second closed event.
		Cancel();
		CLock.getInstance().myUnlock();
	}
}
