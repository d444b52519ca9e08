/*
 * Robolectric tests of AppPhoneDataControl over the SMS store, the call log and contact matching,
 * with rows put in through TableProvider and the content resolver. start sets up the contact
 * query, the call log resolver and the contact resolver, in that order, and only then creates the
 * control. The resolvers answer on their own threads. So each test polls with await, idling the
 * main looper on every pass, until the control gives a non-null answer. broadcasted waits for the
 * matching broadcast the same way.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.symemex.CManagedContactQuery;
import com.symemex.TableProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPhoneDataControlTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** What MobileApplication.Init starts before it creates the control. */
	private AppPhoneDataControl start()
	{
		CManagedContactQuery.getInstance().setDependency(mApp);
		CallLogResolver.instance.Start(mApp);
		// An anonymous subclass with an empty init gives ContactResolver a MobileApplication
		// without the usual setup. Its permission control denies every permission.
		MobileApplication app = new MobileApplication()
		{
			protected void init()
			{
			}
		};
		app.mPermissionControl = permission -> false;
		ContactResolver.instance.Start(mApp, app);
		return new AppPhoneDataControl(mApp);
	}

	/** The first non-null answer, while the resolvers' threads work. */
	private static <T> T await(Callable<T> answer) throws Exception
	{
		// Up to 500 passes of 10 ms, about five seconds. Idling the main looper first runs any
		// posted work, such as broadcasts, before the answer is read.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			T t = answer.call();
			if (t != null)
				return t;
			Thread.sleep(10);
		}
		// fail throws an AssertionError, so the null return below it is never reached.
		fail("no answer");
		return null;
	}

	/** Whether the action is broadcast: the control's threads broadcast just after the answer is there. */
	private boolean broadcasted(String action) throws Exception
	{
		// Returns null, not false, while the action is missing, so await keeps polling. An action
		// that is never broadcast therefore ends in fail, never in false.
		return await(() -> {
			for (Intent intent : shadowOf(mApp).getBroadcastIntents())
				if (action.equals(intent.getAction()))
					return true;
			return null;
		});
	}

	@Test
	public void smsIsInsertedListedInItsConversationAndDeleted() throws Exception
	{
		AppPhoneDataControl control = start();
		SmsStorage.Sms sms = new SmsStorage.Sms(new PhoneAddress("+31 6 12345678"), new Date(), "Hello",
				SmsStorage.Sms.Result.receiveSuccess, SmsStorage.Sms.Direction.incomming);
		control.insertSms(sms);

		// The size check waits until the insert has reached the conversation list, since an
		// earlier read may still be null or empty.
		ArrayList<SmsThreads.Conversation> conversations = await(() -> {
			ArrayList<SmsThreads.Conversation> c = control.getSmsConversations();
			return c != null && c.size() == 1 ? c : null;
		});
		SmsThreads.Conversation conversation = conversations.get(0);
		assertEquals("+31 6 12345678", conversation.GetContactDescriptor());
		assertEquals("Hello", conversation.GetLastestSms().mSms);
		assertTrue(broadcasted(PhoneDataControl.BROADCASTID_SMS_LOADED));

		// the same party written as the screen gets it
		ArrayList<PhoneAddress> party = new ArrayList<PhoneAddress>(Arrays.asList(new PhoneAddress("0612345678")));
		// The history is asked for with the local form 0612345678 of the stored +31 number, so the
		// control must treat both forms as the same party.
		ArrayList<SmsStorage.Sms> history = await(() -> {
			ArrayList<SmsStorage.Sms> h = control.getSmsHistory(null, party);
			return h != null && !h.isEmpty() ? h : null;
		});
		assertEquals(1, history.size());
		assertEquals(sms.mId, history.get(0).mId);
		assertTrue(broadcasted(PhoneDataControl.BROADCASTID_SMSBNR_LOADED));

		// Deleting by the conversation's mBnr and the message's mId must empty both the
		// conversation list and that party's history. Each is awaited because the removal is also
		// asynchronous.
		control.deleteSms(conversation.GetLastestSms().mBnr, history.get(0).mId);
		await(() -> {
			ArrayList<SmsThreads.Conversation> c = control.getSmsConversations();
			return c != null && c.isEmpty() ? c : null;
		});
		await(() -> {
			ArrayList<SmsStorage.Sms> h = control.getSmsHistory(null, party);
			return h != null && h.isEmpty() ? h : null;
		});
	}

	@Test
	public void smsFromASenderWithoutDigitsIsAConversationOfItsOwn() throws Exception
	{
		// The contact is registered before start, and the +31 sender's conversation is then
		// expected under the name Ann Smith.
		TableProvider.contacts().add(7, "Ann Smith", "+31 6 12345678", Phone.TYPE_MOBILE);
		AppPhoneDataControl control = start();
		for (String sender : new String[] { "Bank", "+31 6 12345678" })
			control.insertSms(new SmsStorage.Sms(new PhoneAddress(sender), new Date(), "Hello", SmsStorage.Sms.Result.receiveSuccess,
					SmsStorage.Sms.Direction.incomming));

		ArrayList<SmsThreads.Conversation> conversations = await(() -> {
			ArrayList<SmsThreads.Conversation> c = control.getSmsConversations();
			return c != null && c.size() == 2 ? c : null;
		});
		ArrayList<String> names = new ArrayList<String>();
		for (SmsThreads.Conversation conversation : conversations)
			names.add(conversation.GetContactDescriptor());
		// The digitless "Bank" keeps its own text as its descriptor, while the number is shown as
		// its contact's name, so the two senders give separate conversations.
		assertTrue(names.toString(), names.contains("Bank") && names.contains("Ann Smith"));
	}

	@Test
	public void callLogIsGroupedByPartyNewestFirst() throws Exception
	{
		TableProvider.callLog();
		AppPhoneDataControl control = start();
		CallLogResolver.instance.InsertCallLogCall(new Date(1000), CallLog.Calls.OUTGOING_TYPE, null, "0611111111", "Ann", 25L, 60L);
		CallLogResolver.instance.InsertCallLogCall(new Date(2000), CallLog.Calls.INCOMING_TYPE, null, "0622222222", "Bob", null, 30L);
		CallLogResolver.instance.InsertCallLogCall(new Date(3000), CallLog.Calls.MISSED_TYPE, null, "0622222222", "Bob", null, null);

		// Right after the inserts the grouped list is still null; it only appears once the
		// resolver has read the log, and await waits for that.
		assertNull(control.GetHistorySequenceCalls());
		ArrayList<PhoneDataControl.HistorySequenceCallElement> calls = await(() -> control.GetHistorySequenceCalls());
		assertEquals(2, calls.size());
		// Bob comes first because his newest call, at 3000, is later than Ann's at 1000. His two
		// calls fold into one element: mType.get(1) and get(2) give the missed and then the
		// incoming call, newest first, and the dates span 2000 to 3000.
		PhoneDataControl.HistorySequenceCallElement bob = calls.get(0);
		assertEquals("0622222222", bob.mNumber);
		assertEquals(2, bob.mCount);
		assertEquals(Integer.valueOf(CallLog.Calls.MISSED_TYPE), bob.mType.get(1));
		assertEquals(Integer.valueOf(CallLog.Calls.INCOMING_TYPE), bob.mType.get(2));
		assertEquals(3000, bob.mMaxDate.getTime());
		assertEquals(2000, bob.mMinDate.getTime());
		assertEquals("Ann", calls.get(1).mName);
		assertEquals(1, calls.get(1).mCount);
		// GetHistoryCalls takes the name here and must give Ann's single call, carrying the 25
		// passed in as its Charge.
		assertEquals(25, control.GetHistoryCalls("Ann").get(0).Charge);
		assertTrue(broadcasted(PhoneDataControl.BROADCASTID_CALL_LOG_CHANGED));
	}

	/**
	 * Writes one phone row, with contact id, display name, number and type, straight through the
	 * content resolver.
	 */
	private void addContact(int id, String name, String number, int type)
	{
		ContentValues values = new ContentValues();
		values.put(Phone.CONTACT_ID, id);
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, type);
		mApp.getContentResolver().insert(Phone.CONTENT_URI, values);
	}

	@Test
	public void numberIsMatchedToContact() throws Exception
	{
		TableProvider.contacts();
		addContact(7, "Ann Smith", "+31 6 12345678", Phone.TYPE_MOBILE);
		addContact(8, "Bob", "020 7654321", Phone.TYPE_HOME);
		AppPhoneDataControl control = start();

		// GetMatch gives null before the resolver has answered. GetCachedMatch is then polled
		// until the match is there, so the stored +31 6 12345678 must match the local 0612345678.
		assertNull(control.GetMatch("0612345678"));
		ContactsControl.Match match = await(() -> control.GetCachedMatch("0612345678"));
		assertEquals("7", match.Id);
		assertEquals("Ann Smith", match.Name);
		assertEquals("+31 6 12345678", match.PhoneNumber);
		assertTrue(broadcasted(PhoneDataControl.BROADCASTID_CONTACT_RESOLVED));

		// a hidden caller, without digits, is no contact
		shadowOf(mApp).clearBroadcastIntents();
		assertNull(control.GetMatch("Anonymous"));
		assertTrue(broadcasted(PhoneDataControl.BROADCASTID_CONTACT_RESOLVED));
		// The resolved broadcast still comes, but nothing is cached, so a number without digits
		// gives no match.
		assertNull(control.GetCachedMatch("Anonymous"));
	}
}
