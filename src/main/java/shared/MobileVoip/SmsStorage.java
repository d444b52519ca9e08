/*
 * Stores sent and received messages in one table and reads them back, filtered by date in SQL and
 * by PhoneAddress.match in Java. Each public method only queues a task on mWorker and returns at
 * once. The task opens the database through mHelper, does its work and calls the matching
 * ISmsStorage method on the worker thread. A listener that touches views therefore has to move
 * back to the UI thread itself.
 */
package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own SMS history in a SQLite database. Every request runs in order on one worker thread and
 * answers there through ISmsStorage, so an update or delete queued after an insert sees the new id.
 */
public class SmsStorage
{
	public static class Sms
	{
		public enum Result
		{
			sendRequestSuccess,
			sendRequestFailed,
			sendResponseSuccess,
			sendResponseFailed,
			receiveSuccess
		}

		public enum Direction
		{
			incomming,
			outgoing
		}

		/**
		 * Stays -1 until insertSms stores the message, and also after a failed insert, since
		 * SQLiteDatabase.insert returns -1 then. An updateSmsResult for such a message changes no
		 * row and reports false.
		 */
		public long mId = -1;
		public PhoneAddress mBnr;
		public Date mDate;
		public String mSms;
		public Result mResult;
		public Direction mDirection;

		public Sms(PhoneAddress bnr, Date date, String text, Result result, Direction direction)
		{
			mBnr = bnr;
			mDate = date;
			mSms = text;
			mResult = result;
			mDirection = direction;
		}
	}

	private static final String TABLE = "sms";
	/**
	 * query reads the cursor by position in this order, 0 for _id up to 5 for direction, so the
	 * array and those reads must change together.
	 */
	private static final String[] COLUMNS = { "_id", "bnr", "date", "text", "result", "direction" };

	private final SQLiteOpenHelper mHelper;
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

	public SmsStorage(Context context)
	{
		mHelper = new SQLiteOpenHelper(context, "sms.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// result and direction hold enum names that query turns back with valueOf, so
				// renaming a constant makes older rows throw IllegalArgumentException when read.
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, bnr TEXT, date INTEGER, text TEXT, result TEXT, direction TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	public void getAllSmsMessages(final Object reference, final ISmsStorage listener)
	{
		mWorker.execute(new Runnable()
		{
			public void run()
			{
				listener.ISmsStorageFetchSmsResult(reference, query(null, null));
			}
		});
	}

	/**
	 * The messages of the conversations with the addresses (all when null), sent from the date on when one is
	 * given, oldest first.
	 */
	public void getSmsMessages(final Object reference, final Date from, final ArrayList<PhoneAddress> addresses, final ISmsStorage listener)
	{
		mWorker.execute(new Runnable()
		{
			public void run()
			{
				listener.ISmsStorageFetchBnrSmsResult(reference, query(from, addresses));
			}
		});
	}

	/**
	 * Stores the message and sets its mId.
	 */
	public void insertSms(final Object reference, final Sms sms, final ISmsStorage listener)
	{
		mWorker.execute(new Runnable()
		{
			public void run()
			{
				ContentValues values = new ContentValues();
				// The number is stored as given, not trimmed; query rebuilds a PhoneAddress from
				// it, so trimming and matching happen again on every read.
				values.put("bnr", sms.mBnr.GetOriginalNumber());
				values.put("date", sms.mDate.getTime());
				values.put("text", sms.mSms);
				values.put("result", sms.mResult.name());
				values.put("direction", sms.mDirection.name());
				// mId is written on the caller's own Sms object from the worker thread, before the
				// listener hears the result.
				sms.mId = mHelper.getWritableDatabase().insert(TABLE, null, values);
				listener.ISmsStorageInsertSmsResult(reference, sms.mId != -1, sms.mId);
			}
		});
	}

	public void updateSmsResult(final Object reference, final Sms sms, final ISmsStorage listener)
	{
		mWorker.execute(new Runnable()
		{
			public void run()
			{
				ContentValues values = new ContentValues();
				values.put("result", sms.mResult.name());
				// Only the result column changes, and the row is found by mId; success means
				// exactly one row was updated.
				int updated = mHelper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { Long.toString(sms.mId) });
				listener.ISmsStorageUpdateSmsResult(reference, updated == 1);
			}
		});
	}

	/**
	 * Deletes the message with the id from the address's conversation, or the whole conversation when the id
	 * is -1.
	 */
	public void deleteSms(final Object reference, final PhoneAddress from, final long id, final ISmsStorage listener)
	{
		mWorker.execute(new Runnable()
		{
			public void run()
			{
				ArrayList<PhoneAddress> addresses = new ArrayList<PhoneAddress>();
				addresses.add(from);
				int deleted = 0;
				// Rows are picked through query, so the same suffix rule as getSmsMessages
				// applies, and a row with the id that belongs to another conversation is left
				// alone. With id -1 and three matching rows, the listener gets 3.
				for (Sms sms : query(null, addresses))
					if (id == -1 || sms.mId == id)
						deleted += mHelper.getWritableDatabase().delete(TABLE, "_id = ?", new String[] { Long.toString(sms.mId) });
				listener.ISmsStorageDeleteSmsResult(reference, deleted);
			}
		});
	}

	private ArrayList<Sms> query(Date from, ArrayList<PhoneAddress> addresses)
	{
		ArrayList<Sms> list = new ArrayList<Sms>();
		// With no date there is no WHERE clause. Either way the rows come sorted by date, and the
		// address filter below keeps that order.
		Cursor c = mHelper.getReadableDatabase().query(TABLE, COLUMNS, from == null ? null : "date >= ?",
				from == null ? null : new String[] { Long.toString(from.getTime()) }, null, null, "date");
		try
		{
			while (c.moveToNext())
			{
				Sms sms = new Sms(new PhoneAddress(c.getString(1)), new Date(c.getLong(2)), c.getString(3),
						Sms.Result.valueOf(c.getString(4)), Sms.Direction.valueOf(c.getString(5)));
				sms.mId = c.getLong(0);
				// A null list accepts every row; an empty list accepts none, since the loop never
				// runs and matches stays false.
				boolean matches = addresses == null;
				for (int i = 0; !matches && i < addresses.size(); i++)
					matches = addresses.get(i).match(sms.mBnr);
				if (matches)
					list.add(sms);
			}
		}
		finally
		{
			// Closed in finally, so a valueOf failure on a bad row still releases the cursor.
			c.close();
		}
		return list;
	}
}
