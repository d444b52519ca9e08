/*
 * Drives the app's call flows end to end under Robolectric, touching real views and reading what
 * each screen shows after every step. Each test starts the app with Phone.start, usually logs on,
 * and moves through the Call tab, the quick contact popup or intents delivered to the running main
 * activity. Small helpers tap keys, press buttons, answer dialogs and wait out pending work
 * through Phone.idle, so assertions see the outcome of each step. Shadowed engine classes
 * (ShadowCallControl, ShadowP2P) and Robolectric's sensor, telephony, connectivity and tone
 * shadows supply the outside events. The CountedTones shadow replaces ToneGenerator.stopTone for
 * the one test that declares it.
 */
package com.symemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import GarleLin.UserAccount.UserAccount;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import shared.MobileVoip.AppToneControl;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.TabGroupActivity;
import shared.QuickAction.QuickActionResource;
import stubs.engine.ShadowCallControl;
import stubs.engine.ShadowP2P;

/**
 * The call jobs, through the screens: VoIP from the numpad and the in-call screen, callback, local access, the
 * quick contact actions, a tel: number from another app, and app-to-app calls, placed and taken.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest
{
	/**
	 * Indexed by digit value, so KEYS[5] is imagebutton5; dial relies on that order to map each
	 * character to its key.
	 */
	private static final int[] KEYS = { R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3,
			R.id.imagebutton4, R.id.imagebutton5, R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9 };

	/** Touches the keys of a keypad for the digits, as a finger does. */
	private static void dial(Activity keypad, String digits)
	{
		// Only the characters 0 to 9 are allowed: any other character gives an index outside KEYS
		// and throws ArrayIndexOutOfBoundsException.
		for (char digit : digits.toCharArray())
		{
			// For '7', the index is '7' - '0' = 7, which selects imagebutton7.
			View key = keypad.findViewById(KEYS[digit - '0']);
			// Down and up share one timestamp at 0,0, so each key sees a tap with no hold time.
			long now = SystemClock.uptimeMillis();
			// The events go through dispatchTouchEvent instead of performClick so that any touch
			// listener on the key receives them, not only a click listener.
			key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
			key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	/**
	 * Returns the same screen it was given, so a press can be chained or its result passed on; the
	 * screen actually showing may have changed by then.
	 */
	private static Activity press(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		Phone.idle();
		return screen;
	}

	/** The numpad on the Call tab, the number dialled and the call button pressed. */
	private static Activity callFromNumpad(TabActivity main, String number)
	{
		// Tab 2 holds the numpad; digits are appended to whatever the number field already holds.
		Activity numpad = Phone.tab(main, 2);
		dial(numpad, number);
		return press(numpad, R.id.imagebuttoncall);
	}

	/** Answers the first call's missing-caller-ID hint with Later, which places the call. */
	private static void later()
	{
		// The negative button is Later; pressing it places the call that the hint held back, so
		// callers use it right after the first call of a session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
	}

	private static String alertTitle()
	{
		// Reads the title of whichever alert dialog was shown last, so it must be called before
		// any later dialog replaces that one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static int icon(Activity screen, int id)
	{
		// Gives the drawable resource the button's image was made from, which is how the tests
		// tell an active icon from an idle one.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Another app hands the running app a number to call. */
	private static void handOver(TabActivity main, String uri)
	{
		// Delivered through onNewIntent to the main activity that is already running, as when
		// another app hands over a number, instead of starting a new activity.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
	}

	/**
	 * The first call shows the caller-ID hint and stays on the numpad; only Later brings up the
	 * call screen, and a second call while one is running gives a toast and leaves the call screen
	 * in place.
	 */
	@Test
	public void numpadCallOpensTheCallScreenAfterTheCallerIdHintAndRefusesASecondCall()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		Activity numpad = Phone.tab(main, 2);
		dial(numpad, "020123");
		// Each tap of a key appends its digit to the number field.
		assertEquals("020123", Phone.text(numpad, R.id.number));

		press(numpad, R.id.imagebuttoncall);
		assertEquals(Phone.string(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), alertTitle());
		assertTrue(Phone.screen(main) instanceof NumpadActivity);
		later();
		Activity call = Phone.screen(main);
		assertTrue(call instanceof CallActivity);
		assertEquals("020123", Phone.text(call, R.id.textviewPhonenumber));

		// The numpad reference is still valid while the call screen is showing, so its call button
		// can be pressed a second time.
		press(numpad, R.id.imagebuttoncall);
		assertEquals(Phone.string(R.string.AppCommunicationControl_StartCallInProgress), ShadowToast.getTextOfLatestToast());
		assertEquals(call, Phone.screen(main));
	}

	/**
	 * Covers the connected call screen: the rate shown, the running timer, the quality readout,
	 * the mute and speaker icons, DTMF sent from the in-call keypad, screen-off near the ear, and
	 * the charge taken from the balance when the call ends.
	 */
	@Test
	public void callScreenShowsTheChargeAndQualityMutesSendsDtmfHidesAtTheEarAndEndingTakesTheChargeOffTheBalance()
	{
		// a proximity sensor that reads 3 near and 8 far
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 8, a reading of 8 counts as far and a reading of 3 as near.
		shadowOf(proximity).setMaximumRange(8);
		SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		// The sensor has to be registered before Phone.start, so the call screen finds it when it
		// looks for a proximity sensor.
		shadowOf(sensors).addSensor(proximity);
		TabActivity main = Phone.start();
		Phone.logOn();
		callFromNumpad(main, "020123");
		later();
		Activity call = Phone.screen(main);
		assertEquals("\u20AC 0.02/min", Phone.text(call, R.id.textviewCallingCharge));
		assertEquals(View.VISIBLE, call.findViewById(R.id.textviewCallingCharge).getVisibility());
		// Moves the main looper's clock on by one second so that the duration field has been
		// updated at least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Phone.text(call, R.id.textviewduration).startsWith(Phone.string(R.string.CallActivity_TextTime)));
		// the engine reports the call's quality while it is connected
		for (int i = 0; i < 10 && call.findViewById(R.id.RelativeLayoutQuality).getVisibility() == View.GONE; i++)
			Phone.idle();
		// Waits above for the quality panel, up to ten rounds of idling, and only then checks the
		// two quality readouts.
		assertEquals(View.VISIBLE, call.findViewById(R.id.textviewCallingNetworkQuality).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.textviewCallingCallQuality).getVisibility());

		press(call, R.id.imagebuttonmicrophone);
		press(call, R.id.imagebuttonspeaker);
		// After one press each, both buttons show their active icons.
		assertEquals(R.drawable.toets_16_mute_act, icon(call, R.id.imagebuttonmicrophone));
		assertEquals(R.drawable.toets_18_speaker_act, icon(call, R.id.imagebuttonspeaker));
		press(call, R.id.imagebuttondialer);
		assertEquals(View.VISIBLE, call.findViewById(R.id.linearlayoutcallnumpad).getVisibility());
		dial(call, "5");
		// The in-call keypad sends its digit to the engine as DTMF instead of adding it to a
		// number field.
		assertEquals("5", ShadowCallControl.DTMF.toString());
		// The reading goes from far (8) to near (3), which turns the screen off; one more far
		// reading below turns it back on.
		for (float distance : new float[] { 8, 3 })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { distance }).build());
		Phone.idle();
		assertTrue(Phone.app().mTabControl.isScreenOff());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 8 }).build());
		Phone.idle();
		assertFalse(Phone.app().mTabControl.isScreenOff());

		// Ending the call also clears the mute set earlier, as the assertion on bMicrophoneMuted
		// shows.
		press(call, R.id.imagebuttonstop);
		assertTrue(Phone.screen(main) instanceof NumpadActivity);
		assertFalse(Phone.app().mMediaControl.GetAudioSettings().bMicrophoneMuted);
		// The title bar shows the balance with the call's charge already taken off.
		assertEquals("EUR 4.98", Phone.text(main, R.id.TitleBarExtraText));
	}

	/** The tone generator, counting the times it is stopped. */
	@Implements(ToneGenerator.class)
	public static class CountedTones extends ShadowToneGenerator
	{
		/**
		 * Static so the test can read and reset the count without holding the shadow instance.
		 */
		static int sStops;

		@Implementation
		protected void stopTone()
		{
			// Counts the stop instead of calling ToneGenerator, so every stopTone call made while
			// this shadow is active is counted.
			sStops++;
		}
	}

	/**
	 * A ringback started right after a busy tone must not be stopped by a timer left over from the
	 * busy tone, even four seconds later; only StopOutgoingRingingTone stops it, exactly once.
	 */
	@Test
	@Config(shadows = CountedTones.class)
	public void theRingbackRightAfterABusyToneRingsTillItIsStopped()
	{
		AppToneControl tones = new AppToneControl(Phone.app());
		tones.StartBusyTone();
		tones.StartOutgoingRingingTone();
		// Reset after both tones have started, so any stop caused by switching from busy to
		// ringback is not counted.
		CountedTones.sStops = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, CountedTones.sStops);
		tones.StopOutgoingRingingTone();
		assertEquals(1, CountedTones.sStops);
	}

	@Test
	public void backOnTheInCallNumpadShowsTheCallPanelAndTheCallGoesOn()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		callFromNumpad(main, "020123");
		later();
		// The dialer button swaps the call panel for the in-call keypad; press returns the call
		// screen itself.
		Activity call = press(Phone.screen(main), R.id.imagebuttondialer);

		// the phone hands the back key to the tab activity
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full down and up pair is sent to the tab activity, and the back press only closes the
		// in-call keypad: the call screen stays, its panel is visible again and the call stays
		// Connected.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Phone.idle();
		assertEquals(call, Phone.screen(main));
		assertEquals(View.VISIBLE, call.findViewById(R.id.linearlayoutcall).getVisibility());
		assertEquals(CommunicationControl.ECallState.Connected, Phone.app().mCommunicationControl.GetCallState());
	}

	/**
	 * A two-digit number gets through the caller-ID hint, but the call then fails: the Call Failed
	 * alert carries the invalid-number message and the numpad is shown again.
	 */
	@Test
	public void anUndialableNumberEndsTheCallWithTheInvalidNumberAlert()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		callFromNumpad(main, "12");
		later();

		assertEquals(Phone.string(R.string.AppCommunicationControl_Call_Failed), alertTitle());
		assertEquals(Phone.string(R.string.AppCommunicationControl_CallEndMessageInvalidNumber),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Phone.screen(main) instanceof NumpadActivity);
	}

	@Test
	public void callbackNeedsAVerifiedNumberThenConnectsBothSidesAndEndsCharged()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		// Switches the numpad to callback mode before the number is dialled.
		press(Phone.tab(main, 2), R.id.layout_numpad_relativelayout_callback);
		Activity numpad = callFromNumpad(main, "0201234567");
		// Without a verified own number, callback stops at a hint instead of placing the call.
		assertEquals(Phone.string(R.string.Global_DialogTitleHint), alertTitle());

		UserAccount.PhoneInfo own = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, "+31612345670");
		Phone.app().mUserControl.SetPhoneNumbers(new UserAccount.PhoneInfo[] { own });
		// Registers an own mobile number and verifies it with a code, so the next callback attempt
		// has a number to ring first.
		Phone.app().mUserControl.VerifyPhoneNr(own);
		Phone.idle();
		Phone.app().mUserControl.VerifyPhoneNrCode("1234");
		Phone.idle();
		press(numpad, R.id.imagebuttoncall);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Phone.string(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), shadowOf(picker).getTitle().toString());
		// Item 0 of the picker is the own number that was just verified; picking it starts the
		// callback.
		shadowOf(picker).clickOnItem(0);
		Phone.idle();

		Activity callback = Phone.screen(main);
		// Side A is the user's own phone and side B the dialled number, and the rate is shown for
		// side B.
		assertEquals("+31612345670", Phone.text(callback, R.id.textviewtelephonenumberPh2PhA));
		assertEquals("0201234567", Phone.text(callback, R.id.textviewtelephonenumberPh2PhB));
		assertEquals(Phone.string(R.string.Phone2PhoneActivity_getStateDescription_psConnected), Phone.text(callback, R.id.textviewcallstatePh2PhB));
		assertEquals("\u20AC 0.02/min", Phone.text(callback, R.id.textviewCallingChargePh2PhB));
		press(callback, R.id.imagebuttondisconnectPh2Ph);
		assertTrue(Phone.screen(main) instanceof NumpadActivity);
		assertEquals(Phone.string(R.string.AppCommunicationControl_CallEndMessageNormal), ShadowToast.getTextOfLatestToast());
		// The title bar shows the balance after the callback's charge.
		assertEquals("EUR 4.96", Phone.text(main, R.id.TitleBarExtraText));
	}

	/**
	 * Opens the callback screen directly with both numbers as extras, skipping the dial flow, and
	 * checks that each side's duration field shows the time label once the session is connected.
	 */
	@Test
	public void callbackScreenCountsTheConnectedTimeOfBothSides()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		Activity numpad = Phone.tab(main, 2);
		Intent callback = new Intent(numpad, Phone2PhoneActivity.class).putExtra("com.symemex.Phone2Phone.ANR", "+31612345670");
		((TabGroupActivity) numpad.getParent()).startChildActivity("Phone2PhoneActivity", callback.putExtra("com.symemex.Phone2Phone.BNR", "0201234567"));
		Activity screen = Phone.screen(main);
		// Idles up to ten times until side B's duration field has text.
		for (int i = 0; i < 10 && Phone.text(screen, R.id.textviewdurationPh2PhB).isEmpty(); i++)
			Phone.idle();

		String time = Phone.string(R.string.Phone2PhoneActivity_DurationDescriptionTime);
		assertTrue(Phone.text(screen, R.id.textviewdurationPh2PhA).startsWith(time));
		assertTrue(Phone.text(screen, R.id.textviewdurationPh2PhB).startsWith(time));
	}

	@Test
	public void localAccessRunsTheWizardOnceThenThePhoneDialsTheAccessNumber()
	{
		TelephonyManager telephony = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
		// SIM operator and network operator are set to the same value before the app starts.
		shadowOf(telephony).setSimOperator("20404");
		shadowOf(telephony).setNetworkOperator("20404");
		TabActivity main = Phone.start();
		Phone.logOn();
		// Switches the numpad to local access mode before dialling.
		press(Phone.tab(main, 2), R.id.layout_numpad_relativelayout_local);
		Activity numpad = callFromNumpad(main, "0201234567");

		Activity wizard = Phone.screen(main);
		assertTrue(wizard instanceof LocalAccessActivity);
		((TextView) wizard.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("+31612345670");
		press(wizard, R.id.layout_local_access_text_view_next_f3);
		press(wizard, R.id.layout_local_access_image_view_call_f6);
		// After the wizard, the app returns to the numpad and hands the call to the phone's own
		// dialler.
		assertEquals(numpad, Phone.screen(main));
		Intent dialled = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialled.getAction());
		// The dialled 0201234567 goes out as +31201234567: the leading 0 is replaced by +31.
		assertEquals("tel:+31201234567", dialled.getDataString());

		// The digits are appended to what the number field already holds; this time a dialog
		// appears instead of the wizard.
		dial(numpad, "12");
		press(numpad, R.id.imagebuttoncall);
		assertEquals(Phone.string(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle), alertTitle());
		// The earlier call intent was already taken by getNextStartedActivity, so null means this
		// press launched nothing.
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
	}

	/**
	 * The quick contact popup lists the call types in a fixed order, and its VoIP entry places the
	 * call from the tab where the popup was opened.
	 */
	@Test
	public void quickContactActionOffersEachCallTypeAndItsVoipCallOpensTheCallScreenInItsTab()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		MobileApplicationActivity history = (MobileApplicationActivity) Phone.tab(main, 0);
		// The popup is anchored on the history screen's decor view for the number 020123.
		new QuickContactAction(history, "020123", "Ann", history.getWindow().getDecorView()).drawQuickAction();
		PopupWindow popup = shadowOf(Phone.app()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView().findViewById(QuickActionResource.id.tracks);
		String[] titles = new String[items.getChildCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((TextView) items.getChildAt(i).findViewById(QuickActionResource.id.title)).getText().toString();
		// Titles are read from each item in the popup's tracks container, in list order.
		assertEquals("[VoIP call, Call back, Local access, Text message]", Arrays.toString(titles));

		items.getChildAt(0).performClick();
		Phone.idle();
		// Choosing an item closes the popup before the caller-ID hint is answered.
		assertFalse(popup.isShowing());
		later();
		// The call screen opens in the history tab (0) instead of switching to the Call tab.
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("020123", Phone.text(Phone.screen(main), R.id.textviewPhonenumber));
	}

	/**
	 * A number handed over while the app is offline and not logged on waits behind a dialog; once
	 * the connection returns and the logon goes through, the Call tab places the call.
	 */
	@Test
	public void aTelNumberFromAnotherAppWaitsForTheLogonThenTheCallTabCallsIt()
	{
		TabActivity main = Phone.start();
		ConnectivityManager connectivity = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network info so it can be restored later in the test.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Sending the connectivity broadcast with no active network makes the app see that it is
		// offline.
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Sets the account details while the app is offline, so the logon cannot complete yet.
		Phone.app().mUserControl.SetChangedUserAccount(Phone.USER, Phone.PASSWORD, "", "", -1, "", -1);
		Phone.idle();
		// %20 decodes to a space, so the number arrives as "020 123456", which is what the call
		// screen shows at the end.
		handOver(main, "tel:020%20123456");
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());

		// the connection is back: the engine logs on again
		shadowOf(connectivity).setActiveNetworkInfo(online);
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle();
		assertFalse(waiting.isShowing());
		// After the logon the app switches to tab 2, the Call tab, to place the waiting call.
		assertEquals(2, main.getTabHost().getCurrentTab());
		later();
		assertEquals("020 123456", Phone.text(Phone.screen(main), R.id.textviewPhonenumber));
	}

	/**
	 * A contact-data view intent calls the entry's number; an entry whose fields are "-1" changes
	 * no tab and starts no call.
	 */
	@Test
	public void theAppsEntryOfAContactCallsItsNumberAndAnEntryWithoutOneCallsNothing()
	{
		// The contact data table is filled before the app starts; "-1" is used both as name and as
		// number.
		TableProvider entry = TableProvider.contactData();
		entry.add("-1", "-1");
		TabActivity main = Phone.start();
		Phone.logOn();
		int tab = main.getTabHost().getCurrentTab();
		Intent view = new Intent(Intent.ACTION_VIEW, android.provider.ContactsContract.Data.CONTENT_URI);
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, view);
		Phone.idle();
		// The tab stays where it was, and no call is in progress.
		assertEquals(tab, main.getTabHost().getCurrentTab());
		assertFalse(Phone.app().mCommunicationControl.IsACallInProgress());

		// The delete is given no selection, and a single entry with a real number is added for the
		// second intent.
		entry.delete(null, null, null);
		entry.add("Bob", "+31 6 1234 5678");
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, view);
		Phone.idle();
		// The call screen connects and shows the number in the form the entry stored it.
		assertEquals("+31 6 1234 5678", Phone.text(connected(main), R.id.textviewPhonenumber));
	}

	@Test
	public void thePhonesCallButtonOpensTheNumpad()
	{
		TabActivity main = Phone.start();
		Phone.tab(main, 0);
		// The phone's call button intent opens the numpad, even though the test started on tab 0
		// and never logged on.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_CALL_BUTTON));
		Phone.idle();
		assertTrue(Phone.screen(main) instanceof NumpadActivity);
	}

	/** The call screen on the current tab, its session connected and its duration running. */
	private static Activity connected(TabActivity main)
	{
		// Advances the main looper by one second so that the session can connect and the duration
		// field is filled before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity call = Phone.screen(main);
		assertEquals(CommunicationControl.EP2PState.connected, Phone.app().mCommunicationControl.GetP2PState());
		assertTrue(Phone.text(call, R.id.textviewduration).startsWith(Phone.string(R.string.CallActivity_TextTime)));
		return call;
	}

	/**
	 * A call counts as closed when the current tab shows something other than the call screen and
	 * the P2P session is idle again.
	 */
	private static void closed(TabActivity main)
	{
		assertFalse(Phone.screen(main) instanceof CallActivity);
		assertEquals(CommunicationControl.EP2PState.idle, Phone.app().mCommunicationControl.GetP2PState());
	}

	/**
	 * With an empty contacts table, a number handed over from another app is called app to app,
	 * with no answer button since the call is outgoing, and a back key on the tab host ends it.
	 */
	@Test
	public void aVoipUsersNumberAsTheFirstCallGoesAppToAppInTheCallScreenTillBackEndsIt()
	{
		TableProvider.contacts(); // no contacts: the call screen shows the number, not a name
		TabActivity main = Phone.start();
		Phone.logOn();
		// %2B decodes to '+' and %20 to a space, so the number arrives as "+31 6 1234 5678",
		// matching the assertion below.
		handOver(main, "tel:%2B31%206%201234%205678");
		Phone.idle();
		Activity call = connected(main);
		assertEquals("+31 6 1234 5678", Phone.text(call, R.id.textviewPhonenumber));
		assertEquals(View.GONE, call.findViewById(R.id.buttonanswer).getVisibility());

		// Only the key-up half of the back key is sent, to the call screen's parent activity.
		call.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Phone.idle();
		closed(main);
	}

	/** A VoIP user calls this phone, and the call screen rings. */
	private static void ringIn(String number)
	{
		// Up to ten rounds of idling wait for the session to reach the incomming state; the extra
		// idle afterwards lets the call screen catch up after that state change.
		ShadowP2P.incomingSession(number);
		for (int i = 0; i < 10 && Phone.app().mCommunicationControl.GetP2PState() != CommunicationControl.EP2PState.incomming; i++)
			Phone.idle();
		Phone.idle();
	}

	/**
	 * An incoming app-to-app call rings the call screen; it is answered and then ended, refused,
	 * and finally ended by a regular phone call going off hook; each time the session ends up
	 * closed.
	 */
	@Test
	public void aVoipUserCallingRingsTheCallScreenToAnswerAndEndOrToRefuseAndARegularCallEndsIt()
	{
		TableProvider.contacts();
		TabActivity main = Phone.start();
		Phone.logOn();
		ringIn("+31687654321");
		assertEquals(CommunicationControl.EP2PState.incomming, Phone.app().mCommunicationControl.GetP2PState());
		assertEquals("+31687654321", Phone.text(Phone.screen(main), R.id.textviewPhonenumber));
		// The answer button connects the ringing session, and connected then returns the call
		// screen for disconnecting.
		press(Phone.screen(main), R.id.buttonanswer);
		press(connected(main), R.id.imagebuttondisconnect);
		closed(main);

		ringIn("+31612345678");
		press(Phone.screen(main), R.id.buttonrefuse);
		closed(main);

		// a regular call going off hook ends a ringing one
		ringIn("+31612345678");
		// The off-hook state is reported to the app's phone-state listener, which ends the ringing
		// app-to-app session.
		shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Phone.idle();
		closed(main);
	}

	/**
	 * A call that rang and ended while the main activity was paused leaves no call screen once the
	 * activity is resumed.
	 */
	@Test
	public void aCallThatRangAndEndedWhileTheAppWasAwayIsClosedOnReturn()
	{
		TableProvider.contacts();
		TabActivity main = Phone.start();
		Phone.logOn();
		// the user is in another app when a VoIP user calls, and takes a regular call, which ends the session
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ringIn("+31687654321");
		// The call screen is brought up even while the main activity is paused.
		assertTrue(Phone.screen(main) instanceof CallActivity);
		TelephonyManager telephony = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Phone.idle();

		// On resume the app finds the session ended and closes the call screen.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Phone.idle();
		closed(main);
	}
}
