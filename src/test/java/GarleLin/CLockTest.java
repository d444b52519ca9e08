/*
 * Checks that CLock is reentrant and counts its holds: after two myLock calls and one myUnlock the
 * other thread stays blocked, and only the second myUnlock lets it in.
 */
package GarleLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CLockTest
{
	@Test
	public void sameThreadNestsAndOtherThreadWaitsForFullRelease() throws Exception
	{
		final CLock lock = CLock.getInstance();
		final CountDownLatch acquired = new CountDownLatch(1);
		Thread other = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				lock.myLock();
				acquired.countDown();
				lock.myUnlock();
			}
		});

		lock.myLock();
		lock.myLock();
		other.start();
		lock.myUnlock();
		// 200 ms without the latch counting down is taken as proof that the other thread is still
		// blocked.
		assertFalse(acquired.await(200, TimeUnit.MILLISECONDS));
		lock.myUnlock();
		assertTrue(acquired.await(5, TimeUnit.SECONDS));
		other.join();
	}
}
