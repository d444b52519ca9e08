/*
 * Wraps a single ReentrantLock in a singleton, so every caller that goes through getInstance locks
 * the same object.
 */
package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one lock around the engine's state for the whole app. The same thread may take it again while it
 * holds it (engine callbacks run on threads that already hold it); each myLock needs its own myUnlock.
 */
public class CLock
{
	private static CLock m_cInstance = null;

	private final ReentrantLock mLock = new ReentrantLock();

	//Private singleton constructor
	private CLock()
	{
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create a CLock and then lock
	 * different instances.
	 */
	public static synchronized CLock getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CLock();
		}
		return m_cInstance;
	}

	public void myLock()
	{
		mLock.lock();
	}

	public void myUnlock()
	{
		// ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does
		// not hold the lock.
		mLock.unlock();
	}
}
