/*
 * Settings screen for signing in and reaching account options, shown as a child of a
 * TabGroupActivity. onCreate binds the views and listeners and builds the option list. After that,
 * onResume and three broadcast receivers call update(). update() runs under the global CLock and
 * reads the account state from the application's UserControl. From that state it switches between
 * the login form and the logged-in panel, shows or hides the connecting overlay and its frame
 * animation, sets up the logout title bar, and drives the buy-credit dialogs. The login button
 * sets mUserIsTryingToLogin so that the next final state is reported to the user exactly once.
 */
package com.symemex;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

/**
 * Runs inside a TabGroupActivity: getParent() is cast to it to start child screens, and it is also
 * used as the context for dialogs and list rows.
 */
public class SettingsActivity extends MobileApplicationActivity
{
	public static SettingsActivity instance;

	private Button mButtonLogin;
	private EditText mEditTextPassword;
	private TextView textViewCallerId;
	private LinearLayout mLayoutLogin, mLayoutLoggedIn;
	private TextView mTextViewCurrentUser, mTextViewCurrentLabel;
	private Button mButtonBuyCredit,
			mOverlayDiagnoseButton, mOverlayFeedbackButton;
	/**
	 * Non-null only while the buy-credit progress dialog exists. showBuyCreditProgress creates it
	 * only when it is null, and clearBuyCreditProgress or the dialog's cancel listener set it back
	 * to null, so repeated update() passes never stack dialogs.
	 */
	private ProgressDialog progressBarBuyCredit;
	/**
	 * Request code that onActivityResult matches before it reads the caller-id result.
	 */
	private final int REQUEST_CALLER_ID = 1;
	private EditText mEditTextUserName;
	private RelativeLayout mLayoutLoggingInOverlay;
	/**
	 * Set to true in onPause and back to false at the end of onResume.
	 */
	private boolean mPauzed = false;
	private TextView mTextViewLoggingInText;
	private String appName;
	/**
	 * Built once in onCreate from the app name and then used to fill the share links in the option
	 * list.
	 */
	private String mobileVoipSite, mobileVoipUrl, txtTwitter, txtFaceBook;
	/**
	 * Recomputed at the start of every update(): it is false for LoggedOn, LoggedOnFailed and
	 * NoInternet and true for every other state. While it is true, both update() and
	 * UpdateListView keep the login form and the pre-login options showing.
	 */
	private boolean vccbLoggingIn;

	private ListView mListView;
	private LabelAdapter mLabelAdapter;

	public SettingsActivity()
	{
		// Passes the settings menu resource and a flag on to MobileApplicationActivity.
		super(R.menu.menu_settings_activity, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Debug.Trace(this, "onCreate - Start");
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, or each lookup returns null.
		setContentView(R.layout.layout_settings);

		appName = getString(R.string.app_name);

		mobileVoipSite = "www." + appName + ".com/";
		mobileVoipUrl = "http://" + mobileVoipSite;

		txtTwitter = getResources().getString(R.string.twitter_Message) + mobileVoipSite;
		txtFaceBook = getResources().getString(R.string.facebook_Message) + mobileVoipSite;

		mLayoutLogin = (LinearLayout) findViewById(R.id.LinearLayoutLogin);
		mLayoutLoggedIn = (LinearLayout) findViewById(R.id.LinearLayoutLoggedIn);

		mOverlayDiagnoseButton = (Button) findViewById(R.id.LayoutSettings_Diagnose);
		mOverlayFeedbackButton = (Button) findViewById(R.id.LayoutSettings_Feedback);
		mEditTextPassword = (EditText) findViewById(R.id.EditTextSettingsPassword);
		mButtonLogin = (Button) findViewById(R.id.ButtonSettingsLogin);

		mTextViewCurrentUser = (TextView) findViewById(R.id.TextViewSettingsCurrentUser);
		mTextViewCurrentLabel = (TextView) findViewById(R.id.TextViewSettingsCurrentLabel);
		mButtonBuyCredit = (Button) findViewById(R.id.ButtonSettingsBuyCredit);
		mEditTextUserName = (EditText) findViewById(R.id.EditTextSettingsName);

		mLayoutLoggingInOverlay = (RelativeLayout) findViewById(R.id.LoggingInOverlay);
		mTextViewLoggingInText = (TextView) findViewById(R.id.LoggingInText);

		mListView = (ListView) findViewById(R.id.ListViewSettings);

		// Builds the first option list before update() has run. vccbLoggingIn is still false at
		// this point, so the choice between the two lists rests only on
		// UserShouldProvideCredentials and mUserIsTryingToLogin.
		UpdateListView();

		// Button: "Diagnose"
		this.mOverlayDiagnoseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The test is started with a text description of the proximity sensor before the
				// diagnose screen opens.
				getApp().mTestControl.StartTest(getProximitySensorInfo());

				Intent intent = new Intent(SettingsActivity.this.getParent(), DiagnoseActivity.class);
				((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("DiagnoseActivity", intent);
			}
		});

		// Button: "Feedback"
		this.mOverlayFeedbackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SettingsActivity.this.getParent(), FeedbackActivity.class);
				((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("FeedbackActivity", intent);
			}
		});

		mLayoutLoggingInOverlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Just catch the click so it doesn't pass through while the overlay is shown
			}
		});

		// Button: "login"
		this.mButtonLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				checkUserAccountChanged();
			}
		});

		// Button: "Buy Credit"
		this.mButtonBuyCredit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// StartBuyCredit runs under the same CLock that update() holds while it reads the
				// buy request, so the two never overlap. The finally block releases the lock even
				// if the call throws.
				if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.BuyCredit))
				{
					CLock.getInstance().myLock();
					try
					{
						getApp().mUserControl.StartBuyCredit();
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
				}
			}
		});

		this.mEditTextPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus wipes the field, which may hold the placeholder set by
				// updateUserAccount, so the user always types the password afresh. Losing focus
				// hides the soft keyboard.
				if (hasFocus)
				{
					SettingsActivity.this.mEditTextPassword.setText("");
				}
				else
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
				}
			}
		});

		mEditTextUserName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Focusing the user name also clears the password field, not the name field,
					// so any change of user starts with an empty password.
					SettingsActivity.this.mEditTextPassword.setText("");
				}
				else
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditTextUserName.getWindowToken(), 0);
				}
			}
		});

		mEditTextUserName.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// This also fires when updateUserAccount calls setText on the name. It is harmless
				// there because updateUserAccount sets the name first and the password second, so
				// the placeholder password survives.
				if (!mEditTextPassword.getText().toString().contentEquals(""))
				{
					// The old password is not valid any more; wipe it so that the user has
					// to type it again
					mEditTextPassword.setText("");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		// Initialize the loader images
		mLoaderImages[0] = R.drawable.loader_frame_1;
		mLoaderImages[1] = R.drawable.loader_frame_2;
		mLoaderImages[2] = R.drawable.loader_frame_3;
		mLoaderImages[3] = R.drawable.loader_frame_4;
		mLoaderImages[4] = R.drawable.loader_frame_5;
		mLoaderImages[5] = R.drawable.loader_frame_6;
		mLoaderImages[6] = R.drawable.loader_frame_7;
		mLoaderImages[7] = R.drawable.loader_frame_8;
		mLoaderImages[8] = R.drawable.loader_frame_9;
		mLoaderImages[9] = R.drawable.loader_frame_10;
		mLoaderImages[10] = R.drawable.loader_frame_11;
		mLoaderImages[11] = R.drawable.loader_frame_12;
		mLoaderImages[12] = R.drawable.loader_frame_13;
		mLoaderImages[13] = R.drawable.loader_frame_14;
		mLoaderImages[14] = R.drawable.loader_frame_15;
		mLoaderImages[15] = R.drawable.loader_frame_16;
		mLoaderImages[16] = R.drawable.loader_frame_17;
		// The view must be found before drawCurrentImage, which shows frame 0. The seventeen
		// assignments above fill the array exactly, since its length is IMAGE_CNT. Adding a frame
		// therefore needs IMAGE_CNT raised as well.
		mLoaderView = (ImageView) findViewById(R.id.LoggingInLoader);
		mCurrentLoaderImage = 0;
		drawCurrentImage();

		// Handles the caller-id redirect that the "Add now" buttons in the local-access dialogs
		// request. It opens PhoneNumbersActivity only if the user may manage caller IDs, and
		// otherwise does nothing.
		addRedirectionListener("com.symemex.REDIRECT.CALLER_ID", new MobileApplicationActivity.OnRedirectListener()
		{
			public void onRedirect()
			{
				Debug.Trace(this, "redirectionlistener - REDIRECT_TO_CALLER_ID");
				if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ManageCallerId))
				{
					Intent intent = new Intent(SettingsActivity.this.getParent(), PhoneNumbersActivity.class);
					((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("PhoneNumbersActivity", intent);
				}
			}
		});

		Debug.Trace(this, "onCreate - Einde");
	}

	private void showClearLocalAccessIdDialog(String message)
	{
		// The first button clears the default local access number by setting it to null and then
		// shows a toast. The second button has a null listener, so it only closes the dialog.
		getApp().mUserControl.ShowAlertDialog(
				getResources().getString(R.string.SettingsActivity_ShowAlertDialogClearTitle),
				message,
				new UserControl.Alert.Button(
						getResources().getString(R.string.Global_ButtonTextClear),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								getApp().mCommunicationControl.SetDefaultLocalAccessNumber(null);
								getApp().mUserControl.PopupToast(getResources().getString(
										R.string.SettingsActivity_ShowAlertDialogCleared),
										Toast.LENGTH_LONG);
							}
						}),
				new UserControl.Alert.Button(
						getResources().getString(R.string.Global_ButtonTextNoKeepIt),
						null));
	}

	public void UpdateBalanceInfo(String sBalanceInfo)
	{
		// Only logs the value. The balance on screen is taken from GetUserBalanceInformation
		// inside update().
		Debug.Trace(this, "UpdateBalanceInfo - sBalanceInfo=%s", sBalanceInfo);
	}

	public void UserStateChanged(IUserAccount.UserState eUserState)
	{
		switch (eUserState)
		{
		case LoggedOnFailed:
			break;
		case ReadyCalibrating:
			break;
		}
	}

	/**
	 * Refreshes the whole screen from a single snapshot of account info, user state and buy
	 * request. All three are read once, under CLock, so every branch below works from the same
	 * values. The order matters: vccbLoggingIn must be set before UpdateListView and the form
	 * switch use it.
	 */
	private void update()
	{
		CLock.getInstance().myLock();
		try
		{
			IUserAccount.UserAccountInfo cAccountData = getRunningApp().mUserControl.GetCurrentAccountInfo();
			IUserAccount.UserState eUserAccountState = getApp().mUserControl.GetCurrentUserState();

			UserControl.BuyCreditRequest buyRequest = getApp().mUserControl.GetBuyCredit();

			vccbLoggingIn = false;
			switch (eUserAccountState)
			{
			case LoggedOn:
			case LoggedOnFailed:
			case NoInternet:
				// Only these three states can end a login attempt, so a pending result is reported
				// only for them.
				checkTryingToLogIn(eUserAccountState);
				break;
			default:
				vccbLoggingIn = true;
				break;
			}

			// LoggedOff hides the overlay just as the logged-on states do. NoInternet shows the
			// overlay and starts the animation here, but the text switch below stops it again with
			// clearUpdate. The loader then stays on the frame that was drawn last. States not
			// listed here leave the overlay as it was.
			switch (eUserAccountState)
			{
			case LoggedOn:
			case LoggedOnFailed:
			case LoggedOff:
				mLayoutLoggingInOverlay.setVisibility(View.GONE);
				clearUpdate();
				break;

			case Connecting:
			case Disconnected:
			case LoggingOn:
			case LogonRequest:
			case StartCalibrating:
			case ReadyCalibrating:
			case NoInternet:
				mLayoutLoggingInOverlay.setVisibility(View.VISIBLE);
				drawNextUpdateLater();
				break;
			}

			// The diagnose and feedback buttons on the overlay appear only for NoInternet, the one
			// state where the overlay stays up without an animation.
			if (eUserAccountState == IUserAccount.UserState.NoInternet)
			{
				mOverlayDiagnoseButton.setVisibility(View.VISIBLE);
				mOverlayFeedbackButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mOverlayDiagnoseButton.setVisibility(View.GONE);
				mOverlayFeedbackButton.setVisibility(View.GONE);
			}

			// States not listed here, such as the calibrating and logon-request states, keep
			// whatever text the overlay showed before.
			switch (eUserAccountState)
			{
			case Connecting:
				mTextViewLoggingInText.setText(getResources().getString(
						R.string.SettingsActivity_UpdateLoggingInTextConnecting));
				break;
			case Disconnected:
				mTextViewLoggingInText.setText(getResources().getString(
						R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
				break;
			case LoggingOn:
				mTextViewLoggingInText.setText(getResources().getString(
						R.string.SettingsActivity_UpdateLoggingInTextLogging));
				break;
			case NoInternet:
				mTextViewLoggingInText.setText(getResources().getString(
						R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
				clearUpdate();
				break;
			}
			
			//update list view 
			UpdateListView();			

			// This condition is the same one UpdateListView uses. If either copy changes, the
			// other must change too, or the visible form and the option list will disagree.
			if (getApp().mUserControl.UserShouldProvideCredentials() || mUserIsTryingToLogin
					|| vccbLoggingIn)
			{
				mLayoutLogin.setVisibility(View.VISIBLE);
				mLayoutLoggedIn.setVisibility(View.GONE);

				// While signed out, the logout icon is disabled, has empty text, and is wired to
				// the no-op handler.
				getApp().mTabControl.SetTitleBar(
						TabControl.ETitleBarIcon.LogOut,
						TabControl.BarElementState.Disabled,
						this.mDummyHandler,
						"",
						this.mDummyHandler);

				if (cAccountData != null)
				{
					// Refills the fields from the stored account. The password shows only as a
					// placeholder, never as the stored value.
					updateUserAccount(cAccountData.sUserName, cAccountData.sPassword);
				}
			}
			else
			{
				// Both fields are about to be hidden, so the keyboard is dismissed for each of
				// them.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mEditTextUserName.getWindowToken(), 0);

				mLayoutLoggedIn.setVisibility(View.VISIBLE);
				mLayoutLogin.setVisibility(View.GONE);

				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit))
					mButtonBuyCredit.setVisibility(View.VISIBLE);
				else
					mButtonBuyCredit.setVisibility(View.GONE);

				getApp().mTabControl.SetTitleBar(
						TabControl.ETitleBarIcon.LogOut,
						TabControl.BarElementState.Enabled,
						this.mLogOutHandler,
						getApp().mUserControl.GetUserBalanceInformation(),
						this.mDummyHandler);

				// The user line is updated only when a non-empty name exists. The label line is
				// blank when the label is null or matches the one name excluded here.
				if ((cAccountData != null) && (cAccountData.sUserName != null)
						&& (cAccountData.sUserName.compareToIgnoreCase("") != 0))
				{
					mTextViewCurrentUser.setText(String.format(
							getResources().getString(R.string.SettingsActivity_UpdateDisplayCurrentUser),
							cAccountData.sUserName));
					String labelName = getApp().mUserControl.getLabelName();
					if (labelName != null && !labelName.contentEquals("BestVoipReselling"))
					{
						mTextViewCurrentLabel.setText(String.format(
								getResources().getString(R.string.SettingsActivity_UpdateDisplayCurrentLabel),
								labelName));
					}
					else
						mTextViewCurrentLabel.setText("");
				}
			}

			// Purchases are followed only while logged on. While the request is busy, a progress
			// dialog is shown. Once it is done, the dialog is removed and one outcome is chosen:
			// the in-app product screen, or, only for a request that is neither cancelled nor
			// already notified, either the website or an alert that depends on the state.
			if (eUserAccountState == IUserAccount.UserState.LoggedOn)
			{
				if (buyRequest != null)
				{
					if (buyRequest.IsBusy())
					{
						showBuyCreditProgress(
								getResources().getString(R.string.SettingsActivity_BuyCreditProgressTitle),
								getResources().getString(R.string.SettingsActivity_BuyCreditProgressMessage));
					}
					else
					{
						clearBuyCreditProgress();
						
						if (buyRequest.ShouldSelectInAppProduct()) {
							((TabGroupActivity) getParent()).startChildActivity("InAppPurchaseActivity", new Intent(getParent(), InAppPurchaseActivity.class));
						} else if ((false == buyRequest.IsCancelled()) && (false == buyRequest.WasUserNotified()))
						{
							/*
							 * a request cancelled by the user or already notified needs nothing more
							 */
							if (buyRequest.ShouldOpenWebsite()) 
							{
								getApp().mUserControl.OpenWebsite();
							}
							else 
							{							
								// Error and PurchaseFailed set a title and take the message from
								// GetReason, which leads to the website prompt below. PurchaseOk
								// shows its own notice and leaves the title null, so the website
								// prompt is skipped. Any other state shows nothing. Example:
								// PurchaseFailed with reason R gives the failure title and the
								// message "R " followed by the website sentence.
								String secondSentence = null;
								String message = null;
								String buttonOk = null;
								String buttonCancel = null;

								buttonOk = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
								buttonCancel = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

								switch (buyRequest.GetState())
								{
									case Error:
										secondSentence = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
										message = buyRequest.GetReason();
										break;

									case PurchaseFailed:
										secondSentence = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
										message = buyRequest.GetReason();
										break;

									case PurchaseOk:
										getApp().mUserControl.ShowAlertDialog(
												getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
												getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
												new UserControl.Alert.Button(
														buttonOk,
														null),
												null);
										break;
								}

								if (secondSentence != null)
								{
									/*
									 * ask the user before opening the web site to buy credit
									 */

									message = message + " " + getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Website);

									getApp().mUserControl.ShowAlertDialog(
											secondSentence,
											message,
											new UserControl.Alert.Button(
													buttonOk,
													new android.content.DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
														{
															getApp().mUserControl.OpenWebsite();
														}
													}),
											new UserControl.Alert.Button(
													buttonCancel,
													null));
								}
							}
							// Marks the request as handled, so the later update() passes triggered
							// by broadcasts do not show the same alert or open the site again.
							buyRequest.SetUserNotified();
						}
					}
				}
			}
			else
			{
				// Leaving the logged-on state, for example by signing out during a purchase,
				// cancels the pending request and removes its progress dialog.
				if ((buyRequest != null) && (false == buyRequest.IsCancelled()))
					buyRequest.Cancel();

				clearBuyCreditProgress();
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	public void updateUserAccount(String sUsername, String sPassword)
	{
		// Sets the baseline that checkUserAccountChanged compares against.
		this.sLastUsername = sUsername;

		// A placeholder replaces the password only when both values are non-empty. Example: ("u1",
		// "p1") leaves the baseline password "1234", while ("u1", "") leaves it empty. Leaving the
		// placeholder untouched therefore counts as an unchanged password later on.
		if ((sUsername != null) && (sUsername.compareTo("") != 0) && (sPassword != null)
				&& (sPassword.compareTo("") != 0))
		{
			this.sLastPassword = "1234"; // show dummy
		}
		else
		{
			this.sLastPassword = "";
		}

		// The name must be set before the password: setting the name fires the text watcher, which
		// clears the password field.
		mEditTextUserName.setText(sUsername);
		mEditTextPassword.setText(this.sLastPassword);
	}

	private void setUserTryingToLogin()
	{
		// The guard keeps repeated login clicks from starting extra animation chains. It also
		// makes sure the flag is raised only once per attempt.
		if (mUserIsTryingToLogin == false)
		{
			drawNextUpdateLater();
			mLayoutLoggingInOverlay.setVisibility(View.VISIBLE);
			mUserIsTryingToLogin = true;
		}
	}

	/**
	 * Acts only while a login started here is pending. For each final state it reports the outcome
	 * once, clears the flag and stops the loader animation, so later passes in the same state stay
	 * quiet.
	 */
	private void checkTryingToLogIn(IUserAccount.UserState eUserAccountState)
	{
		if (mUserIsTryingToLogin == true)
		{
			switch (eUserAccountState)
			{
			case LoggedOn:
				reportLoginResult(true, "");
				mUserIsTryingToLogin = false;
				clearUpdate();
				break;
			case LoggedOnFailed:
				reportLoginResult(
						false,
						getResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed));
				mUserIsTryingToLogin = false;
				clearUpdate();
				break;
			case NoInternet:
				reportLoginResult(
						false,
						getResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet));
				mUserIsTryingToLogin = false;
				clearUpdate();
				break;
			}
		}
	}

	/**
	 * On success it shows a long toast. On failure it shows a modal alert with the reason and an
	 * OK button, built on the parent activity the way the other dialogs here are. It returns true
	 * in both cases.
	 */
	public boolean reportLoginResult(boolean bUserAccountWasCorrect, String sReason)
	{
		if (bUserAccountWasCorrect)
		{
			Toast.makeText(
					SettingsActivity.this,
					getResources().getString(R.string.SettingsActivity_UpdatereportLoginResultSuccess),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			AlertDialog.Builder adb;

			adb = new AlertDialog.Builder(SettingsActivity.this.getParent());
			adb.setTitle(getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
			adb.setMessage(sReason);
			adb.setPositiveButton(getResources().getString(R.string.Global_ButtonTextOk), null);
			adb.show();
		}
		return (true);
	}

	private void checkUserAccountChanged()
	{
		// Without the LogIn permission, the button only triggers a connectivity check.
		if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogIn))
		{
			String sCurrentUsername = mEditTextUserName.getText().toString();
			String sCurrentPassword = mEditTextPassword.getText().toString();

			// Newlines and tabs are removed and outer spaces trimmed from both values, so pasted
			// text compares the same as typed text.
			sCurrentUsername = sCurrentUsername.replaceAll("\n", "");
			sCurrentUsername = sCurrentUsername.replaceAll("\t", "");
			sCurrentUsername = sCurrentUsername.trim();
			sCurrentPassword = sCurrentPassword.replaceAll("\n", "");
			sCurrentPassword = sCurrentPassword.replaceAll("\t", "");
			sCurrentPassword = sCurrentPassword.trim();

			// Not the same (no blank)
			if ((((sLastUsername != null) && (sLastUsername.equalsIgnoreCase(sCurrentUsername) == false)) || ((sLastPassword != null) && (sLastPassword
					.compareTo(sCurrentPassword) != 0)))
					&& ((sCurrentUsername != null) && (sCurrentUsername.equalsIgnoreCase("") == false))
					&& ((sCurrentPassword != null) && (sCurrentPassword.equalsIgnoreCase("") == false)))
			{
				// The baseline is updated before the engine call, so pressing the button again
				// with the same values goes to the retry branch and does not change the account a
				// second time.
				sLastUsername = sCurrentUsername;
				sLastPassword = sCurrentPassword;

				if (!getRunningApp().mUserControl.SetChangedUserAccount(
						sCurrentUsername,
						sCurrentPassword,
						"",
						"",
						-1,
						"",
						-1))
				{
					// When the account was not replaced, sign-in is started directly. The overlay
					// appears only if StartSignIn returns 0.
					if (getRunningApp().mUserControl.StartSignIn(sCurrentUsername) == 0)
						setUserTryingToLogin();
				}
				else
				{
					// The engine logs the new account on itself: the overlay shows till its result.
					setUserTryingToLogin();
				}
			}
			else
			{
				// We also want to force login when the same user chooses to retry
				if (getRunningApp().mUserControl.StartSignIn(sCurrentUsername) == 0)
					setUserTryingToLogin();
			}
		}
		else
		{
			getApp().mConnectivityControl.CheckConnectivity();
		}
	}

	/**
	 * onPause cancels the animation chain. If a login is still pending, the chain is restarted
	 * here, but only when no frame is queued. update() then catches up on any broadcasts that were
	 * ignored while the screen was hidden.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mUserIsTryingToLogin)
		{
			if (updatePending() == false)
				updateLater();
		}
		update();
		this.mPauzed = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mPauzed = true;

		// Cancels the queued frame so the handler stops animating a view that is not on screen.
		if (updatePending() == true)
			clearUpdate();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * All three broadcasts (balance, user state and buy-credit progress) lead to the same full
	 * update(). Each is ignored while the screen is not visible, and onResume makes up for that.
	 */
	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			public void receive(Intent intent)
			{
				// We MAY receive messages when we no longer are the visible activity in this thread
				if (isVisible())
					update();
			}
		});
		broadcastSubscription.Add("com.symemex.BroadCastId.CURRENT_USER_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			public void receive(Intent intent)
			{
				// We MAY receive messages when we no longer are the visible activity in this thread
				if (isVisible())
					update();
			}
		});
		broadcastSubscription.Add("com.symemex.BroadCastId.BUY_CREDIT_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			public void receive(Intent intent)
			{
				if (isVisible())
					update();
			}
		});
	}

	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Only a RESULT_OK reply to REQUEST_CALLER_ID with a non-empty "nr" extra has an effect.
		// It sets the caller ID, passing false as the second argument, and then shows the value
		// read back from UserControl.
		switch (requestCode)
		{
		case REQUEST_CALLER_ID:
			if (resultCode == RESULT_CANCELED)
			{
			}
			else if (resultCode == RESULT_OK)
			{
				switch (requestCode)
				{
				case REQUEST_CALLER_ID:
				case REQUEST_CALLER_ID * 2:
					if (data.getStringExtra("nr").compareToIgnoreCase("") != 0)
					{
						getApp().mUserControl.SetCallerId(data.getStringExtra("nr"), false);
						textViewCallerId.setText(getApp().mUserControl.GetCallerId());
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Raised by setUserTryingToLogin and lowered in checkTryingToLogIn. While it is up, the login
	 * form and the pre-login list stay shown.
	 */
	private boolean mUserIsTryingToLogin = false;

	/**
	 * Must equal the number of loader frames assigned in onCreate, because drawNext wraps at
	 * IMAGE_CNT - 1.
	 */
	private final int IMAGE_CNT = 17;

	private ImageView mLoaderView;
	private int mCurrentLoaderImage = 0;
	private int mLoaderImages[] = new int[IMAGE_CNT];
	private Handler mLoaderHandler = new Handler();
	/**
	 * Holds the queued frame runnable and is non-null exactly while one is scheduled.
	 * updatePending and updateLater both rely on this.
	 */
	private Runnable mProgressDraw = null;

	private void clearUpdate()
	{
		// Removes the queued frame and moves the index to the last frame without drawing it. The
		// next drawNext then wraps to frame 0: 16 becomes 17, which is greater than 16, so it
		// resets to 0. A restarted animation therefore always begins at the first frame.
		mLoaderHandler.removeCallbacks(mProgressDraw);
		mCurrentLoaderImage = IMAGE_CNT - 1;
		mProgressDraw = null;
	}

	private boolean updatePending()
	{
		return (mProgressDraw != null);
	}

	private void drawCurrentImage()
	{
		mLoaderView.setImageResource(mLoaderImages[mCurrentLoaderImage]);
	}

	private void drawNext()
	{
		// Advances one frame and wraps after the last one. Example: index 16 goes to 0, and index
		// 3 goes to 4.
		++mCurrentLoaderImage;
		if (mCurrentLoaderImage > (IMAGE_CNT - 1))
			mCurrentLoaderImage = 0;

		drawCurrentImage();
	}

	private void updateLater()
	{
		// Schedules at most one frame at a time, 100 ms ahead. The runnable clears the field
		// before calling drawNextUpdateLater, so that call can queue the next frame. The chain
		// keeps running until clearUpdate: 17 frames at 100 ms each is 1.7 s per loop.
		if (mProgressDraw == null)
		{
			mProgressDraw = new Runnable()
			{
				public void run()
				{
					mProgressDraw = null;
					drawNextUpdateLater();
				}
			};
			mLoaderHandler.postDelayed(mProgressDraw, 100);
		}
	}

	private void drawNextUpdateLater()
	{
		// If a frame is already queued, this still draws the next image but does not start a
		// second chain.
		drawNext();
		updateLater();
	}

	// proximity sensor info
	@SuppressLint("NewApi")
	private String getProximitySensorInfo()
	{
		// Describes the first proximity sensor in the list as one line of text. getMinDelay is
		// only available from Gingerbread on, so it is printed only there. With no sensor the
		// default text is returned, and any exception while reading the values gives a separate
		// fallback text.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		@SuppressWarnings("deprecation")
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		String result = "No proximity sensor detected";
		if (sensorList.size() > 0)
		{
			Sensor s = sensorList.get(0);
			if (s != null)
			{
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					{
						result = String.format(
								"ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f" +
										" resolution=%f type=%d vendor=%s version=%d}",
								s.getMaximumRange(), s.getMinDelay(), s.getName(), s.getPower(),
								s.getResolution(), s.getType(), s.getVendor(), s.getVersion());
					}
					else
					{
						result = String.format(
								"ProximitySensor{maxRange=%f name=%s power=%f resolution=%f " +
										"type=%d vendor=%s version=%d}",
								s.getMaximumRange(), s.getName(), s.getPower(),
								s.getResolution(), s.getType(), s.getVendor(), s.getVersion());
					}
				}
				catch (Exception e)
				{
					result = "getSensorList() returned a sensor, but no valid values could be read";
				}
			}
		}

		return result;
	}

	/**
	 * The credentials last shown or submitted, which checkUserAccountChanged compares with the
	 * fields. The password may be the placeholder set by updateUserAccount.
	 */
	private String sLastUsername = "";
	private String sLastPassword = "";

	private void clearBuyCreditProgress()
	{
		// Does nothing when no dialog exists. Otherwise it dismisses a visible dialog and drops
		// the reference either way, so the next showBuyCreditProgress builds a new one.
		if (progressBarBuyCredit != null)
		{
			if (progressBarBuyCredit.isShowing())
				progressBarBuyCredit.dismiss();

			progressBarBuyCredit = null;
		}
	}

	private void showBuyCreditProgress(String title, String info)
	{
		if (progressBarBuyCredit == null)
		{
			// An indeterminate dialog the user can cancel. Cancelling it drops the reference and,
			// under CLock, cancels the current buy request if it is not already cancelled, so
			// update() will then take the cancelled path.
			progressBarBuyCredit = ProgressDialog.show(
					getParent(),
					title,
					info,
					true,
					true,
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							CLock.getInstance().myLock();
							progressBarBuyCredit = null;
							try
							{
								UserControl.BuyCreditRequest cRequest = getApp().mUserControl.GetBuyCredit();
								if ((cRequest != null) && (!cRequest.IsCancelled()))
									cRequest.Cancel();
							}
							finally
							{
								CLock.getInstance().myUnlock();
							}
						}
					});
		}
	}

	/**
	 * Extra entries appended to the number list. The click handler matches them by reference to
	 * these constants, which works because these same objects are the ones placed in the array.
	 */
	private static final String ClearCurrentID = "Clear current";
	private static final String NotListed = "Not listed";

	private void setDefaultLocalAccessId()
	{
		// Four cases. An empty list with a current default offers to clear it. An empty list with
		// no default offers to add a number through the caller-id redirect. A non-empty list with
		// no default opens the picker at once. A non-empty list with a default first asks whether
		// to change it. Example: list [A, B] with default A leads to a picker showing A, B, "Not
		// listed" and "Clear current".
		ArrayList<String> possibleNumbers = getApp().mUserControl.GetLocalAccessPhoneNumbers();
		final String currentDefault = getApp().mCommunicationControl.GetDefaultLocalAccessNumber();
		final String missingPhoneNumberMessage =
				getResources().getString(R.string.SettingsActivity_SetDefaultLocalAccessIdMissingNumberMessage);

		if (possibleNumbers == null || possibleNumbers.size() == 0)
		{
			if (!(currentDefault == null
					|| currentDefault.contentEquals("")))
			{
				showClearLocalAccessIdDialog(String.format(
						getResources().getString(R.string.SettingsActivity_ShowAlertDialogClearMessage),
						currentDefault));
			}
			else
			{
				getApp().mUserControl.ShowAlertDialog(
						getResources().getString(R.string.Global_DialogTitleHint),
						missingPhoneNumberMessage,
						new UserControl.Alert.Button(
								getResources().getString(R.string.Global_ButtonTextAddNow),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// The request targets the caller-id redirect handled by
										// the listener registered in onCreate, with the settings
										// redirect pushed onto it before it is submitted.
										TabControl.RedirectionRequest cRequest = getApp().mTabControl.CreateRedirection(
												"com.symemex.REDIRECT.CALLER_ID",
												null);
										cRequest.Push("com.symemex.REDIRECT.SETTINGS", null);
										getApp().mTabControl.RequestRedirection(cRequest);
									}
								}),
						new UserControl.Alert.Button(
								getResources().getString(R.string.Global_ButtonTextLater),
								null));
			}
		}
		else
		{
			// Add an entry for when the wanted number is not listed,
			// and one that clears the current number
			possibleNumbers.add(NotListed);

			if (currentDefault == null || currentDefault.contentEquals(""))
			{
				setLocalAccessId(possibleNumbers, missingPhoneNumberMessage, currentDefault);
			}
			else
			{
				possibleNumbers.add(ClearCurrentID);

				getApp().mUserControl.ShowAlertDialog(
						getResources().getString(R.string.SettingsActivity_ShowAlertDialogChangeTitle),
						String.format(
								getResources().getString(R.string.SettingsActivity_ShowAlertDialogChangeMessage),
								currentDefault),
						new UserControl.Alert.Button(
								getResources().getString(R.string.Global_ButtonTextYes),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										setLocalAccessId(possibleNumbers, missingPhoneNumberMessage, currentDefault);
									}
								}),
						new UserControl.Alert.Button(
								getResources().getString(R.string.Global_ButtonTextNoKeepIt),
								null));
			}
		}
	}

	private void setLocalAccessId(
			final ArrayList<String> possibleNumbers,
			final String missingPhoneNumberMessage,
			final String currentDefault)
	{
		// The array fixes the order of the entries, so the index passed to onClick maps straight
		// back to the chosen string.
		final String[] numbers = new String[possibleNumbers.size()];
		possibleNumbers.toArray(numbers);
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(getResources().getString(R.string.SettingsActivity_setLocalAccessIdDialogTitle));
		builder.setItems(numbers, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String selected = numbers[which];

				if (selected == ClearCurrentID)
				{
					showClearLocalAccessIdDialog(String.format(
							getResources().getString(R.string.SettingsActivity_setLocalAccessIdDialogMessage),
							currentDefault));
				}
				else if (selected == NotListed)
				{
					getApp().mUserControl.ShowAlertDialog(
							getResources().getString(R.string.Global_DialogTitleHint),
							missingPhoneNumberMessage,
							new UserControl.Alert.Button(
									getResources().getString(R.string.Global_ButtonTextAddNow),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											TabControl.RedirectionRequest cRequest = getApp().mTabControl.CreateRedirection(
													"com.symemex.REDIRECT.CALLER_ID",
													null);
											cRequest.Push("com.symemex.REDIRECT.SETTINGS", null);
											getApp().mTabControl.RequestRedirection(cRequest);
										}
									}),
							new UserControl.Alert.Button(
									getResources().getString(R.string.Global_ButtonTextLater),
									null));
				}

				else
				{
					// Any real number picked becomes the default local access number, followed by
					// a short confirmation toast.
					getApp().mCommunicationControl.SetDefaultLocalAccessNumber(selected);
					getApp().mUserControl.PopupToast(
							getResources().getString(R.string.SettingsActivity_setLocalAccessIdDialogThankYou),
							Toast.LENGTH_SHORT);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked()
		{
			// Signing out also clears the password field so the placeholder does not stay visible.
			// The change of state then arrives as a broadcast, and update() switches back to the
			// login form.
			if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut))
			{
				getApp().mUserControl.SignOut();
				mEditTextPassword.setText("");
			}
			return false;
		}
	};

	/**
	 * No-op handler used for the disabled logout icon and for the second title-bar slot.
	 */
	private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked()
		{
			return false;
		}
	};

	/**
	 * Rebuilds the option list from scratch on every call. The signed-out set holds new user,
	 * password, diagnose and feedback. The signed-in set holds caller ID, local access, diagnose,
	 * Facebook, Twitter, invite and feedback. Each row is added only if its PermissionControl flag
	 * allows it, and several rows check a UserControl permission again when clicked.
	 */
	private void UpdateListView()
	{
		ArrayList<ListViewElements> labelAdapterList = new ArrayList<ListViewElements>();
	
		if (getApp().mUserControl.UserShouldProvideCredentials() || mUserIsTryingToLogin
					|| vccbLoggingIn)
		{
			// New User icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sign_up))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextNewUser,
						R.drawable.setting_icons_android_new_user, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								v.setBackgroundResource(android.R.drawable.list_selector_background);
								if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.CreateUser))
								{
									Intent intent = new Intent(SettingsActivity.this.getParent(), SelectLabelActivity.class);
									((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("SelectLabelActivity", intent);
								}
							}
						}));

			// Password Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_password))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextPassword,
						R.drawable.setting_icons_android_password, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								v.setBackgroundResource(android.R.drawable.list_selector_background);
								if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ForgotPassword))
								{
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
											.parse("https://www.voipservice.example/mobile/forgotpassword/index.php"));
									startActivity(myIntent);
								}
							}
						}));

			// Diagnose Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.diagnose))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextDiagnose,
						R.drawable.setting_icons_android_diagnose, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								getApp().mTestControl.StartTest(getProximitySensorInfo());
								Intent intent = new Intent(SettingsActivity.this.getParent(), DiagnoseActivity.class);
								((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("DiagnoseActivity", intent);
							}
						}));

			// Feedback Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.feedback))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextFeedback,
						R.drawable.setting_icons_android_feedback, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(SettingsActivity.this.getParent(), FeedbackActivity.class);
								((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("FeedbackActivity", intent);
							}
						}));
		}
		else
		{
			// Caller Id Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.caller_id))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextCallerID,
						R.drawable.setting_icons_android_caller_id, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								v.setBackgroundResource(android.R.drawable.list_selector_background);
								if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ManageCallerId))
								{
									Intent intent = new Intent(SettingsActivity.this.getParent(), PhoneNumbersActivity.class);
									((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("PhoneNumbersActivity", intent);
								}
							}
						}));
						
			// Local access Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.local_access))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextLocalAccess,
										R.drawable.call_type_option_local, new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												v.setBackgroundResource(android.R.drawable.list_selector_background);
												Intent intent = new Intent(SettingsActivity.this.getParent(),  LocalAccessActivity.class);
												((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("LocalAccessActivity", intent);
											}
										}));
						
			// Diagnose Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.diagnose))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextDiagnose,
						R.drawable.setting_icons_android_diagnose, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								getApp().mTestControl.StartTest(getProximitySensorInfo());
								Intent intent = new Intent(SettingsActivity.this.getParent(), DiagnoseActivity.class);
								((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("DiagnoseActivity", intent);
							}
						}));
			
			// Facebook icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.facebook))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextFacebook,
						R.drawable.setting_icons_android_facebook, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								v.setBackgroundResource(android.R.drawable.list_selector_background);
								// Opens a feed dialog in the browser. The link and the redirect
								// target are both mobileVoipUrl, and the description is the
								// Facebook message with the site appended.
								Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://m.facebook.com/dialog/feed?app_id="
												+ getResources().getString(R.string.facebook_id) + "&" + "link=" + mobileVoipUrl
												+ "&description=" + txtFaceBook + "&" + "redirect_uri=" + mobileVoipUrl + "&"
												+ "display=touch"));
								startActivity(myIntent);
							}
						}));

			// Twitter Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.twitter))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextTwitter,
						R.drawable.setting_icons_android_twitter, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								v.setBackgroundResource(android.R.drawable.list_selector_background);
								// Opens a share page with mobileVoipUrl as the url, the Twitter
								// message as the text and the app name as the via value.
								Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://www.twitter.com/share?url=" + mobileVoipUrl + "&text=" + txtTwitter + "&via="
												+ appName));

								startActivity(myIntent);
							}
						}));
			
			// Invite friend Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.invite_friend))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextFriendInvite,
						R.drawable.setting_icons_android_invite_friend, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								v.setBackgroundResource(android.R.drawable.list_selector_background);
								if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendInvitations))
								{
									Intent intent = new Intent(SettingsActivity.this.getParent(), InvitationActivity.class);
									((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("InvitationActivity", intent);
								}
							}
						}));
						
						
			// Feedback Icon
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.feedback))
				labelAdapterList.add(new ListViewElements(R.string.LayoutSettings_ButtonTextFeedback,
						R.drawable.setting_icons_android_feedback, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(SettingsActivity.this.getParent(), FeedbackActivity.class);
								((TabGroupActivity) SettingsActivity.this.getParent()).startChildActivity("FeedbackActivity", intent);
							}
						}));
		}
		
		// A new adapter is created on every rebuild, so the rows always match the list built just
		// above.
		mLabelAdapter = new LabelAdapter(getParent());
		// setEntries must come before setAdapter, because mEntryList is null until then and
		// getCount would fail.
		mLabelAdapter.setEntries(labelAdapterList);
		mListView.setAdapter(mLabelAdapter);
		
		// A row tap calls the listener stored in that row's entry and passes the tapped row view,
		// which some listeners use to reset its background.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListViewElements lvv =(ListViewElements) mLabelAdapter.getItem(position);
				lvv.onClickListner.onClick(view);
			}
		});
	}

	/**
	 * One settings row: a string resource for the label, a drawable for the icon, and the action
	 * to run when the row is tapped.
	 */
	class ListViewElements
	{
		int SettingDescriptionID;
		int ImageID;
		View.OnClickListener onClickListner;

		public ListViewElements(int textID, int imageID, View.OnClickListener onclickListner)
		{
			this.SettingDescriptionID = textID;
			this.ImageID = imageID;			
			this.onClickListner = onclickListner;
		}
	}

	/**
	 * Serves rows from the list passed to setEntries. The constructor ignores its context, and
	 * getItemId returns the position itself.
	 */
	public class LabelAdapter extends BaseAdapter
	{
		private List<ListViewElements> mEntryList = null;

		public LabelAdapter(Context context) {}

		public void setEntries(List<ListViewElements> labelAdapterList)
		{
			this.mEntryList = labelAdapterList;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when one is passed in and inflates a new one otherwise. The
			// text and icon are always rebound, so reused rows never keep old content.
			View v = convertView;
			if (v == null)
			{
				final LayoutInflater inflater = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_item_settings, null);
			}

			final ListViewElements entry = mEntryList.get(position);
			final TextView display_name_text = (TextView) v.findViewById(R.id.ListSettings_Text);
			ImageView display_name_icon = (ImageView) v.findViewById(R.id.ListSettings_Image);
			display_name_text.setText(getResources().getString(entry.SettingDescriptionID));
			display_name_icon.setImageResource(entry.ImageID);
			return v;
		}

		public int getCount()
		{
			return mEntryList.size();
		}

		public Object getItem(int position)
		{
			return mEntryList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
	}
}
