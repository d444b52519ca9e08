/*
 * A single instance, got through Instance, keeps the last successful read in m_cResult. Each read
 * runs Read on its own thread. An observer registered on the first read clears m_cResult on any
 * contacts change, so the next query reads again. The query, the observer and the reading thread
 * all touch m_cResult only while holding the instance's monitor.
 */
package shared.Data;

import GarleLin.CLock;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.util.Log;

import com.symemex.CManagedContactQuery;

import shared.MobileVoip.Debug;

/**
 * Reads the phone's contacts as (name, number) pairs. Each query is answered once: at once with the
 * last result while the contacts are unchanged since it was read, otherwise later through the
 * callback.
 */
public class CAsyncContacts
{
	private static CAsyncContacts m_cInstance = null;

	private CAsyncContactsQueryResult m_cResult = null;
	private boolean m_bObserving = false;

	private CAsyncContacts()
	{
	}

	public static synchronized CAsyncContacts Instance()
	{
		if (m_cInstance == null)
			m_cInstance = new CAsyncContacts();
		return m_cInstance;
	}

	/**
	 * Returns the last result, or returns null and reads the contacts on a new thread, which hands
	 * the result to itf under CLock.
	 */
	public synchronized CAsyncContactsQueryResult ContactsQuery(final IAsyncContacts itf, Context context)
	{
		// While a result is kept, the callback is never made, so the caller must use the return
		// value.
		if (m_cResult != null)
			return m_cResult;

		final CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
		cMCQInstance.setDependency(context);
		// The flag keeps one observer for the life of the instance, however many queries run.
		if (!m_bObserving)
		{
			// A change to the contacts drops the last result, so the next query reads them again.
			cMCQInstance.registerContentObserver(new ContentObserver(null)
			{
				@Override
				public void onChange(boolean selfChange)
				{
					synchronized (CAsyncContacts.this)
					{
						m_cResult = null;
					}
				}
			});
			m_bObserving = true;
		}

		final ContentResolver cContentResolver = context.getContentResolver();
		// A query made while a read is running also finds no result, so it starts its own read and
		// gets its own callback.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				CAsyncContactsQueryResult cResult = new CAsyncContactsQueryResult();
				// A failed read is not kept, but its partial result is still delivered below.
				if (Read(cContentResolver, cMCQInstance, cResult))
				{
					synchronized (CAsyncContacts.this)
					{
						m_cResult = cResult;
					}
				}
				CLock.getInstance().myLock();
				// The finally releases CLock even when the callback throws.
				try
				{
					itf.IAsyncContactsSucces(cResult);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		}).start();
		return null;
	}

	/**
	 * Adds one pair per row with a name and a number, sorted by name. On failure the pairs read so
	 * far stay, the failure is logged and false is returned, so the result is not kept.
	 */
	private boolean Read(ContentResolver cContentResolver, CManagedContactQuery cMCQInstance, CAsyncContactsQueryResult cResult)
	{
		// The selection drops rows with an empty name or number; the two columns are read back by
		// index, in the order of strColumns.
		String sQuery = cMCQInstance.getName() + " != '' and " + cMCQInstance.getNumber() + " != ''";
		String strColumns[] = { cMCQInstance.getName(), cMCQInstance.getNumber() };
		Cursor c = null;
		try
		{
			c = cContentResolver.query(cMCQInstance.getUri(), strColumns, sQuery, null, cMCQInstance.getName() + " ASC");
			if (c != null)
			{
				while (c.moveToNext())
					cResult.add(c.getString(0), c.getString(1));
			}
			return true;
		}
		catch (Throwable t)
		{
			Debug.Trace(this, "%s", t);
			Log.e("mobilevoip", "", t);
			return false;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}
}
