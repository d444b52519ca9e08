/*
 * Serves contacts, the call log and SMS history to the UI by request and broadcast. Getters answer
 * from caches and return null while a read runs on a resolver or storage thread; the callback then
 * fills the cache and sends a PhoneDataControl broadcast, so the UI asks again. Contact matches
 * are cached per number in mMatches and cleared by a contacts observer. The call log is reread
 * whenever the system call log changes or a delete finishes. SMS changes reported by SmsStorage
 * refresh both the conversation list and the last requested history. Phone contacts are queried on
 * each request; the VoIP account's contacts are kept in mVoipContacts as the engine adds them.
 */
package shared.MobileVoip;

import GarleLin.UserAccount.UserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.symemex.CManagedContactQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import shared.Data.ContactData;

/**
 * The phone's contacts and call log (through CManagedContactQuery, ContactResolver and CallLogResolver) and the
 * app's own SMS history (SmsStorage, grouped by SmsThreads). Results arrive on the resolvers' and the storage's
 * threads and are announced with the PhoneDataControl broadcasts. Also the list of the VoIP account's contacts.
 */
public class AppPhoneDataControl implements PhoneDataControl, ContactsControl, ISmsStorage, SmsThreads.SmsThreadsListener
{
	private Context mContext;
	SmsStorage mSmsStorage;
	private SmsThreads mSmsThreads;

	/**
	 * With this default view getContacts lists only the phone's contacts.
	 */
	private ContactView mContactView = ContactView.all;
	private String mSearchQuery;
	/**
	 * Guarded by its own monitor, since the engine fills it while getContacts reads it.
	 */
	private ArrayList<ContactData> mVoipContacts = new ArrayList<ContactData>();
	// A number maps to null while it is being resolved and when no contact has it.
	private HashMap<String, ContactsControl.Match> mMatches = new HashMap<String, ContactsControl.Match>();

	/**
	 * Set by the first GetHistorySequenceCalls so only that call starts a read; later reads come
	 * from the call-log observer and Deleted.
	 */
	private boolean mCallLogRequested = false;
	/**
	 * The raw calls of the last reading, kept for GetHistoryCalls; replaced together with
	 * mHistorySequenceCalls under this object's lock.
	 */
	private CallLogResolver.Call[] mCalls;
	private ArrayList<HistorySequenceCallElement> mHistorySequenceCalls;

	// The conversations last announced with SMS_LOADED.
	private ArrayList<SmsThreads.Conversation> mConversations;
	// The last getSmsHistory request and its answer (null until fetched).
	private Object mBnrKey;
	private Date mBnrDate;
	private ArrayList<PhoneAddress> mBnrAddresses;
	private ArrayList<SmsStorage.Sms> mBnrSms;

	public AppPhoneDataControl(Context context)
	{
		mContext = context;
		mSmsStorage = new SmsStorage(context);
		mSmsThreads = new SmsThreads(this);

		// Any contact change empties the match cache, so each number is resolved again on its next
		// GetMatch, and tells the UI to reload contacts.
		CManagedContactQuery.getInstance().registerContentObserver(new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				synchronized (mMatches)
				{
					mMatches.clear();
				}
				broadcast(BROADCASTID_CONTACTS_CHANGED);
			}
		});
		// Rereads the call log on every change to the system call log, including the app's own
		// deletes; true also watches descendant URIs.
		context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				CallLogResolver.instance.ResolveCallsAsync(AppPhoneDataControl.this);
			}
		});
	}

	private void broadcast(String action)
	{
		Debug.Trace(this, "broadcast - %s", action);
		mContext.sendBroadcast(new Intent(action));
	}

	// ---------------------------------------------------------------- contacts

	/**
	 * Adds the phone's contacts that have a name and a number (with the pattern in their name, and only the
	 * favorites when asked), one ContactData per contact with each of its numbers, sorted by name.
	 */
	void loadPhoneContacts(ArrayList<ContactData> contacts, String searchPattern, boolean favoritesOnly)
	{
		CManagedContactQuery query = CManagedContactQuery.getInstance();
		// Rows without a name or number are left out in SQL; the search pattern goes in as a bound
		// argument wrapped in %, so quotes in it cannot break the selection.
		String selection = query.getName() + " != '' and " + query.getNumber() + " != ''";
		String[] args = null;
		if (searchPattern != null && searchPattern.length() > 0)
		{
			selection += " and " + query.getName() + " like ?";
			args = new String[] { "%" + searchPattern + "%" };
		}
		if (favoritesOnly)
			selection += " and " + query.getFavorite() + " = 1";
		// Sorting by name, then id, keeps all rows of one contact together, which the grouping
		// below relies on.
		Cursor c = mContext.getContentResolver().query(query.getUri(),
				new String[] { query.getId(), query.getName(), query.getNumber(), query.getType() }, selection, args,
				query.getName() + "," + query.getId() + "," + query.getNumber());
		// Without a cursor the list is left unchanged.
		if (c == null)
			return;
		try
		{
			ContactData contact = null;
			while (c.moveToNext())
			{
				// A new ContactData starts whenever the id changes: rows (1, Ann, 111), (1, Ann,
				// 222), (2, Bob, 333) give Ann with two numbers and Bob with one.
				if (contact == null || !contact.getId().equals(c.getString(0)))
				{
					contact = new ContactData();
					contact.setId(c.getString(0));
					contact.setName(c.getString(1));
					contact.setBooleanOnlyFavorites(favoritesOnly);
					contacts.add(contact);
				}
				contact.setPhoneNumber(c.getString(2), query.getTypeLabel(c.getInt(3), mContext));
			}
		}
		finally
		{
			c.close();
		}
	}

	@Override
	public Bitmap loadContactPhoto(String id)
	{
		return CManagedContactQuery.getInstance().loadContactPhoto(id);
	}

	@Override
	public void setFavoriteContact(String id, boolean favorite)
	{
		setFavoriteContact(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id), favorite);
	}

	@Override
	public void setFavoriteContact(Uri contactId, boolean favorite)
	{
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
		mContext.getContentResolver().update(contactId, values, null, null);
	}

	@Override
	public void removeContact(String id)
	{
		mContext.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id), null, null);
	}

	/**
	 * The contacts of the current view matching the search query: the phone's (favorites only in the favorites
	 * view), the VoIP account's, or both in the combined view.
	 */
	@Override
	public ContactData[] getContacts()
	{
		ContactView view = getContactView();
		String search = GetSearchQuery();
		ArrayList<ContactData> contacts = new ArrayList<ContactData>();
		// The all and favorites views list only phone contacts, voip lists only the account's,
		// combined lists both; phone contacts are queried anew on every call.
		if (view != ContactView.voip)
			loadPhoneContacts(contacts, search, view == ContactView.favorites);
		if (view == ContactView.voip || view == ContactView.combined)
		{
			synchronized (mVoipContacts)
			{
				for (ContactData contact : mVoipContacts)
					if (search == null || contact.getName().toLowerCase().contains(search.toLowerCase()))
						contacts.add(contact);
			}
		}
		// Every returned contact gets the SIM country's prefix, null when the country is unknown.
		String prefix = countryPrefix();
		for (ContactData contact : contacts)
			contact.setCountryPrefix(prefix);
		return contacts.toArray(new ContactData[contacts.size()]);
	}

	@Override
	public ContactData getContact(String id)
	{
		ArrayList<ContactData> contacts = new ArrayList<ContactData>();
		// Reads every phone contact and scans for the id, so VoIP contacts are never found here
		// and an unknown id gives null.
		loadPhoneContacts(contacts, null, false);
		for (ContactData contact : contacts)
			if (contact.getId().equals(id))
				return contact;
		return null;
	}

	/**
	 * The search query and view are read and written under this object's lock; each change
	 * broadcasts CONTACTS_CHANGED so lists reload.
	 */
	@Override
	public synchronized void SetSearchQuery(String query)
	{
		mSearchQuery = query;
		broadcast(BROADCASTID_CONTACTS_CHANGED);
	}

	@Override
	public synchronized String GetSearchQuery()
	{
		return mSearchQuery;
	}

	@Override
	public synchronized void setContactView(ContactView contactView)
	{
		mContactView = contactView;
		broadcast(BROADCASTID_CONTACTS_CHANGED);
	}

	@Override
	public synchronized ContactView getContactView()
	{
		return mContactView;
	}

	@Override
	public GetContactHintsQuery beginGetContactHints(String name)
	{
		ContactHintsQuery query = new ContactHintsQuery(name);
		query.start();
		return query;
	}

	/**
	 * Looks for the contacts with the name on its own thread and broadcasts CONTACT_HINTS when done, unless
	 * cancelled.
	 */
	private class ContactHintsQuery extends Thread implements GetContactHintsQuery
	{
		private String mName;
		private ArrayList<ContactData> mResult = new ArrayList<ContactData>();
		/**
		 * Volatile and set only after mResult is complete, so a caller that sees IsDone true also
		 * sees the full list.
		 */
		private volatile boolean mDone = false;
		private volatile boolean mCancelled = false;

		ContactHintsQuery(String name)
		{
			mName = name;
		}

		@Override
		public void run()
		{
			loadPhoneContacts(mResult, mName, false);
			mDone = true;
			if (!mCancelled)
				broadcast(BROADCASTID_CONTACT_HINTS);
		}

		public boolean IsDone()
		{
			return mDone;
		}

		public ContactData[] GetResult()
		{
			return mDone ? mResult.toArray(new ContactData[mResult.size()]) : null;
		}

		public void Cancel()
		{
			// Only suppresses the broadcast; the query still runs to the end and GetResult still
			// answers.
			mCancelled = true;
		}
	}

	/**
	 * The cached match, or null while ContactResolver looks for the number's contact (AVATAR_LOADED follows).
	 */
	@Override
	public ContactsControl.Match GetMatch(String phoneNumberFull)
	{
		synchronized (mMatches)
		{
			// A key holding null means pending or no match; either way no new resolve starts until
			// the contacts observer clears the cache.
			if (mMatches.containsKey(phoneNumberFull))
				return mMatches.get(phoneNumberFull);
			// The placeholder is stored before the resolve starts outside the lock, so a second
			// caller for the same number gets null instead of starting another resolve. For
			// example, GetMatch("123") stores null and returns null; ContactResolved stores the
			// first match and broadcasts CONTACT_RESOLVED; the next GetMatch("123") returns it.
			mMatches.put(phoneNumberFull, null);
		}
		ContactResolver.instance.ResolveContactAsync(this, phoneNumberFull);
		return null;
	}

	public ContactsControl.Match GetCachedMatch(String phoneNumber)
	{
		synchronized (mMatches)
		{
			// Never starts a resolve; null covers unknown, pending and unmatched numbers alike.
			return mMatches.get(phoneNumber);
		}
	}

	@Override
	public void ContactResolved(ContactsControl.AsyncResolveRequest request, ContactsControl.Match[] matches)
	{
		Debug.Trace(this, "ContactResolved - number=%s, matches=%d", request.GetPhoneNumber(), matches == null ? 0 : matches.length);
		synchronized (mMatches)
		{
			// Only the first match is kept; null matches leave the entry at null, so the number
			// counts as resolved with no contact.
			mMatches.put(request.GetPhoneNumber(), matches == null ? null : matches[0]);
		}
		broadcast(BROADCASTID_CONTACT_RESOLVED);
	}

	@Override
	public void ClearVoipClientContacts()
	{
		synchronized (mVoipContacts)
		{
			mVoipContacts.clear();
		}
		broadcast(BROADCASTID_CONTACTS_CHANGED);
	}

	@Override
	public void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName,
			int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType)
	{
		StringBuilder name = new StringBuilder();
		// Non-empty parts are joined with single spaces, and the company name is used only when
		// all are empty: ("Ann", "", "Lee", "Acme") gives "Ann Lee", ("", null, "", "Acme") gives
		// "Acme".
		for (String part : new String[] { sFirstName, sMiddleName, sLastName })
			if (part != null && part.length() > 0)
				name.append(name.length() > 0 ? " " : "").append(part);
		ContactData contact = new ContactData();
		contact.setName(name.length() > 0 || sCompanyName == null ? name.toString() : sCompanyName);
		// Both arrays must hold at least iPhoneNrArrayCount entries; an unknown type id gives an
		// empty label.
		for (int i = 0; i < iPhoneNrArrayCount; i++)
		{
			// The engine's number types are UserAccount.PhoneNumberType ids.
			UserAccount.PhoneNumberType type = UserAccount.PhoneNumberType.parse(arrPhoneNrType[i]);
			contact.setPhoneNumber(arrPhoneNrArray[i], type == null ? "" : type.toString());
		}
		synchronized (mVoipContacts)
		{
			mVoipContacts.add(contact);
		}
		broadcast(BROADCASTID_CONTACTS_CHANGED);
	}

	// ---------------------------------------------------------------- telephony

	private TelephonyManager telephony()
	{
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The dialling code of the SIM's country, from the app's country list; null when the SIM gives no known country.
	 */
	private String countryPrefix()
	{
		String iso = telephony().getSimCountryIso();
		// The cast requires the context given to the constructor to be the MobileApplication
		// itself.
		ConfigurationControl.Country country = (iso == null) ? null : ((MobileApplication) mContext).mConfigurationControl.GetCountry(iso);
		return (country == null) ? null : country.Prefix;
	}

	/**
	 * The number in operator's characters from..to ("20404": country 204, operator 04), -1 when there is none.
	 */
	private static int code(String operator, int from, int to)
	{
		try
		{
			// A null or too-short operator string and non-digit characters all end in the catch:
			// "20404" from 3 to the end gives 4, and a two-character string from 0 to 3 gives -1.
			return Integer.parseInt(operator.substring(from, to == -1 ? operator.length() : to));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Override
	public int getMobileCountryCode()
	{
		return code(telephony().getSimOperator(), 0, 3);
	}

	@Override
	public int getPhoneIsoCountry()
	{
		return getMobileCountryCode();
	}

	@Override
	public int getMobileOperatorCode()
	{
		return code(telephony().getSimOperator(), 3, -1);
	}

	@Override
	public int getMobileCountryCodeOperator()
	{
		// Taken from the registered network rather than the SIM, so it can differ from
		// getMobileCountryCode.
		return code(telephony().getNetworkOperator(), 0, 3);
	}

	@Override
	public Roaming IsRoaming()
	{
		TelephonyManager telephony = telephony();
		String network = telephony.getNetworkOperator();
		if (network == null || network.length() == 0)
			return Roaming.no_mobile_network;
		// Checked in order: no network operator string at all, then a country or operator code
		// equal to the interface's unknown values, and only then the roaming flag.
		if (code(network, 0, 3) == UNKNOWN_TELEPHONE_COUNTRY || code(network, 3, -1) == UNKNOWN_TELEPHONE_OPERATOR)
			return Roaming.no_valid_Operator;
		return telephony.isNetworkRoaming() ? Roaming.roaming : Roaming.not_roaming;
	}

	// ---------------------------------------------------------------- call log

	/**
	 * The calls whose name or number is the given one (as deleteAllCallsFrom selects them), newest first; null
	 * until the call log is read.
	 */
	@Override
	public synchronized ArrayList<CallLogResolver.Call> GetHistoryCalls(String number)
	{
		if (mCalls == null)
			return null;
		ArrayList<CallLogResolver.Call> calls = new ArrayList<CallLogResolver.Call>();
		for (CallLogResolver.Call call : mCalls)
			if (number.equals(call.Name) || number.equals(call.PhoneNumber))
				calls.add(call);
		return calls;
	}

	/**
	 * Null until the call log is read; CALL_LOG_CHANGED follows each reading.
	 */
	@Override
	public synchronized ArrayList<HistorySequenceCallElement> GetHistorySequenceCalls()
	{
		// Only the first call starts a read here; later calls return the list last built, which is
		// shared, not copied.
		if (!mCallLogRequested)
		{
			mCallLogRequested = true;
			CallLogResolver.instance.ResolveCallsAsync(this);
		}
		return mHistorySequenceCalls;
	}

	/**
	 * Groups each run of calls with the same number (the calls come newest first) into one element.
	 */
	@Override
	public void CallLogResolved(CallLogResolver.AsyncResolveRequest cRequest, CallLogResolver.Call[] aCalls)
	{
		ArrayList<HistorySequenceCallElement> elements = new ArrayList<HistorySequenceCallElement>();
		HistorySequenceCallElement last = null;
		for (CallLogResolver.Call call : aCalls)
		{
			// A call joins the current element when its number equals that element's; calls
			// without a number always start a new one. Calls A, A, B, A (newest first) give A with
			// two calls, B, then A again, and mMinDate moves back to the oldest call of the run.
			if (last != null && last.mNumber != null && last.mNumber.equals(call.PhoneNumber))
			{
				last.mCount++;
				// Each added call's type is stored under the count it raised mCount to.
				last.mType.put(last.mCount, call.Type);
				last.mMinDate = call.Date;
			}
			else
			{
				// a call without a contact name shows its number
				last = new HistorySequenceCallElement(call.Name == null ? call.PhoneNumber : call.Name, call.PhoneNumber, call.Date, call.Type);
				elements.add(last);
			}
		}
		// The list is built outside the lock and both fields are swapped together, so readers see
		// either the old or the new pair.
		synchronized (this)
		{
			mCalls = aCalls;
			mHistorySequenceCalls = elements;
		}
		broadcast(BROADCASTID_CALL_LOG_CHANGED);
	}

	@Override
	public void deleteAllCallsFrom(String address, Date dateLow, Date dateMax)
	{
		// The delete runs on the resolver; Deleted then rereads the call log, which ends in
		// CALL_LOG_CHANGED.
		CallLogResolver.instance.DeleteCallsAsync(this, address, dateLow, dateMax);
	}

	@Override
	public void Deleted(CallLogResolver.AsyncDeleteRequest cRequest, int iCount)
	{
		CallLogResolver.instance.ResolveCallsAsync(this);
	}

	// ---------------------------------------------------------------- sms

	@Override
	public void insertSms(SmsStorage.Sms insert)
	{
		// Storage calls pass a null reference and this as listener; each result arrives in an
		// ISmsStorage*Result method and triggers smsChanged.
		mSmsStorage.insertSms(null, insert, this);
	}

	@Override
	public void updateSmsResult(SmsStorage.Sms insert)
	{
		mSmsStorage.updateSmsResult(null, insert, this);
	}

	@Override
	public void deleteSms(PhoneAddress from, long smsId)
	{
		mSmsStorage.deleteSms(null, from, smsId, this);
	}

	@Override
	public void deleteSms(PhoneAddress from)
	{
		mSmsStorage.deleteSms(null, from, -1, this);
	}

	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory()
	{
		return getSmsHistory(null, null);
	}

	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory(PhoneAddress from)
	{
		// The single address is wrapped in a new list; the request key compares list elements, so
		// repeated calls for the same address can reuse the answer.
		return getSmsHistory(null, new ArrayList<PhoneAddress>(Arrays.asList(from)));
	}

	/**
	 * The messages of the addresses' conversations (from currentDate on, when given), oldest first: the last
	 * answer to the same request (empty while it is read), else null and SMSBNR_LOADED once they are read.
	 */
	@Override
	public synchronized ArrayList<SmsStorage.Sms> getSmsHistory(Date currentDate, ArrayList<PhoneAddress> addresses)
	{
		// The key compares date and addresses by equals, while the result handler checks the
		// stored key by identity, so an answer to a superseded request is dropped. Calling twice
		// with (null, null): the first returns null and starts a read, the second returns an empty
		// list until SMSBNR_LOADED, and afterwards the fetched list itself.
		Object key = Arrays.asList(currentDate, addresses);
		if (key.equals(mBnrKey))
			return (mBnrSms == null) ? new ArrayList<SmsStorage.Sms>() : mBnrSms;
		mBnrKey = key;
		mBnrDate = currentDate;
		mBnrAddresses = addresses;
		mBnrSms = null;
		fetchBnrSms();
		return null;
	}

	private synchronized void fetchBnrSms()
	{
		// Nothing is fetched before the first getSmsHistory; after a change the last request is
		// read again while its old answer stays in mBnrSms.
		if (mBnrKey != null)
			mSmsStorage.getSmsMessages(mBnrKey, mBnrDate, mBnrAddresses, this);
	}

	@Override
	public SmsThreads.Conversation getSmsConversation(PhoneAddress address)
	{
		ArrayList<SmsThreads.Conversation> conversations = mSmsThreads.GetConversations(null, this, address);
		// Null while the conversations are read; otherwise the first conversation found.
		return conversations == null ? null : conversations.get(0);
	}

	@Override
	public ArrayList<SmsThreads.Conversation> getSmsConversation(ArrayList<PhoneAddress> addresses)
	{
		return mSmsThreads.GetConversations(null, this, addresses);
	}

	/**
	 * Null while the conversations are read; SMS_LOADED follows.
	 */
	@Override
	public ArrayList<SmsThreads.Conversation> getSmsConversations()
	{
		return mSmsThreads.GetConversations(null, this);
	}

	/**
	 * SmsThreads answers every waiting request with the same list: one broadcast for them all.
	 */
	public void OnSmsThreadsResolved(Object reference, boolean success, ArrayList<SmsThreads.Conversation> conversations)
	{
		synchronized (this)
		{
			// Compared by identity: a list already announced is not announced again.
			if (conversations == mConversations)
				return;
			mConversations = conversations;
		}
		broadcast(BROADCASTID_SMS_LOADED);
	}

	/**
	 * After a change the conversations and the last requested history are read again.
	 */
	private void smsChanged()
	{
		// Both reads are asynchronous and report back through OnSmsThreadsResolved and
		// ISmsStorageFetchBnrSmsResult.
		mSmsThreads.RefreshConversations(null, this);
		fetchBnrSms();
	}

	public void ISmsStorageFetchSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList)
	{
		// SmsThreads asks for all messages itself
	}

	public void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList)
	{
		synchronized (this)
		{
			// Identity check against the current key, so only the latest request's answer is kept.
			if (reference != mBnrKey)
				return;
			mBnrSms = smsArrayList;
		}
		broadcast(BROADCASTID_SMSBNR_LOADED);
	}

	public void ISmsStorageInsertSmsResult(Object reference, boolean success, long id)
	{
		// Every insert, update and delete result causes the same refresh.
		smsChanged();
	}

	public void ISmsStorageUpdateSmsResult(Object reference, boolean success)
	{
		smsChanged();
	}

	public void ISmsStorageDeleteSmsResult(Object reference, int deleted)
	{
		smsChanged();
	}
}
