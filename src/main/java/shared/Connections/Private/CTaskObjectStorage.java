/*
 * Non-blocking and usable from several threads at once; size walks the whole queue, since
 * ConcurrentLinkedQueue keeps no count.
 */
package shared.Connections.Private;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Written tasks handed back by the connection thread, for Write to reuse. read gives null when none
 * is left.
 */
public class CTaskObjectStorage {
	private ConcurrentLinkedQueue<CAsyncTask> m_cTasks = new ConcurrentLinkedQueue<CAsyncTask>();

	public int size() {
		return m_cTasks.size();
	}

	public CAsyncTask read() {
		return m_cTasks.poll();
	}

	public void add(CAsyncTask cTask) {
		m_cTasks.add(cTask);
	}
}
