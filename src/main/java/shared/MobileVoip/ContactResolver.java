/*
 * Resolves a phone number to matching device contacts on background threads. A singleton keeps a
 * cached contact list, read through a content-provider query and refreshed at most every five
 * minutes. ResolveContactAsync starts one thread per AsyncResolver and records it in a map. Each
 * thread loads the cache if needed, compares trimmed numbers, hands the matches to its receiver
 * unless cancelled, and then removes itself from the map. Start must run first, because loading
 * uses the stored Context and application.
 */
package shared.MobileVoip;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.symemex.CManagedContactQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import shared.Data.ContactData;

public class ContactResolver {

	/**
	 * Single shared instance; the private constructor prevents others from being created.
	 */
	public static final ContactResolver instance = new ContactResolver();
	
	private Context mContext = null;
	private MobileApplication mApplication;
	private Date lastLoaded = null;
	/**
	 * Shared contact cache. Every read and rebuild locks on the list itself, and findMatches calls
	 * loadPhoneContacts while already holding that lock, which works because Java monitors are
	 * reentrant.
	 */
	private ArrayList<ContactData> contacts = new ArrayList<ContactData>();
	/**
	 * An entry is added in ResolveContactAsync and removed by stopped when its thread finishes, or
	 * all entries are dropped by Stop.
	 */
	private HashMap<ContactsControl.AsyncResolveRequest, Thread> mRunningThreads = new HashMap<ContactsControl.AsyncResolveRequest, Thread>();
	
	private ContactResolver() {}
	
	public void Start(Context context, MobileApplication app) {
		mContext = context;
		mApplication = app;
	}
	
	private void loadPhoneContacts(String sSearchPattern, boolean getFavoritesOnly, String[] ids) {
		synchronized (contacts) {
			boolean shouldReload = false;
			Date current = new Date();
			if (lastLoaded == null) {
				shouldReload = true;
			} else if (current.getTime()-lastLoaded.getTime() > (5 * 60 * 1000)) {
				shouldReload = true;
			}
			if (shouldReload) {
				// The list is cleared and the timestamp set before the query runs. If the query
				// throws, the cache stays empty or partial until the next five-minute window.
				contacts.clear();
				lastLoaded = current;

				Cursor c = null;
				CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
				String sFilter;
				String[] selectionArgs = null;
				if (sSearchPattern != null && sSearchPattern.compareTo("") != 0) {
					// the search pattern is bound as an argument, not put into the selection text
					sFilter = cMCQInstance.getName() + " like ?  and ";
					selectionArgs = new String[] { "%" + sSearchPattern + "%" };
				} else
					sFilter = "";
		
				if (getFavoritesOnly)
					sFilter += cMCQInstance.getFavorite() + " = 1 and ";
		
				// With a pattern and favourites only, this becomes "<name> != '' and <name> like ?
				// and <favourite> = 1 and <number> != ''", using the provider's column names.
				String sQuery = cMCQInstance.getName() + " != '' and " + sFilter + cMCQInstance.getNumber() + " != ''";
			
				if (ids != null) {
					// The ids are joined with ", ", so {"3","7"} appends " and <id> in (3, 7)".
					String idSelection = " and " + cMCQInstance.getId() + " in (";
					boolean first = true;
					for (String id : ids) {
						if (!first) {
							idSelection += ", ";
						}
						idSelection += id;
						first = false;
					}
					idSelection += ")";
					sQuery += idSelection;
				}

				String strColumns[] = { cMCQInstance.getId(), cMCQInstance.getName(), cMCQInstance.getNumber(), cMCQInstance.getType() };
		
				try {
					// Rows are sorted by name and then number, so rows of one contact sit next to
					// each other, which the grouping loop below depends on.
					c = mContext.getContentResolver().query(cMCQInstance.getUri(), strColumns, sQuery, selectionArgs, cMCQInstance.getName() + "," + cMCQInstance.getNumber() + " ASC");
			
					String sPrevComparable = null;
					String sPrevNumber = null;
			
					ContactData contactData = null;
			
					if (c.getCount() > 0) {
						while (c.moveToNext()) {
							String sName = c.getString(c.getColumnIndex(cMCQInstance.getName()));
							String sId = c.getString(c.getColumnIndex(cMCQInstance.getId()));
							int type = c.getInt(c.getColumnIndex(cMCQInstance.getType()));
							String label = cMCQInstance.getTypeLabel(type, mContext);

							String sCurComparable = null;
			
							// When contacts are grouped by name, two different contacts with the
							// same name fold into one ContactData.
							if (cMCQInstance.UniqueContactIds())
								sCurComparable = sId;
							else
								sCurComparable = sName;
			
							if (sPrevComparable == null || sCurComparable.compareTo(sPrevComparable) != 0) // if
																											// is
																											// not
																											// the
																											// same
																											// contact
															{
								// A new key closes the previous contact, so that contact is
								// appended only once its last row has been read.
								if (contactData != null)
									contacts.add(contactData);
			
								contactData = new ContactData();
								contactData.setName(sName);
								contactData.setId(sId);
								sPrevNumber = null;
								contactData.setBooleanOnlyFavorites(getFavoritesOnly);
								sPrevComparable = sCurComparable;
			
								if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
									if (!contactData.hasLargePicture()) {
										Bitmap img = cMCQInstance.loadLargeContactPhoto(sId);
										if (img != null) {
											contactData.setLargePicture(img);
										}
									}
								}
							}
			
							String sNumber = c.getString(c.getColumnIndex(cMCQInstance.getNumber()));
			
							// Only a number equal to the one directly before it within the same
							// contact is skipped.
							if (sPrevNumber == null || sPrevNumber.compareTo(sNumber) != 0) {
								contactData.setPhoneNumber(sNumber, label);
								sPrevNumber = sNumber;
							}
						}
						// Flushes the last contact, which has no following key change to trigger
						// its append. The count check above guarantees contactData is not null
						// here.
						contacts.add(contactData);
					}
				} catch (Throwable t) {
					Debug.Trace(this, "%s", t);
					Log.e("mobilevoip", "", t);
				}
				finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}
	
	public ContactsControl.AsyncResolveRequest ResolveContactAsync(ContactsControl.ContactReceiver callbackReceiver, String phoneNumber) {
		// The put happens under the lock before start. Because stopped needs the same lock, a
		// thread that finishes at once cannot remove its entry before that entry has been added.
		ContactsControl.AsyncResolveRequest request = new AsyncResolver(callbackReceiver, phoneNumber);
		synchronized (mRunningThreads) {
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();						
		}
		return request;
	}

	private void stopped(ContactsControl.AsyncResolveRequest asyncResolveRequest) {
		synchronized (mRunningThreads) {
			mRunningThreads.remove(asyncResolveRequest);
		}		
	}

	public void Stop() {
		synchronized (mRunningThreads) {
			// Each request is cancelled, so its thread runs to its end without calling the receiver.
			// Errors are logged, so the remaining requests are still cancelled and the map cleared.
			for (ContactsControl.AsyncResolveRequest request : mRunningThreads.keySet()) {
				try {
					request.Cancel();
				}
				catch (Throwable t) {
					Log.e("MobileVoip", "", t);
				}
			}
			
			mRunningThreads.clear();
		}
		
	}
	
	/**
	 * A non-static inner class, so each request reaches the enclosing singleton's cache, loader
	 * and stopped.
	 */
	public class AsyncResolver implements ContactsControl.AsyncResolveRequest {

		/**
		 * Lock shared by Cancel and GetReceiver for reads and writes of mContactReceiver.
		 */
		private Object mSync = new Object();
		private String mPhoneNumber;
		private ContactsControl.ContactReceiver mContactReceiver;
		
		public AsyncResolver(ContactsControl.ContactReceiver receiver, String phoneNumber) {
			mContactReceiver = receiver;
			mPhoneNumber = phoneNumber;
		}

		@Override
		public String GetPhoneNumber() {
			return mPhoneNumber;
		}

		@Override
		public void Cancel() {
			synchronized (mSync) {
				mContactReceiver = null;
			}
		}
		
		@Override
		public ContactsControl.ContactReceiver GetReceiver() {
			synchronized (mSync) {
				return mContactReceiver;
			}
		}

		@Override
		public void run() {
			try {
				ContactsControl.Match[] matches = findMatches(mPhoneNumber);	
				// The receiver is read only after matching finishes, so a Cancel during the search
				// suppresses the callback. The matches passed on may be null.
				ContactsControl.ContactReceiver receiver = GetReceiver();
				if (receiver != null) {
					receiver.ContactResolved(this, matches);
				}
			}
			catch (Throwable t) {
				Log.e("MobileVoip", "", t);
			}
			finally {
				// Runs on success and on error, so a finished request always leaves
				// mRunningThreads.
				stopped(this);
				mContactReceiver = null;
			}
		}
		
		/**
		 * A full match needs equal trimmed numbers. An end match needs one number to end with the
		 * other, the contact's trimmed number to have more than 4 digits and the looked-up one at
		 * least one. Returns null, not an empty array, when nothing matches.
		 */
		private ContactsControl.Match[] findMatches(String phoneNumber) {
			synchronized (contacts) {
				ContactsControl.Match[] results = null;
				
				List<ContactsControl.Match> fullMatches = new ArrayList<ContactsControl.Match>();
				List<ContactsControl.Match> endMatches = new ArrayList<ContactsControl.Match>();
				List<ContactsControl.Match> resultMatches = null;
				
				String onlyNumericPhoneNumber = getTrimmedPhoneNumber(phoneNumber);
				// Called without filters, so any reload fills the cache with every contact that
				// has a name and a number.
				loadPhoneContacts(null, false, null);
		
				for (ContactData contact : contacts) {
					for (String sNumber : contact.getPhoneNumbers()) {
						String trimmedNumber = getTrimmedPhoneNumber(sNumber);
						if (onlyNumericPhoneNumber.contentEquals(trimmedNumber)) {
							ContactsControl.Match fullMatch = new ContactsControl.Match(contact.getId(), contact.getName(), sNumber, trimmedNumber,
									CManagedContactQuery.getInstance().loadContactPhoto(contact.getId()), contact.getLargePicture());
							fullMatches.add(fullMatch);
							Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
						} else if (trimmedNumber.length() > 4 && onlyNumericPhoneNumber.length() > 0 && (onlyNumericPhoneNumber.endsWith(trimmedNumber) || trimmedNumber.endsWith(onlyNumericPhoneNumber))) {
							ContactsControl.Match endMatch = new ContactsControl.Match(contact.getId(), contact.getName(), sNumber, trimmedNumber, 
									CManagedContactQuery.getInstance().loadContactPhoto(contact.getId()), contact.getLargePicture());
							endMatches.add(endMatch);
							Debug.Trace(this, "findMatch - End Match=%s", endMatch);
						}
					}
				}
		
				// without full matches, drop every end match whose number is the tail of a longer end match.
				if (fullMatches.size() == 0 && endMatches.size() > 0) {
					// sort the list from the longer trimmed number to the shorter.
					Collections.sort(endMatches, new Comparator<ContactsControl.Match>() {
												@Override
												public int compare(ContactsControl.Match o1, ContactsControl.Match o2) {
													// Descending by length: comparing lengths 9 and 7
													// returns 7 - 9 = -2, so the longer one comes first.
													return o2.TrimmedPhoneNumber.length() - o1.TrimmedPhoneNumber.length();
												}});
		
					List<ContactsControl.Match> toDelete = new ArrayList<ContactsControl.Match>();
					// For example, with end matches "1234567" and "301234567", the shorter is the
					// tail of the longer and is dropped, so only "301234567" remains.
					for (ContactsControl.Match m1 : endMatches) {
		
						// only check contacts that aren't already in the deletion list.
						if (!toDelete.contains(m1)) {
							for (ContactsControl.Match m2 : endMatches) {
		
								// not the same contact and m2 ends with the shorter number of m1
								if (m1 != m2 && m1.TrimmedPhoneNumber.length() < m2.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber)) {
									// add m1 to the deletion list
									toDelete.add(m1);
								}
							}
						}
					}
					// delete all contacts that are in a longer match.
					endMatches.removeAll(toDelete);
					resultMatches = endMatches;
				} else if (fullMatches.size() > 0) {
					resultMatches = fullMatches;
				}
		
				if (resultMatches != null && resultMatches.size() > 0) {
					results = new ContactsControl.Match[resultMatches.size()];
					results = resultMatches.toArray(results);
					// Each match that already has a picture gets it replaced with a fresh load by
					// id. These are the same objects the array holds, so the array sees the
					// change.
					for (ContactsControl.Match match : resultMatches) {
						if (match.Picture != null) {
							match.Picture = CManagedContactQuery.getInstance().loadContactPhoto(match.Id);
						}
					}
				}
		
				return results;
			}
		}

		/**
		 * Keeps only digits and drops every leading zero, and returns null for null. For example,
		 * "+49 (0)30 123" gives "49030123", because zeros after the first non-zero digit are kept,
		 * and "00 31 6" gives "316".
		 */
		public String getTrimmedPhoneNumber(String str) {
			String s = null;
			if (str == null) {
				s = null;
			} else {
				StringBuffer strBuff = new StringBuffer();
				boolean firstzeropassed = false;
				for (int i = 0; i < str.length(); i++) {
					final char c = str.charAt(i);
					if (Character.isDigit(c) && (firstzeropassed || c != '0')) {
						firstzeropassed = true;
						strBuff.append(c);
					}
				}
				s = strBuff.toString();
			}
			return s;
		}		
	}
}
