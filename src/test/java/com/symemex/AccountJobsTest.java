/*
 * Runs the app under Robolectric and drives the Settings tab through taps, typed text and list
 * clicks. It then checks the user state in mUserControl against what the screen shows: dialogs,
 * toasts, visible layouts and started intents. Every tap goes through click or entry, which call
 * Phone.idle before returning, so the asserts that follow see the state after the tap was handled.
 * The dialog, popup and started-activity helpers read the latest ones from Robolectric shadows, so
 * each assert concerns the step just before it.
 */
package com.symemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.VCCBControl;

/**
 * The account jobs of the Settings tab, driven through the screens with the engine's stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
	/**
	 * All taps go through here, so no assert runs before Phone.idle has.
	 */
	private static void click(View view)
	{
		view.performClick();
		Phone.idle();
	}

	private static CharSequence shownText(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText();
	}

	private static AlertDialog dialog()
	{
		// Returns the latest dialog of any kind, including a ProgressDialog, which is an
		// AlertDialog subclass; register relies on that.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static CharSequence dialogMessage()
	{
		return shadowOf(dialog()).getMessage();
	}

	private static Intent started()
	{
		// Takes the next intent from Robolectric's queue of started activities, so each call
		// returns a different one, and null once none is left.
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	/** Taps the Settings list entry with that text and returns the screen it leads to. */
	private static Activity entry(TabActivity main, int textId)
	{
		// Rows are found by the SettingDescriptionID of the adapter item, not by their visible
		// text.
		ListView list = (ListView) Phone.screen(main).findViewById(R.id.ListViewSettings);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (((SettingsActivity.ListViewElements) list.getAdapter().getItem(i)).SettingDescriptionID == textId)
			{
				// getView with no convert view builds a new row just to pass to performItemClick;
				// the position also serves as the row id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Phone.idle();
				return Phone.screen(main);
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no Settings entry " + Phone.string(textId));
		return null;
	}

	/** Taps the item with that title in the quick action popup. */
	private static void quickAction(int titleId)
	{
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches the text case-insensitively as a substring, and the first
		// match is used; a missing title makes get(0) throw.
		shadowOf(Phone.app()).getLatestPopupWindow().getContentView().findViewsWithText(found, Phone.string(titleId), View.FIND_VIEWS_WITH_TEXT);
		// The click goes to the title's parent, because QuickAction.show sets the listener on the
		// item row rather than on its title.
		click((View) found.get(0).getParent());
	}

	private static View rowView(ListView list, int position, int id)
	{
		// Builds a fresh row for the position instead of finding the one on screen; its views
		// carry whatever listeners getView sets.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	/** Idles until done, as long as a web request or the diagnose test may take. */
	private static void idleUntil(BooleanSupplier done)
	{
		// Stops after at most 25 rounds. A timeout does not fail here; the asserts after it report
		// what is missing.
		for (int i = 0; i < 25 && !done.getAsBoolean(); i++)
			Phone.idle();
	}

	/** Registers with the form's values and waits for the service's answer. */
	private static void register(Activity form)
	{
		click(form.findViewById(R.id.RegistrationButtonRegister));
		// The wait ends when the answer's dialog has replaced the progress dialog shown while the
		// request runs.
		idleUntil(() -> !(dialog() instanceof ProgressDialog));
	}

	private static SettingsActivity signIn(TabActivity main, String password)
	{
		// The Settings screen is taken before the tap and returned, so callers can check its
		// layouts after the sign-in.
		SettingsActivity settings = (SettingsActivity) Phone.screen(main);
		Phone.type(settings, R.id.EditTextSettingsName, Phone.USER);
		Phone.type(settings, R.id.EditTextSettingsPassword, password);
		click(settings.findViewById(R.id.ButtonSettingsLogin));
		return settings;
	}

	@Test
	public void signInFromSettingsReportsAWrongPasswordAndShowsTheSignedInUser()
	{
		// The only contact is added before Phone.start; the VoIP count asserted at the end must
		// stay 1 even after signIn has run twice.
		TableProvider.contacts().add(8, "Bob", "+31 6 1234 5678", CommonDataKinds.Phone.TYPE_MOBILE);
		TabActivity main = Phone.start();

		// A wrong password leaves the state LoggedOnFailed and is reported by dialog; the
		// successful sign-in below is reported by toast instead.
		signIn(main, "wrong");
		assertEquals(IUserAccount.UserState.LoggedOnFailed, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals(Phone.string(R.string.SettingsActivity_UpdatereportLoginResultFailed), dialogMessage());

		SettingsActivity settings = signIn(main, Phone.PASSWORD);
		assertEquals(IUserAccount.UserState.LoggedOn, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals(Phone.string(R.string.SettingsActivity_UpdatereportLoginResultSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.LinearLayoutLoggedIn).getVisibility());
		assertEquals(Phone.string(R.string.SettingsActivity_UpdateDisplayCurrentUser, Phone.USER), shownText(settings, R.id.TextViewSettingsCurrentUser));
		// logged on once: the VoIP user among the contacts is listed once
		Phone.app().mPhoneDataControl.setContactView(PhoneDataControl.ContactView.voip);
		assertEquals(1, Phone.app().mPhoneDataControl.getContacts().length);
	}

	@Test
	public void signOutFromTheTitleBarShowsTheLoginForm()
	{
		TabActivity main = Phone.start();
		SettingsActivity settings = signIn(main, Phone.PASSWORD);

		// The title bar icon signs out at once, with no confirmation step before the asserts.
		click(main.findViewById(R.id.TitleBarMainIcon));

		assertEquals(IUserAccount.UserState.LoggedOff, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.LinearLayoutLogin).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.LinearLayoutLoggedIn).getVisibility());
	}

	@Test
	public void registrationRefusesATakenNameThenCreatesTheAccountAndSignsItIn()
	{
		TabActivity main = Phone.start();
		ListView labels = (ListView) entry(main, R.string.LayoutSettings_ButtonTextNewUser).findViewById(R.id.ListViewSelectLabel);
		// Row 0 is the first provider; tapping it opens the quick action popup that quickAction
		// then searches.
		labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
		quickAction(R.string.SelectLabel_QuickAction_Register);
		Activity form = Phone.screen(main);
		assertTrue(form instanceof RegistrationActivity);
		Phone.type(form, R.id.RegistrationEditTextUserName, Phone.USER);
		Phone.type(form, R.id.RegistrationEditTextPassword, "secret");
		Phone.type(form, R.id.RegistrationEditTextEmail, "new@example.com");
		Phone.type(form, R.id.RegistrationEditTextPhoneNumber, "612345678");

		// The repeat field is still empty, so the form stops at its own password check and shows a
		// toast.
		click(form.findViewById(R.id.RegistrationButtonRegister));
		assertEquals(Phone.string(R.string.RegistrationActivity_CheckParametersDifferentPassword), ShadowToast.getTextOfLatestToast());

		Phone.type(form, R.id.RegistrationEditTextRepeatPassword, "secret");
		// The service refuses Phone.USER as taken, and the form stays open with the matching
		// VCCBError text.
		register(form);
		assertEquals(Phone.string(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse), dialogMessage());
		assertTrue(Phone.screen(main) instanceof RegistrationActivity);

		Phone.type(form, R.id.RegistrationEditTextUserName, "newuser");
		// A free name creates the account, signs it in and returns to Settings; the message names
		// the user and the chosen provider.
		register(form);
		assertEquals(Phone.string(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage, "newuser", "Dialer Basic"), dialogMessage());
		assertTrue(Phone.screen(main) instanceof SettingsActivity);
		assertEquals(IUserAccount.UserState.LoggedOn, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals("newuser", Phone.app().mUserControl.GetCurrentAccountInfo().sUserName);

		// the service asks the new account for the code it sent, and the code validates it
		Phone.app().mUserControl.IValidateVerificationCode(1);
		assertEquals(UserControl.ECreationState.Asking_Validate_Code, Phone.app().mUserControl.GetCreationState());
		Phone.app().mUserControl.CheckVerificationCode("1234");
		Phone.idle();
		assertEquals(UserControl.ECreationState.Created, Phone.app().mUserControl.GetCreationState());
	}

	@Test
	public void aProviderWithoutADescriptionIsListedForRegistration()
	{
		TabActivity main = Phone.start();
		// the service lists a provider without a description
		Phone.app().mUserControl.IUserAccountProviderListResult(0, 2, new int[] { 1, 4 }, new int[] { 10, 40 },
				new int[] { 100, 400 }, new String[] { "Dialer Basic", "" });
		ListView labels = (ListView) entry(main, R.string.LayoutSettings_ButtonTextNewUser).findViewById(R.id.ListViewSelectLabel);

		// Both providers are listed, with the empty name in row 0 although it came second in the
		// answer.
		assertEquals(2, labels.getAdapter().getCount());
		assertEquals("", ((TextView) rowView(labels, 0, R.id.TextViewProviderName)).getText().toString());
		assertEquals("Dialer Basic", ((TextView) rowView(labels, 1, R.id.TextViewProviderName)).getText().toString());
	}

	@Test
	public void forgotPasswordOpensTheBrowser()
	{
		TabActivity main = Phone.start();

		// Works without signing in: the Password entry only starts a VIEW intent.
		entry(main, R.string.LayoutSettings_ButtonTextPassword);

		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.voipservice.example/mobile/forgotpassword/index.php", browser.getDataString());
	}

	@Test
	public void shareOpensTheBrowserAtTheSiteAfterTheMessage()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		int[] entries = { R.string.LayoutSettings_ButtonTextFacebook, R.string.LayoutSettings_ButtonTextTwitter };
		// Paired with entries by index, because the query parameter that holds the link and the
		// one that holds the message differ per entry.
		String[][] parameters = { { "link", "description" }, { "url", "text" } };
		for (int i = 0; i < entries.length; i++)
		{
			entry(main, entries[i]);
			Uri shared = started().getData();
			String link = shared.getQueryParameter(parameters[i][0]);
			// The link must parse to a plain host made only of word characters, dots and hyphens.
			assertTrue(link, Uri.parse(link).getHost().matches("[\\w.-]+"));
			// The message must end with a space and the link minus its 7-character scheme, so a
			// link to host h with path /p needs text ending in " h/p".
			assertTrue(shared.getQueryParameter(parameters[i][1]).endsWith(" " + link.substring("http://".length())));
		}
	}

	@Test
	public void callerIdIsAddedVerifiedWithTheCodeAndChosen()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		ListView numbers = (ListView) entry(main, R.string.LayoutSettings_ButtonTextCallerID).findViewById(R.id.pnListViewPhoneList);
		// The last row is the entry for adding a number; its radio icon opens the add screen.
		click(rowView(numbers, numbers.getAdapter().getCount() - 1, R.id.pr_radio_icon));
		Activity cru = Phone.screen(main);
		Phone.type(cru, R.id.CRUNumberNr, "+31 6 1111 2222");
		click(cru.findViewById(R.id.CRUNumberButtonVerify));

		// The code prompt is an AlertDialog whose view is the EditText that takes the code.
		AlertDialog prompt = dialog();
		((EditText) shadowOf(prompt).getView()).setText("0000");
		click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
		// A wrong code brings a new prompt whose message names the rejected code, and the correct
		// code is typed into that new dialog.
		assertEquals(Phone.string(R.string.PhoneNumbersActivity_showCodePromptMessageIncorrect, "0000"), shadowOf(dialog()).getMessage());
		((EditText) shadowOf(dialog()).getView()).setText("1234");
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

		numbers = (ListView) Phone.screen(main).findViewById(R.id.pnListViewPhoneList);
		// The verified number comes first in the rebuilt list. Choosing it makes it the caller ID
		// exactly as typed, spaces included.
		assertEquals(View.VISIBLE, rowView(numbers, 0, R.id.phone_verified).getVisibility());
		click(rowView(numbers, 0, R.id.pr_radio_icon));
		assertEquals("+31 6 1111 2222", Phone.app().mUserControl.GetCallerId());
	}

	@Test
	public void addNowForACallbackNumberOpensTheAddScreenOverTheCallerIds()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		entry(main, R.string.LayoutSettings_ButtonTextCallerID);
		// The Caller ID screen is already open in its tab, and the call is then started from tab 2
		// in callback mode.
		Activity numpad = Phone.tab(main, 2);
		click(numpad.findViewById(R.id.layout_numpad_relativelayout_callback));
		Phone.type(numpad, R.id.number, "0201234567");
		click(numpad.findViewById(R.id.imagebuttoncall));

		// Confirming the offer to add the number now switches to tab 3 and opens the add screen
		// over the Caller ID list opened before.
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertTrue(Phone.screen(main) instanceof CruPhoneActivity);
	}

	@Test
	public void buyCreditListsTheMarketProductsAndAnUnpaidPurchaseOffersTheAccountWebsite()
	{
		TabActivity main = Phone.start();
		Phone.logOn();

		click(Phone.screen(main).findViewById(R.id.ButtonSettingsBuyCredit));
		Activity products = Phone.screen(main);
		assertTrue(products instanceof InAppPurchaseActivity);
		((TabGroupActivity) products.getParent()).onBackPressed();
		// Once this round has run, going back from the product list has marked the buy-credit
		// request as cancelled.
		Phone.idle();
		assertTrue(Phone.app().mUserControl.GetBuyCredit().IsCancelled());

		click(Phone.screen(main).findViewById(R.id.ButtonSettingsBuyCredit));
		ListView list = (ListView) Phone.screen(main).findViewById(R.id.ListViewSelectProduct);
		assertEquals("\u20AC 5.00 " + Phone.string(R.string.InAppPurchaseActivity_Credit), ((TextView) rowView(list, 0, R.id.TextViewProductDescription)).getText().toString());
		// Tapping the first product fails the purchase in this run. The failure dialog then offers
		// the website, and the title bar shows the balance.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Phone.idle();
		assertEquals(Phone.string(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure), shadowOf(dialog()).getTitle());
		assertEquals("The purchase failed. Buy credit on the website instead?", shadowOf(dialog()).getMessage().toString());
		assertEquals("EUR 5.00", Phone.text(main, R.id.TitleBarExtraText));
		// Accepting opens the account web page for the signed-in user through a VIEW intent.
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Intent website = started();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertTrue(website.getDataString(), website.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/account\\?user=demo"));
	}

	@Test
	public void aSignInWithoutNetworkSignsInOnceTheNetworkIsBack()
	{
		TabActivity main = Phone.start();
		ConnectivityManager connectivity = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// The current network is saved and then removed, so the sign-in finds no connection and
		// sets NoInternet.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SettingsActivity settings = signIn(main, Phone.PASSWORD);
		assertEquals(IUserAccount.UserState.NoInternet, Phone.app().mUserControl.GetCurrentUserState());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// With the saved network back, the same Login button signs in on this tap, without
		// reopening the screen.
		click(settings.findViewById(R.id.ButtonSettingsLogin));
		assertEquals(IUserAccount.UserState.LoggedOn, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.LinearLayoutLoggedIn).getVisibility());
	}

	@Test
	public void diagnoseShowsTheStepsAndMailsTheReportOfAFailedTest()
	{
		TabActivity main = Phone.start();
		Activity diagnose = entry(main, R.string.LayoutSettings_ButtonTextDiagnose);
		// The send button becomes visible when the test finishes, which ends the wait.
		idleUntil(() -> diagnose.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility() == View.VISIBLE);

		assertTrue(shownText(diagnose, R.id.LayoutDiagnoseTextViewDiagnose).toString().contains("Connection to the test server failed"));
		// OK stays hidden after a failed test, so only sending the report is offered.
		assertEquals(View.GONE, diagnose.findViewById(R.id.LayoutDiagnoseButtonOk).getVisibility());
		click(diagnose.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose));

		// The started intent wraps the mail in EXTRA_INTENT, as Intent.createChooser does, and the
		// mail body carries the event log.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("LAST 70 EVENTS"));
		assertTrue(Phone.screen(main) instanceof SettingsActivity);
	}

	@Test
	public void feedbackThatTheServiceRefusesCanBeRetriedAndIsThanked()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		Activity feedback = entry(main, R.string.LayoutSettings_ButtonTextFeedback);
		assertEquals(Phone.USER, shownText(feedback, R.id.Input_Username).toString());
		((Spinner) feedback.findViewById(R.id.Spinner_IssueType)).setSelection(1);
		// The blank text is sent and refused. The error dialog's positive button then resends the
		// text typed in the meantime.
		Phone.type(feedback, R.id.Input_Feedback, " ");

		click(feedback.findViewById(R.id.Button_SubmitFeedback));
		assertEquals(Phone.string(R.string.FeedbackActivity_ProgressError), dialogMessage());

		Phone.type(feedback, R.id.Input_Feedback, "Calls drop after a minute");
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Phone.string(R.string.FeedbackActivity_ThankYou), ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.screen(main) instanceof SettingsActivity);
	}

	@Test
	public void inviteAFriendNeedsACallerIdThenSendsTheInvitation()
	{
		TabActivity main = Phone.start();
		Phone.logOn();
		assertTrue(entry(main, R.string.LayoutSettings_ButtonTextFriendInvite) instanceof SettingsActivity);
		// Without a caller ID the entry stays on Settings, and the dialog gives the reason.
		assertTrue(dialogMessage().toString().contains(Phone.string(R.string.AppUserControl_PermissionNoCallerIdReason)));

		UserControl user = Phone.app().mUserControl;
		UserAccount.PhoneInfo number = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, "+31 6 1111 2222");
		// The number is set, verified and chosen directly on UserControl, with an idle round after
		// each request so that its result is in place before the next call.
		user.SetPhoneNumbers(new UserAccount.PhoneInfo[] { number });
		user.VerifyPhoneNr(number);
		Phone.idle();
		user.VerifyPhoneNrCode("1234");
		Phone.idle();
		// SetCallerId returns 0 for this verified number.
		assertEquals(0, user.SetCallerId(number.phoneNr, false));

		Activity invitation = entry(main, R.string.LayoutSettings_ButtonTextFriendInvite);
		Phone.type(invitation, R.id.invitation_edittext_text, "friend@example.com");
		click(invitation.findViewById(R.id.invitation_button_send));
		assertEquals(Phone.string(R.string.InvitationActivity_ThankAfterInvitation), ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.screen(main) instanceof SettingsActivity);
	}

	@Test
	public void exitFromTheMenuAsksAndStopsTheApp()
	{
		TabActivity main = Phone.start();

		shadowOf((Activity) main).clickMenuItem(R.id.menu_exit);
		Phone.idle();
		assertEquals(Phone.string(R.string.AppUserControl_RequestExitDialogTitle), shadowOf(dialog()).getTitle());
		// The menu only asks; the activity is not finishing until the dialog is confirmed.
		assertFalse(main.isFinishing());
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

		// Confirming both stops the engine and finishes the main activity.
		assertEquals(VCCBControl.EVCCBState.Stopped, Phone.app().mVCCBControl.GetVCCBState());
		assertTrue(main.isFinishing());
	}
}
