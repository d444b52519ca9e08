/*
 * Drives the main tabbed screen, switching between a SIP sign-in form and the tab content
 * according to the permission control and the UI state reported by the user control. onCreate
 * wires the form's views and listeners and builds the tabs. onResume, the SIP_PROVIDERS_UPDATE
 * broadcast and UIStateChanged all lead into drawScreen, which reads the UI state between CLock
 * myLock and myUnlock calls. drawScreen fills the form from stored values only once a provider
 * list is available, and shows a cancelable progress dialog until then. Tab order, the saved
 * current tab and full-screen hiding of the whole frame are also handled here.
 */
package com.symemex;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MeasuringFrameLayout;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.MobileApplicationTabActivity;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.UserControl;

/**
 * Implements MeasuringFrameLayout.Listener only to pass soft-keyboard notifications from the
 * full-screen frame on to the tab control.
 */
public class MobileVoipActivity extends MobileApplicationTabActivity implements MeasuringFrameLayout.Listener
{
	// LOCAL GENERAL VARIABLES

	private EditText							mSipLoginUsernameEditText;
	private EditText							mSipLoginPasswordEditText;
	private Spinner								mSipLoginProviderSpinner;
	private EditText							mSipLoginSipServerEditText;
	private TextView							mSipLoginMore;
	private EditText							mSipLoginProxyEditText;
	private EditText							mSipLoginPortEditText;
	private Button								mSipLoginLoginButton;
	private TextView							mSipLoginState;
	private LinearLayout						mSipCustomServerLinearLayout;
	private LinearLayout						mSipCustomServerMoreLinearLayout;
	/**
	 * drawScreen makes one of mSignin and mTheApplication VISIBLE and the other GONE in each UI
	 * state it handles.
	 */
	private RelativeLayout						mSignin;
	private LinearLayout						mTheApplication;

	/**
	 * Root frame that hideScreen hides and shows; its listener is this activity.
	 */
	private MeasuringFrameLayout				mFullScreenFrame;

	// Progress dialog shown while the SIP provider list is retrieved
	ProgressDialog								mProgress;

	/**
	 * Logo image on the sign-in form; a long press on it opens TestSettingActivity.
	 */
	private ImageView							mHiddenAction;

	private ImageView							mActionBarIcon;

	/**
	 * Provider name taken from the UI state when the form is first filled, then compared
	 * case-sensitively with the spinner entries to choose the selection.
	 */
	String										mSelectedProvider						= null;

	/**
	 * Stays false until drawScreen has filled the login form from the UI state with a filled
	 * provider spinner. It is set back to false whenever the full app is shown, so the next login
	 * screen is filled again.
	 */
	boolean										mInitialLayoutDrawn					= false;
	/**
	 * Prevents stacked blocking alerts: set when one is shown, and cleared by its OK button and on
	 * each onResume.
	 */
	boolean										mAlertDialogIsShowing					= false;
	/**
	 * Set once the user control returns a non-empty provider list; after that
	 * fillSipProviderSpinner does nothing.
	 */
	boolean										mSipProviderSpinnerFilled				= false;
	/**
	 * Lets hideScreen ignore repeated requests for the state the frame is already in.
	 */
	boolean										mScreenIsHidden							= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Makes the first LoginScreen pass of drawScreen fill the form from the stored state.
		mInitialLayoutDrawn = false;

		mFullScreenFrame = (MeasuringFrameLayout) findViewById(R.id.fullscreenframe);
		mFullScreenFrame.setListener(this);

		mSipLoginUsernameEditText = (EditText) findViewById(R.id.sip_login_username);
		mSipLoginPasswordEditText = (EditText) findViewById(R.id.sip_login_password);
		mSipLoginProviderSpinner = (Spinner) findViewById(R.id.sip_login_spinner_provider);
		mSipLoginProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Picking any entry other than Custom... collapses both custom-server sections and
				// resets the server, proxy and port (port back to 5060), so a named-provider login
				// never keeps custom values.
				if (((String) mSipLoginProviderSpinner.getSelectedItem()).compareToIgnoreCase("Custom...") == 0)
				{
					mSipCustomServerLinearLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					mSipCustomServerLinearLayout.setVisibility(View.GONE);
					mSipCustomServerMoreLinearLayout.setVisibility(View.GONE);
					mSipLoginMore.setText("More...");

					// Clear values from custom server section
					mSipLoginSipServerEditText.setText("");
					mSipLoginProxyEditText.setText("");
					mSipLoginPortEditText.setText("5060");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}

		});
		mSipLoginSipServerEditText = (EditText) findViewById(R.id.sip_login_sip_server);

		mSipLoginMore = (TextView) findViewById(R.id.sip_login_more_push);
		// Toggles the proxy and port sub-section and swaps the link text between More... and
		// Less....
		mSipLoginMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mSipCustomServerMoreLinearLayout.getVisibility() == View.VISIBLE)
				{
					mSipCustomServerMoreLinearLayout.setVisibility(View.GONE);
					mSipLoginMore.setText("More...");
				}
				else
				{
					mSipCustomServerMoreLinearLayout.setVisibility(View.VISIBLE);
					mSipLoginMore.setText("Less...");
				}
			}
		});

		mSipLoginProxyEditText = (EditText) findViewById(R.id.sip_login_proxy);
		mSipLoginPortEditText  = (EditText) findViewById(R.id.sip_login_port);
		mSipLoginPortEditText.setText("5060");

		mSipLoginLoginButton = (Button) findViewById(R.id.sip_login_btn_login);
		
		mHiddenAction = (ImageView) findViewById(R.id.sip_login_logo);
		mHiddenAction.setLongClickable(true);
		mHiddenAction.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				try
				{
					// Start the activity
					Intent intent = new Intent(MobileVoipActivity.this, TestSettingActivity.class);
					MobileVoipActivity.this.startActivity(intent);
				}
				catch (Throwable t)
				{
					Log.e("MobileVoip", "", t);
				}

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		// For Custom... the login sends server, proxy and port with a null provider; otherwise it
		// sends only the provider name, with null server and proxy and port -1.
		mSipLoginLoginButton
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v)
							{
								String username = mSipLoginUsernameEditText.getText()
												.toString();
								String password = mSipLoginPasswordEditText.getText()
												.toString();
								String provider = (String) mSipLoginProviderSpinner
												.getSelectedItem();
								if (provider.compareToIgnoreCase("Custom...") == 0)
								{
									String SIPServer = mSipLoginSipServerEditText.getText()
													.toString();
									String proxy = mSipLoginProxyEditText.getText()
													.toString();
									// If the port field does not parse as an integer, for example
									// when it is empty, port stays 0.
									int port = 0;
									
									try {
					        			 port = Integer.parseInt(mSipLoginPortEditText.getText().toString());
									} catch (NumberFormatException e) { }
									
									// Each SIPUserLogin call is wrapped in CLock myLock and
									// myUnlock, the same pair that wraps the UI state reads in
									// drawScreen.
									CLock.getInstance().myLock();
									mApplication.mUserControl.SIPUserLogin(username, password, null, SIPServer, proxy, port);
									CLock.getInstance().myUnlock();
									
								}
								else
								{
									CLock.getInstance().myLock();
									MobileVoipActivity.this.mApplication.mUserControl.SIPUserLogin(username, password, provider, null, null, -1);
									CLock.getInstance().myUnlock();
								}
							}
						});

		mSipCustomServerLinearLayout = (LinearLayout) findViewById(R.id.sip_login_custom_server);
		mSipCustomServerMoreLinearLayout = (LinearLayout) findViewById(R.id.sip_login_custom_server_more);

		mSignin = (RelativeLayout) findViewById(R.id.SignIn);
		mTheApplication = (LinearLayout) findViewById(R.id.TheApplication);
		mSipLoginState = (TextView) findViewById(R.id.sip_login_state);
		// The status text pulses with the busy animation from the start.
		mSipLoginState.setAnimation(getHintAnimationSystemBusy());

		// The action bar icon is looked up by resource name, so it is null when no such id exists;
		// drawScreen checks for null before animating it.
		mActionBarIcon = (ImageView) findViewById(this.getResources().getIdentifier("actionbarIcon", "id", this.getPackageName()));
		
		buildTabs();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Clearing the flag lets a blocking notification that is still pending be shown again when
		// the activity returns.
		mAlertDialogIsShowing = false;
		
		drawScreen();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}



	void drawScreen() {

		// see if we are blocked till sign in is done. if we are, we present the user with the split UI.
		//
		if (!mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.blocked_till_signed_in)) {
			mSignin.setVisibility(View.GONE);
			mTheApplication.setVisibility(View.VISIBLE);
		} else {

			CLock.getInstance().myLock();
			UserControl.UserInterfaceState uiState = mApplication.mUserControl.getUIState();
			switch (uiState.getUIState()) {
			// NotifyingInFullApp and FullApp both show the tabs and drop any progress dialog; they
			// differ only in whether the action bar icon runs the busy animation.
			case NotifyingInFullApp:
				mSignin.setVisibility(View.GONE);
				mTheApplication.setVisibility(View.VISIBLE);
				// Resetting the flag means a later return to the login screen fills the fields
				// from the stored state again.
				mInitialLayoutDrawn = false;

				clearProgress();
				
				if (mActionBarIcon != null)
				{
					mActionBarIcon.setAnimation(getHintAnimationSystemBusy());
					mActionBarIcon.invalidate();
				}
				
				break;
			case FullApp:
				mSignin.setVisibility(View.GONE);
				mTheApplication.setVisibility(View.VISIBLE);
				mInitialLayoutDrawn = false;
				
				clearProgress();

				if (mActionBarIcon != null)
				{
					mActionBarIcon.setAnimation(null);
					mActionBarIcon.invalidate();
				}
				
				break;
			case LoginScreen:
				mSignin.setVisibility(View.VISIBLE);
				mTheApplication.setVisibility(View.GONE);
				// The notification text and the login button's enabled state are refreshed on
				// every pass, while the fields below are written only until the form has been
				// filled once, so later passes don't overwrite what the user typed.
				mSipLoginState.setText( uiState.getNotificationBar());
				mSipLoginLoginButton.setEnabled(uiState.isLoginButtonEnabled());

				if (mInitialLayoutDrawn == false)
				{

					mSipLoginUsernameEditText.setText(uiState.getUsername());
					mSipLoginPasswordEditText.setText(uiState.getPassword());

					// Initialize custom provider information and the provider list
					mSipLoginSipServerEditText.setText(uiState.getSipServer());
					mSipLoginProxyEditText.setText(uiState.getProxy());
					// The stored port is written as a decimal string, e.g. 5060 becomes "5060".
					mSipLoginPortEditText.setText(String.format("%d", uiState.getPort()));
					mSelectedProvider = uiState.getProvider();

					// When no providers are available yet the spinner holds only a blank entry and
					// Custom..., so the selection and section logic below waits for a filled list.
					fillSipProviderSpinner();
					
					// If provider spinner is not yet filled, do not handle UI with providers
					// cause the UI is not in its real status
					if (mSipProviderSpinnerFilled == true) {
						
						// A stored server with an empty provider name means a custom login, so an
						// empty provider plus a non-empty server selects Custom....
						if (mSipLoginSipServerEditText.getText().toString().equalsIgnoreCase("") == false
								&& mSelectedProvider.equalsIgnoreCase("")) {
							mSelectedProvider = "Custom...";
						}
	
						// Select the current provider
						for (int i = 0; i < mSipLoginProviderSpinner.getAdapter().getCount(); i++)
						{
							if (mSelectedProvider.compareTo((String) mSipLoginProviderSpinner.getAdapter().getItem(i)) == 0)
							{
								mSipLoginProviderSpinner.setSelection(i);
								break;
							}
						}


						// decide if the "more" is showing 
						if (mSipLoginProxyEditText.getText().toString().equalsIgnoreCase("") == false)
						{
							mSipCustomServerMoreLinearLayout.setVisibility(View.VISIBLE);
							mSipLoginMore.setText("Less...");
						}
						else
						{
							mSipCustomServerMoreLinearLayout.setVisibility(View.GONE);
							mSipLoginMore.setText("More...");
						}
						
						// Update the initial status for UI
						mInitialLayoutDrawn = true;
					}
				}				
				
				// Once the form is filled, the progress dialog is dropped and at most one blocking
				// alert is shown. Until then the progress dialog stays up, and a later
				// SIP_PROVIDERS_UPDATE broadcast calls drawScreen again to finish.
				if (mInitialLayoutDrawn == true)
				{
					// layout was drawn, clean progress dialog
					clearProgress();

					// Handle the blocking alert here
					//
					String blockingNotification = uiState.getBlockingNotification();
					// The alert is raised only for a non-empty notification while no earlier alert
					// is still open; its OK button clears the flag.
					if (blockingNotification.compareTo("") != 0 && mAlertDialogIsShowing == false)
					{
						mAlertDialogIsShowing = true;
						mApplication.mUserControl.ShowAlertDialog(
								"",
								blockingNotification,
								new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										mAlertDialogIsShowing = false;
									}
								}), null);
					}
				}
				else {
					// layout was not drawn yet, let's show the progress dialog without changing
					// the notification bar of the login screen
					
					showProgress();
				}
				
				if (mActionBarIcon != null)
				{
					mActionBarIcon.setAnimation(null);
					mActionBarIcon.invalidate();
				}
				
				break;

			default:
				break;
			}

			// Unlocks for both the handled and default cases, matching the myLock call above.
			CLock.getInstance().myUnlock();
		}
	}
	
	void hideOrShowViews()
	{
		if (mSipProviderSpinnerFilled == true)
		{
		}
	}

	/**
	 * Rebuilds the spinner adapter on each call until a non-empty list arrives. A null or empty
	 * list becomes one blank entry, so the spinner shows "" and Custom...; a list of two providers
	 * gives three entries, with Custom... last.
	 */
	void fillSipProviderSpinner()
	{
		if (mSipProviderSpinnerFilled == false)
		{
			String[] providers = mApplication.mUserControl.GetSIPProviders();
			
			
			if (providers == null || providers.length == 0)
			{
				providers = new String[] {""};
			}
			else
			{
				// we're done filling it
				mSipProviderSpinnerFilled = true;
			}
			
			
			// This is done in order to add custom provider value to the list afterwards
			ArrayList<String> providerList = new ArrayList<String>(providers.length + 1);
			for (String s : providers) {
				providerList.add(s);
			}
			// Passing the array directly would back the adapter with a fixed-size list, and the
			// add call below would then fail.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.drawable.dropdown_item,
							providerList);
			
			adapter.add("Custom...");
			mSipLoginProviderSpinner.setAdapter(adapter);
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		super.onSetupReceivers(broadcastSubscription);
		
		// Redraws when the provider list is updated, which lets a login form waiting behind the
		// progress dialog finish filling.
		broadcastSubscription.Add("com.symemex.BroadCastId.SIP_PROVIDERS_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				drawScreen();
			}
		});
	}

	@Override
	public void UIStateChanged()
	{
		drawScreen();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// When the application reports shutdown, the whole process is killed after the activity is
		// torn down.
		if (mApplication.isShutdown() == true) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}		
	}
	
	@Override
	protected void setTabsVisibility(boolean visible) {
		
		TabHost tabHost = getTabHost();
		if (tabHost != null)
		{
			TabWidget twTabs = tabHost.getTabWidget();
			if (twTabs != null)
			{
				// Hides the tab strip itself; the tab content stays in place.
				twTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected void onHideScreen(boolean hide) {
		hideScreen(hide);
	}
	
	@Override
	protected void restoreTabState(int savedCurrentTab, TabControl.TabState tabState)
	{
	}
	
	/**
	 * A new instance is built on every call. With the rotating_animation permission the view turns
	 * 0 to 45 degrees about its centre every 250 ms, restarting forever. Otherwise its opacity
	 * moves between 0.4 and 1 over 1000 ms, reversing forever.
	 */
	private Animation getHintAnimationSystemBusy() {
		Animation hintAnimation;
		if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.rotating_animation)) {
			RotateAnimation rotateAnimation = new RotateAnimation(0f, 45f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(250);
			rotateAnimation.setInterpolator( new LinearInterpolator());
			rotateAnimation.setRepeatMode(Animation.RESTART);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			hintAnimation = rotateAnimation;
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 1.f);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setInterpolator(new AccelerateInterpolator());
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			hintAnimation = alphaAnimation;
		}
		return hintAnimation;
	}
	
	/**
	 * Uses the same fade as the busy hint but with a 500 ms cycle, twice as fast, so it reads as a
	 * call for user action.
	 */
	private Animation getHintAnimationUserNeeded() {
		AlphaAnimation hintAnimation = new AlphaAnimation(0.4f, 1.f);
		hintAnimation.setDuration(500);
		hintAnimation.setInterpolator(new AccelerateInterpolator());
		hintAnimation.setRepeatMode(Animation.REVERSE);
		hintAnimation.setRepeatCount(Animation.INFINITE);
		
		return hintAnimation;
	}


	/**
	 * Inflates tabs_background and fills in its label and icon; each tab gets its own view.
	 */
	private static View createTabView(final Context context, final String text, final int drawable) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_background, null);
		TextView tv = (TextView) view.findViewById(R.id.tabs_background_text);
		tv.setText(text);
		ImageView iv = (ImageView) view.findViewById(R.id.tabs_background_image);
		iv.setImageResource(drawable);
		return view;
	}
	
	@Override
	protected void buildTabs() {
		Intent intent;
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		View tabview;
		
		TabHost tabHost = getTabHost(); // The activity TabHost

		// With blocked_till_signed_in the tabs are Call, History and Contacts, with no Settings
		// tab, starting on Call. Otherwise the order is History, Contacts, Call, Settings, and the
		// saved index is restored.
		if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.blocked_till_signed_in)) {
			// Dial TAB
			intent = new Intent().setClass(this, TabGroupNumpadActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.MobileVoipActivity_Call), R.drawable.tabs_selector_call);
			spec = tabHost.newTabSpec("Call").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
	
			// History TAB
			intent = new Intent().setClass(this, TabGroupHistoryActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.MobileVoipActivity_History), R.drawable.tabs_selector_history);
			spec = tabHost.newTabSpec("History").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
	
			// Contacts TAB
			intent = new Intent().setClass(this, TabGroupContactsActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.MobileVoipActivity_Contacts), R.drawable.tabs_selector_contacts);
			spec = tabHost.newTabSpec("Contacts").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
	
			// set the display to the current tab
			try
			{
				tabHost.setCurrentTab(0);
			}
			catch (Throwable t)
			{
				Log.e("mobilevoip",  "", t);
			}
		}
		else
		{
			// History TAB
			intent = new Intent().setClass(this, TabGroupHistoryActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.MobileVoipActivity_History), R.drawable.tabs_selector_history);
			spec = tabHost.newTabSpec("History").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
			
			// Contacts TAB
			intent = new Intent().setClass(this, TabGroupContactsActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.MobileVoipActivity_Contacts), R.drawable.tabs_selector_contacts);
			spec = tabHost.newTabSpec("Contacts").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
	
			// Dial TAB
			intent = new Intent().setClass(this, TabGroupNumpadActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources().getString(R.string.MobileVoipActivity_Call), R.drawable.tabs_selector_call);
			spec = tabHost.newTabSpec("Call").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
	
			// Settings TAB
			intent = new Intent().setClass(this, TabGroupSettingsActivity.class);
			tabview = createTabView(tabHost.getContext(), getResources()
							.getString(R.string.MobileVoipActivity_Settings), R.drawable.tabs_selector_settings);
			spec = tabHost.newTabSpec("Settings").setIndicator(tabview).setContent(intent);
			tabHost.addTab(spec);
	
			// set the display to the last active tab
			try
			{
				// Reads the index that onStop saved. The default 3 is the Settings tab in this
				// four-tab order.
				int lastTab = mApplication.mConfigurationControl.GetGeneralSetting("lsttab", 3);
				tabHost.setCurrentTab(lastTab);
			}
			catch (Throwable t)
			{
				Log.e("mobilevoip",  "", t);
			}
		}
		
		restoreTabState(4);
	}
	
	
	
	@Override
	protected void onHintSettingsTabs(EHint hint) {
		TabHost tabHost = getTabHost();
		if (tabHost != null) {
			TabWidget tabWidget = tabHost.getTabWidget();
			if (tabWidget != null) {
				// Index 3 is Settings only in the four-tab order; in the three-tab order there is
				// no such child, the lookup gives null and nothing is animated.
				View tabView = tabWidget.getChildTabViewAt(3);
				if (tabView != null) {
					View iconView = tabView.findViewById(R.id.tabs_background_image);
					if (iconView != null) {
						// Each hint replaces any running icon animation, and none removes it.
						switch (hint) {
						case none:
							iconView.setAnimation(null);
							iconView.invalidate();
							break;
						case userActionNeeded:
							iconView.setAnimation(getHintAnimationUserNeeded());
							iconView.invalidate();
							break;
						case processBusy:
							iconView.setAnimation(getHintAnimationSystemBusy());
							iconView.invalidate();
							break;							
						}
					}
				}
				
			}
		}
	}
	
	@Override
	protected void enableTabs(boolean[] enableds)
	{
		
	}
	
	@Override
	protected void setCurrentTab(TabControl.ETab currentTab)
	{
		// The tabs are found by their tags, which both tab orders share; the three-tab order has no
		// Settings tab. The tab control's TryToSwitchToDailer names the numpad as ETab.Numpad.
		if (currentTab == TabControl.ETab.MV_Call || currentTab == TabControl.ETab.Numpad) {
			getTabHost().setCurrentTabByTag("Call");
		}
		
		if (currentTab == TabControl.ETab.MV_Settings) {
			getTabHost().setCurrentTabByTag("Settings");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		try
		{
			// Saves the current tab index so the next buildTabs can restore it in the four-tab
			// order.
			mApplication.mConfigurationControl.SetGeneralSetting("lsttab", getTabHost().getCurrentTab());
		}
		catch (Throwable t)
		{
			Log.e("mobilevoip",  "", t);
		}
	}
	
	/**
	 * Hides or shows the whole activity view and toggles the window's fullscreen flag.
	 * @param bHide: Set to true to hide the whole activity graphic view
	 */
	private void hideScreen(boolean bHide)
	{
		// On hide the fullscreen flag is set and the frame is made INVISIBLE; on show the flag is
		// flipped back with XOR. mScreenIsHidden makes sure the XOR runs only after this method
		// has set the flag.
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
		if (bHide && mScreenIsHidden == false)
		{
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mFullScreenFrame.setVisibility(View.INVISIBLE);
			mScreenIsHidden = true;
			getWindow().setAttributes(lAttrs);
		}
		else if (!bHide && mScreenIsHidden == true)
		{
			lAttrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mFullScreenFrame.setVisibility(View.VISIBLE);
			mScreenIsHidden = false;
			getWindow().setAttributes(lAttrs);
		}
	}
	
	//
	// Implementation of MeasuringFrameLayout.Listener
	//
	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		// Forwards soft-keyboard visibility changes from the measuring frame to the tab control.
		mApplication.mTabControl.onSoftKeyboardShown(isShowing);
	}

	@Override
	public void onBackButtonSoftKeyboardShown(boolean isShowing) {
		mApplication.mTabControl.onBackButtonSoftKeyboardShown(isShowing);
	}
	

	private void clearProgress()
	{
		// The dialog is dismissed and then forgotten, so the next showProgress builds a new one.
		if (mProgress != null)
		{
			if (mProgress.isShowing())
			{
				mProgress.dismiss();
			}
			
			mProgress = null;
		}
	}
	
	private void showProgress()
	{
		if (mProgress == null)
		{
			// Creates the dialog once, as indeterminate and cancelable. Cancelling asks the user
			// control to exit and then shows the dialog again.
			mProgress = ProgressDialog.show(this, "SIP Providers", "Retrieving pre-configured list of SIP providers", true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					MobileVoipActivity.this.mApplication.mUserControl.RequestExit();
					showProgress();
				}
				
			});
		}
		
		if (mProgress.isShowing() == false)
		{
			mProgress.show();
		}
		
		// Sets the message on every call, whether the dialog is new or reused.
		mProgress.setMessage("Retrieving pre-configured list of SIP providers");
	}
	
}
