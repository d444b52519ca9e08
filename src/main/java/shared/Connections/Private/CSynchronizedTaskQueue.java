/*
 * The queue is unbounded, so add never waits for room; read blocks the connection thread until a
 * task arrives, and clear drops tasks not yet read.
 */
package shared.Connections.Private;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The tasks for one connection thread, in the order they were added. Clients add from their own
 * threads; the connection thread waits in read until a task is there.
 */
public class CSynchronizedTaskQueue {
	private LinkedBlockingQueue<CAsyncTask> m_cQueue = new LinkedBlockingQueue<CAsyncTask>();

	public void add(CAsyncTask cTask) throws InterruptedException {
		m_cQueue.put(cTask);
	}

	public CAsyncTask read() throws InterruptedException {
		return m_cQueue.take();
	}

	public void clear() {
		m_cQueue.clear();
	}
}
