/*
 * Builds a list of SMS conversations from all stored messages and hands it to waiting listeners. A
 * request moves a small state machine from idle to fetching and asks the SMS storage for every
 * message. The storage's fetch callback then starts a worker thread that groups messages by
 * number, attaches a matching phone contact and sorts the threads newest first. The worker stores
 * the result, sets the state to resolved and calls back every queued listener. The state, the
 * queue and the result are guarded by the listenerRequests lock, and listeners are called while
 * that lock is held.
 */
package shared.MobileVoip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import shared.Data.ContactData;

public class SmsThreads implements ISmsStorage
{
	/**
	 * Callback for queued requests; reference is handed back unchanged so a caller can tell its
	 * requests apart, and replyToAll, the only caller here, always passes success as true.
	 */
	public static interface SmsThreadsListener
	{
		public void OnSmsThreadsResolved(Object reference, boolean success, ArrayList<Conversation> conversations);
	}
	
	/**
	 * Source of the SMS storage that is asked for messages and of the phone contacts used for
	 * matching.
	 */
	AppPhoneDataControl mPhoneDataControl;

	private ResolveState resolveState = ResolveState.idle;
	/**
	 * Message list handed over by the storage callback and read by the worker thread under the
	 * lock.
	 */
	private ArrayList<SmsStorage.Sms> fetchedSmsArrayList; 
	// Also the lock of the state and the queue: resolveState itself changes, so it can't be one.
	private final ArrayList<ResolveRequest> listenerRequests = new ArrayList<ResolveRequest>();
	/**
	 * Result of the last grouping run; null until the first run finishes, and an empty list when
	 * the storage returned a null message list.
	 */
	private ArrayList<Conversation> lastConversations;
	/**
	 * Groups being built by the worker, keyed by the address of the first message seen for each
	 * thread; each run clears it first.
	 */
	private HashMap<PhoneAddress, ArrayList<SmsStorage.Sms>> groupedSms = new HashMap<PhoneAddress, ArrayList<SmsStorage.Sms>>();

	
	public SmsThreads(AppPhoneDataControl phoneDataControl)
	{
		this.mPhoneDataControl = phoneDataControl;
	}
	
	/**
	 * A queued caller. replyToAll never reads filter, so every queued listener receives the full
	 * conversation list.
	 */
	class ResolveRequest
	{
		public Object reference;
		public SmsThreadsListener listener;
		public PhoneAddress filter;
		
		public ResolveRequest(Object reference, SmsThreadsListener listener)
		{
			this.reference = reference;
			this.listener = listener;
			this.filter = null;
		}

		public ResolveRequest(Object reference, SmsThreadsListener listener, PhoneAddress filter)
		{
			this.reference = reference;
			this.listener = listener;
			this.filter = filter;
		}
	}
	
	/**
	 * Must run with listenerRequests held. Every listener gets the same lastConversations list
	 * object, and the queue is emptied so each request is answered once.
	 */
	private void replyToAll()
	{
		for (ResolveRequest req : listenerRequests)
			req.listener.OnSmsThreadsResolved(req.reference, true, this.lastConversations);
		
		listenerRequests.clear();
	}
	
	/**
	 * Starts a new fetch unless one is running, then queues the listener; a call during fetching
	 * or grouping joins the current run instead of starting another.
	 */
	public void RefreshConversations(Object reference, SmsThreadsListener listener)
	{
		synchronized (listenerRequests)
		{
			switch (resolveState)
			{
				case idle:
				case resolved:
					// The missing break lets control fall through so this request is queued too.
					// Queuing after startFetching is still in time, because the worker needs this
					// lock before it can reply.
					resolveState = ResolveState.fetching;
					startFetching();
				case fetching:
				case grouping:
					listenerRequests.add(new ResolveRequest(reference, listener));
					break;
			}
		}
	}
	
	/**
	 * Unlike RefreshConversations, the resolved state returns the cached list at once and does not
	 * call the listener. In other states it queues the listener and returns null, and the queued
	 * request does not keep the filters.
	 */
	public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener, ArrayList<PhoneAddress> filters)
	{
		ArrayList<Conversation> arr = null;
		
		synchronized (listenerRequests)
		{
			switch (resolveState)
			{
				case idle:
					// Falls through to queue the request, as in RefreshConversations.
					resolveState = ResolveState.fetching;
					startFetching();
				case fetching:
				case grouping:
					listenerRequests.add(new ResolveRequest(reference, listener));
					break;
				case resolved:
					// A conversation is added once, on the first filter it matches; if none match,
					// the result is null rather than an empty list.
					if (filters == null)
						arr = this.lastConversations;
					else
					{
						for (Conversation conv : this.lastConversations)
							for (PhoneAddress filter : filters)
							{
								if (conv.matches(filter))
								{
									if (arr == null)
										arr = new ArrayList<Conversation>();
									
									arr.add(conv);
									break;
								}
							}
					}
					break;
			}
		}
		
		return arr;
	}
	
	public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener, PhoneAddress filter)
	{
		// A null filter becomes a list holding null, not the unfiltered case.
		ArrayList<PhoneAddress> p = new ArrayList<PhoneAddress>();
		p.add(filter);
		
		return this.GetConversations(reference, listener, p);
	}

	public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener)
	{
		// The cast selects the list overload, since a bare null would be ambiguous between the two
		// filter overloads.
		return this.GetConversations(reference, listener, (ArrayList<PhoneAddress>)null);
	}

	private void startFetching()
	{	
		// The null reference comes back in ISmsStorageFetchSmsResult, which does not read it.
		mPhoneDataControl.mSmsStorage.getAllSmsMessages(null, this);
	}
	
	/**
	 * Results arriving in any state other than fetching are dropped. Grouping runs on its own
	 * thread, so this callback returns without waiting for it.
	 */
	public void ISmsStorageFetchSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList)
	{
		synchronized (listenerRequests)
		{
			switch (resolveState)
			{
				case fetching:
					this.resolveState = ResolveState.grouping;
					this.fetchedSmsArrayList = smsArrayList;
				    mThread = new Thread(mGrouper);
			        mThread.start();
					break;
			}
		}
	}

	/**
	 * Looks up the group for a number. An exact match wins. Otherwise, when both numbers are longer
	 * than 4 characters, one number ending with the other counts as the same thread. For example,
	 * "0612345678" and "612345678" share a thread.
	 */
	private Map.Entry<PhoneAddress, ArrayList<SmsStorage.Sms>> getMessages(String nr)
	{
		for (Map.Entry<PhoneAddress, ArrayList<SmsStorage.Sms>> sms : this.groupedSms.entrySet())
		{
			int compareResult = sms.getKey().compareTo(nr);
			if (compareResult == 0)
				return sms;
		
			if (nr.length() > 4 && sms.getKey().GetNumber().length() > 4)
				if (nr.endsWith(sms.getKey().GetNumber()) || sms.getKey().GetNumber().endsWith(nr))
					return sms;
		}
		
		return null;
	}
	
	/**
	 * Runs once per fetch on its own thread; it reads its input and publishes its output under
	 * listenerRequests but loads contacts and groups messages without the lock.
	 */
	private Runnable mGrouper = new Runnable()
			{
				// Exact equality with a trimmed contact number beats a suffix match, which needs
				// the trimmed number longer than 4 characters and a non-empty input. For example,
				// 612345678 against a trimmed 0612345678 is a suffix match. When several contacts
				// tie, the one returned is whichever its HashSet yields first.
				private ContactData findMatch(String number, ArrayList<ContactData> cachedContacts)
				{
					HashSet<ContactData> endMatchedContacts = new HashSet<ContactData>();
					HashSet<ContactData> fullMatchedContacts = new HashSet<ContactData>();
					
					for (ContactData contact : cachedContacts)
					{
						for (String nr : contact.getPhoneNumbers())
						{
							String trimmedNr = PhoneAddress.getTrimmedPhoneNumber(nr);
							
							if (number.contentEquals(trimmedNr))
							{
								fullMatchedContacts.add(contact);
							}
							else if (trimmedNr.length() > 4 && number.length() > 0)
								if (trimmedNr.endsWith(number) || number.endsWith(trimmedNr))
									endMatchedContacts.add(contact);
						}
					}
					
					if (fullMatchedContacts != null && fullMatchedContacts.size() > 0)
						return fullMatchedContacts.iterator().next();
					else if (endMatchedContacts != null && endMatchedContacts.size() > 0)
						return endMatchedContacts.iterator().next();
					else
						return null;
				}
				
				public void run()
				{
					ArrayList<Conversation> conversations = new ArrayList<Conversation>();
					ArrayList<SmsStorage.Sms> localFetchedSmsArrayList;
					
					synchronized (listenerRequests)
					{
						localFetchedSmsArrayList = fetchedSmsArrayList;
					}
					
					// A null list still ends in the resolved state, with an empty conversation
					// list.
					if (localFetchedSmsArrayList != null)
					{
						ArrayList<ContactData> cachedContacts = new ArrayList<ContactData>();
						// Contacts are loaded once per run and reused for every thread.
						mPhoneDataControl.loadPhoneContacts(cachedContacts, null, false);
				
						groupedSms.clear();
						
						for (SmsStorage.Sms sms : localFetchedSmsArrayList)
						{
							Map.Entry<PhoneAddress, ArrayList<SmsStorage.Sms>> entry = getMessages(sms.mBnr.GetNumber());
							ArrayList<SmsStorage.Sms> messages;
							// First message of a new thread: its mBnr becomes the group key, and
							// later numbers join when getMessages matches them to it.
							if (entry == null)
							{
								messages = new ArrayList<SmsStorage.Sms>();
								groupedSms.put(sms.mBnr, messages);
							}
							else
								messages = entry.getValue();
							
							messages.add(sms);
						}
							
						for (Map.Entry<PhoneAddress, ArrayList<SmsStorage.Sms>> entry : groupedSms.entrySet())
						{
							Conversation conversation = new Conversation(entry.getKey(), findMatch(entry.getKey().GetNumber(), cachedContacts));
							conversation.AddMessages(entry.getValue());
							conversations.add(conversation);
						}

						// Newest thread first, by the date of each thread's latest message; every
						// group holds at least one message, since a group is only created for a
						// message being added.
						Collections.sort(conversations, new Comparator<Conversation>() {
							public int compare(Conversation object1, Conversation object2)
							{
								return object2.GetLastestSms().mDate.compareTo(object1.GetLastestSms().mDate);
							}});
					}
					
					// Publishing, the state change and the replies happen in one locked block, so
					// a concurrent request is either queued and answered here or sees resolved.
					synchronized (listenerRequests)
					{
						SmsThreads.this.lastConversations = conversations;
						resolveState = ResolveState.resolved;
						replyToAll();
					}
				}
			};
	
	private Thread mThread = null;
	
	public void ISmsStorageUpdateSmsResult(Object reference, boolean success)
	{
		// not used here
	}

	public void ISmsStorageInsertSmsResult(Object reference, boolean success, long id)
	{
		// not used here
	}
	
	public void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList)
	{
		// not used here
	}
	
	public void ISmsStorageDeleteSmsResult(Object reference, int deleted)
	{
		// not used here
	}
	
	/**
	 * idle occurs only before the first run; RefreshConversations starts a new fetch from
	 * resolved, while GetConversations just serves the cached list.
	 */
	enum ResolveState
	{
		idle,
		fetching,
		grouping,
		resolved
	}
	
	/**
	 * One thread: its address, the matched contact or null, and its messages in ascending date
	 * order.
	 */
	public static class Conversation
	{
		private PhoneAddress phoneAddress;
		private ContactData match;
		private ArrayList<SmsStorage.Sms> messages = new ArrayList<SmsStorage.Sms>();
		
		public Conversation(PhoneAddress phoneAddress, ContactData match)
		{
			this.phoneAddress = phoneAddress;
			this.match = match;
		}

		public Conversation(PhoneAddress phoneAddress)
		{
			this.phoneAddress = phoneAddress;
			this.match = null;
		}
		
		/**
		 * The contact name when matched, otherwise the original number of the newest message.
		 */
		public String GetContactDescriptor()
		{
			if (this.HasMatch())
				return this.match.getName();
			else
				return this.GetLastestSms().mBnr.GetOriginalNumber();
		}
		
		public boolean matches(PhoneAddress address)
		{
			// Matches on the newest message's address, not on phoneAddress.
			return this.GetLastestSms().mBnr.match(address);
		}

		public void AddMessages(ArrayList<SmsStorage.Sms> sms)
		{
			// Sorting after each add keeps the oldest first and the newest last, which
			// GetLastestSms relies on.
			messages.addAll(sms);
			
			Collections.sort(messages, new Comparator<SmsStorage.Sms>() {
				public int compare(SmsStorage.Sms object1, SmsStorage.Sms object2)
				{
					return object1.mDate.compareTo(object2.mDate);
				}});
		}
		
		public SmsStorage.Sms GetLastestSms()
		{
			// Needs at least one message; on an empty list get throws IndexOutOfBoundsException.
			return messages.get(messages.size() - 1);
		}

		public boolean HasMatch()
		{
			return this.match != null;
		}

		public ContactData GetMatch()
		{
			return this.match;
		}

		public ArrayList<SmsStorage.Sms> GetMessages()
		{
			// Returns the internal list itself, so a caller's changes affect this conversation.
			return this.messages;
		}
	}
}
