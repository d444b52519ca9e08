/*
 * Exercises the app's data screens under Robolectric: SMS sending and receiving, the call history,
 * the contacts list and details, system search, and the hidden numpad and test-settings screens.
 * Tests fill the phone's call log and contacts tables through TableProvider before starting the
 * app, then read what the screens show by flattening each visible view into bracketed texts. The
 * tap helpers click, let Phone.idle run, and return whatever screen is then on the current tab, so
 * mMain must be set by Phone.start before they are used. Received SMS arrive as SMS_RECEIVED
 * broadcasts built from hand-made PDUs.
 */
package com.symemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shared.MobileVoip.EventLog;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.SmsStorage.Sms;
import shared.MobileVoip.TabControl;

/**
 * The jobs on the phone's and the app's data: SMS, call history, contacts, search and the hidden screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest
{
	/**
	 * Taken once when the class loads, so every test compares against the same moment.
	 */
	private static final long NOW = System.currentTimeMillis();
	/**
	 * One second after the epoch, so the call made to Ann is always grouped under Older.
	 */
	private static final long LONG_AGO = 1000;

	/**
	 * The running main activity; tap and tapRow read the current tab's screen from it, so each
	 * test sets it with Phone.start before tapping.
	 */
	private TabActivity mMain;

	/** The visible texts in the view, each in brackets. */
	private static String texts(View view)
	{
		// Both INVISIBLE and GONE count as hidden, and a hidden group hides all its children.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Buttons and edit fields are TextViews too, so their text is bracketed as well; a row
		// showing Bob and a number gives "[Bob][+31 6 1234 5678]".
		if (view instanceof TextView)
			return "[" + ((TextView) view).getText() + "]";
		StringBuilder texts = new StringBuilder();
		// Views that are neither TextViews nor groups, such as images, add nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}

	/** The visible texts of each row of the screen's list. */
	private static List<String> rows(Activity screen, int listId)
	{
		ListView list = (ListView) screen.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static Object item(Activity screen, int listId, int position)
	{
		// Returns the adapter's data object for the row, such as an Sms, so tests can check fields
		// the row does not show.
		return ((ListView) screen.findViewById(listId)).getAdapter().getItem(position);
	}

	/** Taps the view and returns the screen then on the current tab. */
	private Activity tap(View view)
	{
		// Returns the screen on the current tab after the click, which may differ from the screen
		// that held the view.
		view.performClick();
		Phone.idle();
		return Phone.screen(mMain);
	}

	private Activity tap(Activity screen, int id)
	{
		return tap(screen.findViewById(id));
	}

	private Activity tapRow(Activity screen, int listId, int position)
	{
		((ListView) screen.findViewById(listId)).performItemClick(null, position, 0);
		Phone.idle();
		return Phone.screen(mMain);
	}

	/** The phone's contacts: Ann with two numbers (one listed twice) and Bob, who uses VoIP. */
	private static TableProvider contacts()
	{
		// Ann's three rows share contact id 7 and repeat one mobile number, which lets the list
		// and detail screens show that a contact and its numbers appear only once.
		TableProvider contacts = TableProvider.contacts();
		contacts.add(7, "Ann Smith", "0611111111", CommonDataKinds.Phone.TYPE_MOBILE);
		contacts.add(7, "Ann Smith", "020111111", CommonDataKinds.Phone.TYPE_HOME);
		contacts.add(7, "Ann Smith", "0611111111", CommonDataKinds.Phone.TYPE_MOBILE);
		contacts.add(8, "Bob", "+31 6 1234 5678", CommonDataKinds.Phone.TYPE_MOBILE);
		return contacts;
	}

	/** The phone's call log: long ago a call to Ann, today two calls from a number without a name. */
	private static void callLog()
	{
		// Ann's call has a stored name; the two calls from 0622222222 have none and are one second
		// apart.
		TableProvider log = TableProvider.callLog();
		log.add("0611111111", LONG_AGO, CallLog.Calls.OUTGOING_TYPE, "Ann Smith");
		log.add("0622222222", NOW - 1000, CallLog.Calls.INCOMING_TYPE);
		log.add("0622222222", NOW, CallLog.Calls.MISSED_TYPE);
	}

	/** The new-SMS screen, opened from the SMS history's title bar, logged on. */
	private Activity newSms()
	{
		mMain = Phone.start();
		Phone.logOn();
		// The history tab's messages button opens the SMS history, and its title bar icon then
		// opens a new SMS.
		tap(Phone.tab(mMain, 0), R.id.ImageButtonHistoryMessages);
		return tap(mMain, R.id.TitleBarMainIcon);
	}

	/** An SMS-DELIVER PDU, as the phone's radio hands it over. */
	private static byte[] pdu(String from, String text) throws Exception
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The third byte is the sender's length less one: for "+31687654321" that is 12 - 1 = 11,
		// the digits after the plus.
		pdu.writeBytes(new byte[] { 0, 4, (byte) (from.length() - 1) });
		// The sender's number follows, in the BCD form that PhoneNumberUtils produces for it.
		pdu.writeBytes(PhoneNumberUtils.networkPortionToCalledPartyBCD(from));
		pdu.writeBytes(new byte[] { 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0 });
		// The text goes last, packed in the GSM 7-bit alphabet.
		pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
		return pdu.toByteArray();
	}

	/**
	 * The first SMS without a caller ID stops at a warning and keeps the text; the second send
	 * goes out, clears the text field and lists the message as sent successfully.
	 */
	@Test
	public void smsIsSentAfterTheCallerIdWarningAndItsResultShown()
	{
		Activity sms = newSms();
		// Two recipients are typed, but only the entry with the number in brackets ends up in the
		// header below; "12" does not.
		Phone.type(sms, R.id.layout_history_sms_edittext_recipient, "Ann <+31 6 8765 4321>; 12");
		Phone.type(sms, R.id.layout_history_sms_edittext_text, "Hello");

		// the first SMS without a caller ID is not sent: a warning shows instead
		tap(sms, R.id.layout_history_sms_button_send);
		assertEquals(Phone.string(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Hello", Phone.text(sms, R.id.layout_history_sms_edittext_text));

		tap(sms, R.id.layout_history_sms_button_send);
		assertEquals("", Phone.text(sms, R.id.layout_history_sms_edittext_text));
		assertEquals(Phone.string(R.string.HistoryDetailsSmsActivity_To, "Ann <+31 6 8765 4321>"),
				Phone.text(sms, R.id.layout_history_sms_textview_top_name));
		Sms sent = (Sms) item(sms, R.id.layout_history_sms_listview_sms, 0);
		assertEquals("Hello", sent.mSms);
		assertEquals(Sms.Result.sendResponseSuccess, sent.mResult);
	}

	/**
	 * An SMS to two recipients reaches both even when the broadcast for an earlier history lookup
	 * arrives while the new recipients' history is still being read.
	 */
	@Test
	public void smsToTwoRecipientsIsSentToBothThoughAnEarlierHistoryIsAnsweredLate()
	{
		Activity sms = newSms();
		String to = "Greta Visser <0101234567>,Lars <+31 20 555 0101>";
		Phone.type(sms, R.id.layout_history_sms_edittext_recipient, to);
		Phone.type(sms, R.id.layout_history_sms_edittext_text, "Hello");
		// The lock on mPhoneDataControl is held while the click and the early broadcast are
		// handled on the main looper; any thread that locks the same object has to wait until the
		// block ends.
		synchronized (Phone.app().mPhoneDataControl)
		{
			// the caller ID warning; the history of the recipients is still read when an earlier one is announced
			sms.findViewById(R.id.layout_history_sms_button_send).performClick();
			Phone.app().sendBroadcast(new Intent(PhoneDataControl.BROADCASTID_SMSBNR_LOADED));
			shadowOf(Looper.getMainLooper()).idle();
		}
		Phone.idle();
		// The header shows once the history has been read, and the next send then goes out.
		assertEquals(View.VISIBLE, sms.findViewById(R.id.layout_history_sms_textview_top_name).getVisibility());
		tap(sms, R.id.layout_history_sms_button_send);

		assertEquals(Phone.string(R.string.HistoryDetailsSmsActivity_To, to), Phone.text(sms, R.id.layout_history_sms_textview_top_name));
		// Each recipient gets its own message, in the order typed, and each keeps the number as it
		// was written.
		assertEquals("0101234567", ((Sms) item(sms, R.id.layout_history_sms_listview_sms, 0)).mBnr.GetOriginalNumber());
		assertEquals("+31 20 555 0101", ((Sms) item(sms, R.id.layout_history_sms_listview_sms, 1)).mBnr.GetOriginalNumber());
	}

	@Test
	public void smsWithoutTextOrRecipientIsRefused()
	{
		Activity sms = newSms();
		Phone.type(sms, R.id.layout_history_sms_edittext_recipient, "+31 6 8765 4321");
		// A send with a recipient but no text gives a toast and sends nothing.
		tap(sms, R.id.layout_history_sms_button_send);
		assertEquals(Phone.string(R.string.HistoryDetailsSmsActivity_NoMessage), ShadowToast.getTextOfLatestToast());

		// The recipient is replaced with a too short number, and the send then fails on the
		// recipient instead.
		Phone.type(sms, R.id.layout_history_sms_edittext_recipient, "123");
		Phone.type(sms, R.id.layout_history_sms_edittext_text, "Hello");
		tap(sms, R.id.layout_history_sms_button_send);
		assertEquals(Phone.string(R.string.HistoryDetailsSmsActivity_NoRecipient), ShadowToast.getTextOfLatestToast());
		// The header stays invisible, so neither attempt sent anything.
		assertEquals(View.INVISIBLE, sms.findViewById(R.id.layout_history_sms_textview_top_name).getVisibility());
	}

	@Test
	public void receivedSmsIsStoredWithNoScreenRunningAndShownInTheHistory() throws Exception
	{
		// Sent before any screen is started, so the message has to be stored without the UI; the
		// two parts carry "Hel" and "lo", and the history shows them joined as "Hello".
		Phone.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] { pdu("+31687654321", "Hel"), pdu("+31687654321", "lo") }));
		Phone.idle();

		mMain = Phone.start();
		Activity history = tap(Phone.tab(mMain, 0), R.id.ImageButtonHistoryMessages);
		assertTrue(rows(history, R.id.ListViewSmsHistory).get(0).startsWith("[+31687654321][Hello]"));
		Activity conversation = tapRow(history, R.id.ListViewSmsHistory, 0);
		// the reply goes to the number as it came
		assertEquals(Phone.string(R.string.HistoryDetailsSmsActivity_To, "+31687654321 <+31687654321>"),
				Phone.text(conversation, R.id.layout_history_sms_textview_top_name));
		Sms received = (Sms) item(conversation, R.id.layout_history_sms_listview_sms, 0);
		assertEquals("Hello", received.mSms);
		assertEquals(Sms.Result.receiveSuccess, received.mResult);
	}

	/**
	 * Two messages, ")A :-" and ")B :-", each end with the first half of a smiley and begin with
	 * the second half; neither may be merged with the other or changed.
	 */
	@Test
	public void messagesThatEndAndStartWithHalvesOfASmileyAreShownAsTheyCame() throws Exception
	{
		for (String text : new String[] { ")A :-", ")B :-" })
		{
			Phone.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
					new Object[] { pdu("+31687654321", text) }));
			Phone.idle();
		}

		mMain = Phone.start();
		Activity history = tap(Phone.tab(mMain, 0), R.id.ImageButtonHistoryMessages);
		Activity conversation = tapRow(history, R.id.ListViewSmsHistory, 0);
		List<String> shown = rows(conversation, R.id.layout_history_sms_listview_sms);
		assertEquals(2, shown.size());
		// Each row's text ends in ":-", so its bracket follows right after, as in "[)A :-]".
		assertTrue(shown.stream().allMatch(row -> row.contains(":-]")));
	}

	@Test
	public void historySwitchesBetweenCallsAndMessages()
	{
		mMain = Phone.start();
		Activity messages = tap(Phone.tab(mMain, 0), R.id.ImageButtonHistoryMessages);
		assertTrue(messages instanceof HistorySmsActivity);
		// The calls button on the SMS history opens the call history, and the messages button
		// leads back again.
		Activity calls = tap(messages, R.id.ImageButtonSmsHistoryCalls);
		assertTrue(calls instanceof HistoryActivity);
		assertTrue(tap(calls, R.id.ImageButtonHistoryMessages) instanceof HistorySmsActivity);
	}

	/**
	 * The call history groups calls by party under Today and Older; a party without a name is
	 * shown by its number with the call count, and the date of its latest call is given.
	 */
	@Test
	public void callHistoryGroupsTheCallsOfEachParty()
	{
		callLog();
		mMain = Phone.start();
		List<String> rows = rows(Phone.tab(mMain, 0), R.id.ListViewHistory);

		// a number without a name stands for the name, and is not shown twice
		assertEquals(Arrays.asList("[Today][0622222222 (2)][" + DateFormat.format("dd-MMM-yyyy kk:mm", NOW) + "]",
				"[Older][Ann Smith][0611111111][" + DateFormat.format("dd-MMM-yyyy kk:mm", LONG_AGO) + "]"), rows);
	}

	@Test
	public void callDetailsListThePartysCallsAndLinkItsContact()
	{
		callLog();
		contacts();
		mMain = Phone.start();
		ListView history = (ListView) Phone.tab(mMain, 0).findViewById(R.id.ListViewHistory);
		// Row 1 is Ann's, since Today's group comes first in the list.
		View ann = history.getAdapter().getView(1, null, history);
		Activity details = tap(ann.findViewById(R.id.history_calls_row_imageview_verder));

		assertTrue(details instanceof HistoryDetailsCallsActivity);
		assertEquals("Ann Smith", Phone.text(details, R.id.TextViewHistoryDetailsCallsName));
		// Ann has a single call in the log, and since she is in the contacts, the link to her
		// contact details is shown.
		assertEquals(1, rows(details, R.id.ListViewHistoryDetailsCallsCalls).size());
		View link = details.findViewById(R.id.LinearLayoutHistoryDetailsCallsContactDetails);
		assertEquals(View.VISIBLE, link.getVisibility());
		assertTrue(tap(link) instanceof ContactDetailsActivity);
	}

	@Test
	public void contactsAreListedAllOrVoipAndSearched()
	{
		// Carl is added with a foreign number and the SIM country is set to "nl" before the app
		// starts.
		contacts().add(9, "Carl", "+44 20 7946 0018", CommonDataKinds.Phone.TYPE_WORK);
		shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
		mMain = Phone.start();
		Activity contacts = Phone.tab(mMain, 1);
		// Ann's three rows make one contact, so Ann, Bob and Carl give three rows.
		assertEquals(3, rows(contacts, R.id.ListViewMultipleContact).size());
		// only the contact abroad is one to save money on
		ListView list = (ListView) contacts.findViewById(R.id.ListViewMultipleContact);
		for (int i = 0; i < 3; i++)
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, list.getAdapter().getView(i, null, list).findViewById(R.id.LinearLayoutSaveMoney).getVisibility());

		tap(contacts, R.id.MultipleContactsVoip);
		// The VoIP view shows the unavailable message before the logon and lists only Bob once
		// logged on; rows start with a letter header, such as "[B]".
		assertTrue(texts(contacts.findViewById(R.id.MultipleContactsErrorMessage))
				.startsWith("[" + Phone.string(R.string.MultipleContactsActivity_VoipContactUnavailable)));
		Phone.logOn();
		Phone.idle();
		List<String> voip = rows(contacts, R.id.ListViewMultipleContact);
		assertEquals(1, voip.size());
		assertTrue(voip.get(0).startsWith("[B][Bob]"));

		tap(contacts, R.id.MultipleContactsAll);
		// Back on the All view, the title bar icon brings up the search field, and "bo" leaves
		// only Bob.
		tap(mMain, R.id.TitleBarMainIcon);
		Phone.type(contacts, R.id.EditTextContactsSearch, "bo");
		List<String> found = rows(contacts, R.id.ListViewMultipleContact);
		assertEquals(1, found.size());
		assertTrue(found.get(0).startsWith("[B][Bob]"));
	}

	@Test
	public void combinedContactsListEveryoneWithoutTheViewSwitch()
	{
		contacts();
		// The show_combined_contacts permission hides the All/VoIP switch and lists both contacts
		// in one list, with Ann first.
		Phone.allow(PermissionControl.Permission.show_combined_contacts);
		mMain = Phone.start();
		Activity contacts = Phone.tab(mMain, 1);

		assertEquals(View.GONE, contacts.findViewById(R.id.MultipleContactsFooterTabs).getVisibility());
		List<String> rows = rows(contacts, R.id.ListViewMultipleContact);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).contains("[Ann Smith]"));
	}

	@Test
	public void contactDetailsListEachNumberOnce()
	{
		contacts();
		mMain = Phone.start();
		Activity details = tapRow(Phone.tab(mMain, 1), R.id.ListViewMultipleContact, 0);

		assertTrue(details instanceof ContactDetailsActivity);
		assertEquals("Ann Smith", Phone.text(details, R.id.ContactDetailsTextViewName));
		// Ann's duplicate mobile number is listed once, and her Home number comes before it.
		assertEquals(Arrays.asList("[Home][020111111]", "[Mobile][0611111111]"), rows(details, R.id.ListViewPhoneList));
	}

	@Test
	public void eachContactsLargePhotoIsReadAndItsFileClosed() throws Exception
	{
		TableProvider contacts = contacts();
		// The provider hands out the temp file as the contact's photo; the four bytes written make
		// sure the file is not empty.
		contacts.mFile = File.createTempFile("photo", ".png");
		FileOutputStream photo = new FileOutputStream(contacts.mFile);
		photo.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		photo.close();
		Phone.allow(PermissionControl.Permission.show_LargeContactAvatars);
		mMain = Phone.start();
		Activity details = tapRow(Phone.tab(mMain, 1), R.id.ListViewMultipleContact, 0);

		// The detail screen gets the photo as an extra.
		assertNotNull(details.getIntent().getParcelableExtra("photo"));
		assertEquals(1, contacts.mOpened.size());
		// Exactly one descriptor was opened and it is no longer valid, which shows the file was
		// closed after reading.
		assertTrue(!contacts.mOpened.get(0).getFileDescriptor().valid());
	}

	@Test
	public void aContactRowReusedForAnotherContactShowsOnlyItsNumbers()
	{
		TableProvider contacts = TableProvider.contacts();
		// Ann gets six numbers, 0611111110 to 0611111115, more than her row shows.
		for (int i = 0; i < 6; i++)
			contacts.add(7, "Ann Smith", "061111111" + i, CommonDataKinds.Phone.TYPE_MOBILE);
		contacts.add(8, "Bob", "+31 6 1234 5678", CommonDataKinds.Phone.TYPE_MOBILE);
		Phone.allow(PermissionControl.Permission.detailedcontactview);
		mMain = Phone.start();
		ListView list = (ListView) Phone.tab(mMain, 1).findViewById(R.id.ListViewMultipleContact);

		// a list reuses the row of a contact scrolled away for the next one
		View ann = list.getAdapter().getView(0, null, list);
		// Ann's row ends in "[...]" because there are more numbers than fit.
		assertTrue(texts(ann).endsWith("[...]"));
		// Bob's row built from Ann's recycled row must match a fresh one, so nothing of Ann's
		// numbers may be left in it.
		assertEquals(texts(list.getAdapter().getView(1, null, list)), texts(list.getAdapter().getView(1, ann, list)));
	}

	@Test
	public void systemSearchFiltersTheContacts()
	{
		contacts();
		mMain = Phone.start();
		Activity contacts = Phone.tab(mMain, 1);
		// The start-search broadcast asks the main activity for the system search dialog.
		Phone.app().sendBroadcast(new Intent(TabControl.BROADCASTID_START_SEARCH));
		Phone.idle();
		// the system's search dialog was asked for (the host has no search UI to show)
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(mMain, "mSearchManager"), "mSearchDialog"));

		// The query comes back as an ACTION_SEARCH intent delivered to the running main activity,
		// and it fills the search field and filters the list to Ann.
		new Instrumentation().callActivityOnNewIntent(mMain, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann"));
		Phone.idle();
		assertEquals("ann", Phone.text(contacts, R.id.EditTextContactsSearch));
		List<String> found = rows(contacts, R.id.ListViewMultipleContact);
		assertEquals(1, found.size());
		assertTrue(found.get(0).startsWith("[A][Ann Smith]"));
	}

	@Test
	public void hiddenNumpadScreensShowTheEventsAndStoreTheTestServer()
	{
		mMain = Phone.start();
		Activity numpad = Phone.tab(mMain, 2);
		// Long-pressing plus and then delete on the numpad starts the event log as a separate
		// activity; it is built here from the intent that was started.
		numpad.findViewById(R.id.imagebuttonplus).performLongClick();
		numpad.findViewById(R.id.imagebuttondelete).performLongClick();
		Activity log = Robolectric.buildActivity(EventLog.class, shadowOf(numpad).getNextStartedActivity()).setup().get();
		// The event log records the VoIP base starting, under Application.
		assertTrue(rows(log, android.R.id.list).stream().anyMatch(row -> row.endsWith("[Application][Voip base is Started]")));

		// Long-pressing star and then pound opens the test server screen inside the tab.
		numpad.findViewById(R.id.imagebuttonstar).performLongClick();
		numpad.findViewById(R.id.imagebuttonpound).performLongClick();
		Activity test = Phone.screen(mMain);
		((CheckBox) test.findViewById(R.id.use_custom_settings_checkbox)).setChecked(true);
		Phone.type(test, R.id.Input_Address, "localhost");
		Phone.type(test, R.id.Input_Port, "5061");
		// Back stores the custom server settings and returns to the numpad.
		mMain.getCurrentActivity().onBackPressed();
		Phone.idle();

		assertTrue(Phone.screen(mMain) instanceof NumpadActivity);
		Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
		assertTrue(server.use_custom_settings);
		assertEquals("localhost", server.address);
		assertEquals(5061, server.port);
	}

	@Test
	public void hiddenTestSettingsStoreTheSipAccount()
	{
		Phone.start();
		// The test settings screen is built by itself, outside the tabs, after the app has
		// started.
		Activity settings = Robolectric.buildActivity(TestSettingActivity.class).setup().get();
		Phone.type(settings, R.id.editTextUsername, Phone.USER);
		Phone.type(settings, R.id.editTextPassword, Phone.PASSWORD);
		Phone.type(settings, R.id.editTextRegistrar, "sip.example");
		// Logging on with the entered SIP account finishes the screen, and the registrar host is
		// kept in the current account info.
		settings.findViewById(R.id.buttonSipLogin).performClick();
		Phone.idle();

		assertTrue(settings.isFinishing());
		assertEquals(IUserAccount.UserState.LoggedOn, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals("sip.example", Phone.app().mUserControl.GetCurrentAccountInfo().RegistrarHost);
	}
}
