/*
 * A ContentProvider kept in an in-memory SQLite table t and registered with Robolectric's content
 * resolver under an authority. The factories build one for the call log, the contacts or the
 * contact data, each with its own columns and the one uri it answers. Tests fill it through add,
 * the app reads it through query, and openFile serves mFile when a test sets it.
 */
package com.symemex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import shared.Data.CAsyncContacts;
import shared.MobileVoip.ContactResolver;

/**
 * The phone's call log or contacts: one in-memory table answering queries on its own uri only.
 */
public class TableProvider extends ContentProvider
{
	private final Uri mUri;
	private final SQLiteDatabase mDb = SQLiteDatabase.create(null);
	/** The file that each of the provider's files is read from (such as a contact's display photo), if any. */
	public File mFile;
	/** The descriptors handed out for it. */
	public final List<ParcelFileDescriptor> mOpened = new ArrayList<ParcelFileDescriptor>();

	private TableProvider(Uri uri, String columns)
	{
		mUri = uri;
		// The column list goes straight into the SQL, and its order is the order in which add
		// fills in values.
		mDb.execSQL("CREATE TABLE t (" + columns + ")");
	}

	private static TableProvider register(String authority, Uri uri, String columns)
	{
		TableProvider provider = new TableProvider(uri, columns);
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		provider.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
		return provider;
	}

	/** The phone's call log. */
	public static TableProvider callLog()
	{
		return register(CallLog.AUTHORITY, CallLog.Calls.CONTENT_URI,
				"number, date INTEGER, type INTEGER, name, duration INTEGER, numberlabel, raw_contact_id");
	}

	/**
	 * The phone's contacts: a row for each number (contact_id, display_name, number, type, starred). Each test's
	 * phone starts the app afresh, but this process keeps the app's static caches of an earlier phone's contacts:
	 * they go with the new contacts.
	 */
	public static TableProvider contacts()
	{
		ReflectionHelpers.setStaticField(CAsyncContacts.class, "m_cInstance", null);
		ReflectionHelpers.setField(ContactResolver.instance, "lastLoaded", null);
		// data1 and data2 are the column names behind Phone.NUMBER and Phone.TYPE.
		return register(ContactsContract.AUTHORITY, Phone.CONTENT_URI,
				"contact_id, display_name, data1, data2 INTEGER, starred INTEGER DEFAULT 0");
	}

	/** The phone's contact data rows that the app's own account keeps: the name in data2, the number in data3. */
	public static TableProvider contactData()
	{
		return register(ContactsContract.AUTHORITY, ContactsContract.Data.CONTENT_URI, "DATA2, DATA3");
	}

	/** Adds a row with values for the first columns. */
	public void add(Object... values)
	{
		ContentValues row = new ContentValues();
		// An unfiltered query on t yields the column names in table order, and value i goes into
		// column i. Values become text through String.valueOf, so null is stored as the text null,
		// while INTEGER columns turn numeric text back into numbers; trailing columns left out
		// stay NULL or take their default.
		Cursor c = mDb.query("t", null, null, null, null, null, null);
		for (int i = 0; i < values.length; i++)
			row.put(c.getColumnName(i), String.valueOf(values[i]));
		c.close();
		mDb.insert("t", null, row);
	}

	public boolean onCreate() { return true; }
	public String getType(Uri uri) { return null; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	/**
	 * delete ignores the uri and works on the one table.
	 */
	public int delete(Uri uri, String selection, String[] args) { return mDb.delete("t", selection, args); }

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		// Any other uri under the same authority gets a null cursor.
		return uri.equals(mUri) ? mDb.query("t", projection, selection, args, null, null, sort) : null;
	}

	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Without mFile the ContentProvider default runs, which throws FileNotFoundException.
		if (mFile == null)
			return super.openFile(uri, mode);
		// Each call opens a new read-only descriptor on the same file, ignoring uri and mode, and
		// records it in mOpened.
		mOpened.add(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY));
		return mOpened.get(mOpened.size() - 1);
	}

	public Uri insert(Uri uri, ContentValues values)
	{
		mDb.insert("t", null, values);
		// The given uri comes back unchanged, not a uri naming the new row.
		return uri;
	}
}
