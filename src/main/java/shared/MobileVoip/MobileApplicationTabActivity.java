/*
 * Base tab-host screen that links the activity lifecycle to the shared MobileApplication
 * controllers. onCreate starts the application, registers the broadcast handlers added in
 * onSetupReceivers, and handles any call, SMS or contact-view intent it was launched with.
 * onResume and those broadcasts then refresh the title bar, the settings hint, pending tab
 * redirections and tab visibility. A call or SMS requested while the user is not logged on is held
 * behind one progress dialog and sent when a LoggedOn user-state broadcast arrives. The selected
 * tab is saved per class in onStop and restored in onStart, and the screen finishes itself once
 * the VCCB service reports Stopping or Stopped.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symemex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Subclasses must implement the abstract tab methods at the bottom. setTabsVisibility,
 * onHintSettingsTabs and onHideScreen have empty bodies and are optional overrides.
 */
abstract public class MobileApplicationTabActivity extends TabActivity
{
	/**
	 * Assigned in onCreate. Every other method assumes it is already set.
	 */
	protected MobileApplication mApplication;
	
	/**
	 * Built when the field is initialised, with this activity passed in. Handlers are added to it
	 * in onSetupReceivers before RegisterReceivers is called.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver( this );
	
	/**
	 * updateSettingsHint maps the current user state to one of these values, and
	 * onHintSettingsTabs receives it.
	 */
	public enum EHint
	{
		none, userActionNeeded, processBusy
	}
	
	private TextView mTitleBarExtraText;
	private ImageView mTitleBarExtraIcon;
	private RelativeLayout mTitleBarLayout;
	private ImageView mTitleBarMainIcon;
	
	/**
	 * One dialog is shared by the postponed call and the postponed SMS. It is null whenever no
	 * dialog has been created or after clearProgress or a cancel.
	 */
	private ProgressDialog postponedProgress;

	/**
	 * Starts at none, so a first LoggedOn state triggers no onHintSettingsTabs callback.
	 */
	private EHint mCurrentHint = EHint.none;

	/**
	 * Keeps register and unregister paired. It is set in onCreate and onResume, and cleared in
	 * onDestroy and when checkVCCBState finds the service stopping.
	 */
	private boolean mReceiversRegistered = false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		Debug.Trace( this, "onCreated - savedInstanceState=%s", savedInstanceState );
	
		super.onCreate( savedInstanceState );
		
		// The application object must be a MobileApplication, or this cast throws
		// ClassCastException.
		mApplication = (MobileApplication)getApplication();
		mApplication.Start();
		
		// Subscriptions are added before RegisterReceivers is called. The flag tells onDestroy and
		// checkVCCBState that they still have to unregister.
		onSetupReceivers( mBroadcastReceiver );
		mBroadcastReceiver.RegisterReceivers();
		mReceiversRegistered = true;
		
		try
		{
			// The flag defaults to false, so on first launch a shortcut is created, a toast is
			// shown, and the flag is stored as true. Any throwable is only logged. If it happens
			// before SetGeneralSetting runs, the flag stays false and the next onCreate tries
			// again.
			if ( !mApplication.mConfigurationControl.GetGeneralSetting( "hasshortcut", false ) )
			{
				createShortcutOnDesktop();
				mApplication.mUserControl.PopupToast( String.format( getResources().getString( R.string.MobileApplicationTabActivity_ShortcutCreation ), mApplication.mConfigurationControl.GetHelloName() ), 10000 );
				mApplication.mConfigurationControl.SetGeneralSetting( "hasshortcut", true );
			}
		}
		catch ( Throwable e )
		{
			Log.e( "MobileVoip", "", e );
		}

		// Only the launching intent is handled here. Intents delivered later go through
		// onNewIntent.
		checkStartCallIntent( getIntent() );
		checkSMSIntent( getIntent() );
		checkAccountIntent( getIntent() );
	}
	
	/**
	 * For an ACTION_VIEW intent with a data URI, reads the first row of the query result. The
	 * DATA3 column is taken as the number and DATA2 as the name, and the number is handed to
	 * startIntendedAnyTypeCall, which decides whether to call now or postpone.
	 */
	private void checkAccountIntent( Intent intent )
	{
		if ( intent != null)
		{
			String action = intent.getAction();
			if ( action != null && action.contentEquals( Intent.ACTION_VIEW ) && intent.getData() != null )
			{
				Cursor c = managedQuery( intent.getData(), null, null, null, null );
				if ( c != null )
				{
					if (c.moveToNext())
					{
						String number = c.getString(c.getColumnIndex( "DATA3" ) );
						String name = c.getString(c.getColumnIndex( "DATA2" ) );
						
						// The call is skipped only when number and name are both "-1" and the name
						// does not equal the app name. For example, number "-1" with name "-1" is
						// skipped, while any other number goes through.
						if ( !"-1".equals( number ) || !"-1".equals( name ) || getResources().getString( R.string.app_name).equals( name ) )
						{
							Debug.Trace( this, "CallIntent with number%s", number );
							startIntendedAnyTypeCall( number );
						}
					}
				}
			}
			
		}
	}

	/**
	 * Shows a non-cancelable yes/no dialog. Yes creates the desktop shortcut; No only closes the
	 * dialog.
	 */
	private void askShortCutDialog()
	{
			AlertDialog.Builder  builder = new AlertDialog.Builder( this );
			builder.setTitle( getResources().getString( R.string.MobileApplicationTabActivity_ShortcutAskDialogTitle ) );
			builder.setMessage( String.format( getResources().getString( R.string.MobileApplicationTabActivity_ShortcutAskDialogMessage ), mApplication.mTabControl.GetAppName() ) ).setCancelable( false ).setPositiveButton( getResources().getString( R.string.Global_ButtonTextYes ), new DialogInterface.OnClickListener()
																{
																	public void onClick( DialogInterface dialog, int id )
																	{
																		createShortcutOnDesktop();
																	}
																}
			).setNegativeButton( getResources().getString( R.string.Global_ButtonTextNo ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
					}
				}
				);
			AlertDialog alert = builder.create();
			alert.show();

	}
	
	/**
	 * Broadcasts the launcher INSTALL_SHORTCUT action. The extras carry the launch intent from
	 * getIntentShortcut, the name from GetHelloName and the icon resource from GetIconId.
	 */
	private void createShortcutOnDesktop()
	{

			Intent shortcutIntent = new Intent();
				
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, getIntentShortcut());
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, mApplication.mConfigurationControl.GetHelloName() );
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext( this, mApplication.mTabControl.GetIconId() ) );
			shortcutIntent.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );
			sendBroadcast( shortcutIntent );
			
	}

	/**
	 * Builds an explicit ACTION_MAIN intent for whichever activity class TabControl names as the
	 * shortcut target.
	 */
	public Intent getIntentShortcut()
	{
		Intent i = new Intent( Intent.ACTION_MAIN );
		i.setClassName( this, mApplication.mTabControl.GetShortCutActivity().getName() );

		return i;
	}

	@Override
	protected void onStart()
	{
		Debug.Trace( this, "onStart" );

		super.onStart();

		// checkVCCBState returns false and finishes the activity while the service is stopping, so
		// nothing is restored then. The bundle is null when onStop has not yet saved one for this
		// class.
		if ( checkVCCBState() )
		{
			Bundle bundle = mApplication.mTabControl.GetBundle( this.getClass() );
			if ( bundle != null )
			{
				restoreVisibleState( bundle );
			}
		}
	}

	@Override
	protected void onRestart()
	{
		Debug.Trace( this, "onRestart" );
		super.onRestart();

	}

	@Override
	protected void onResume()
	{
		Debug.Trace( this, "onResume" );
		super.onResume();

		// Receivers are re-registered here only when an earlier VCCB check unregistered them
		// without the activity being destroyed.
		if ( checkVCCBState() )
		{
			if ( !mReceiversRegistered )
			{
				mBroadcastReceiver.RegisterReceivers();
				mReceiversRegistered = true;
			}
			
			//Hide/Show Screens
			onHideScreen( mApplication.mTabControl.isScreenOff() );
			
			//Update TitleBar
			onUpdateTitleBar();
			
			//authentication failed or not connected
			updateSettingsHint();
			
			// Redirections run after the hint and title bar are updated. A tab switched to here is
			// then followed by the tab-visibility update.
			checkRedirection();
			
			updateTabsVisibility();
		}
	}

	/**
	 * Asks TabControl whether tabs should show and passes the answer to the subclass hook. A
	 * TABS_VISIBLE broadcast calls this too.
	 */
	private void updateTabsVisibility()
	{
		if ( mApplication.mTabControl.ShowTabs() )
		{
			setTabsVisibility( true );
		}
		else
		{
			setTabsVisibility( false );
		}
	}

	/**
	 * Does nothing by default. Subclasses that can hide their tab bar override it.
	 */
	protected void setTabsVisibility( boolean showTabs )
	{
	}
	
	@Override
	protected void onPause()
	{
		Debug.Trace( this, "onPause" );
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Debug.Trace( this, "onStop" );
		super.onStop();

		// Stored in TabControl under this.getClass(), so each subclass keeps its own saved state
		// and onStart reads it back.
		Bundle bundle = new Bundle();
		saveVisibleState( bundle );
		mApplication.mTabControl.SaveBundle( this.getClass(), bundle );
	}

	@Override
	protected void onDestroy()
	{
		Debug.Trace( this, "onDestroy" );
		super.onDestroy();

		if ( mReceiversRegistered )
		{
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}
	}

	
	/**
	 * Saves the current tab index under "currentTab". A subclass override that adds more keys
	 * should still store this one, because restoreVisibleState reads it.
	 */
	protected void saveVisibleState( Bundle bundle )
	{
		bundle.putInt( "currentTab", getTabHost().getCurrentTab() );
	}

	protected void restoreVisibleState( Bundle bundle )
	{
		// Tab index 2 is used when the bundle has no "currentTab" entry.
		int savedCurrentTab = bundle.getInt( "currentTab", 2 );

		restoreTabState( savedCurrentTab );
	}

	protected void restoreTabState( int savedCurrentTab )
	{

		// Pairs the saved index with TabControl's last TabState and hands both to the subclass's
		// abstract overload.
		TabControl.TabState lastState = mApplication.mTabControl.GetTabState();

		restoreTabState( savedCurrentTab, lastState );
	}

	/**
	 * Calls onHintSettingsTabs only when the hint actually changes. The return value is true in
	 * that case; repeated identical states cause no callback.
	 */
	private boolean checkHint( EHint hint )
	{
		boolean changed = false;

		if ( mCurrentHint != hint )
		{
			changed = true;
			mCurrentHint = hint;
			onHintSettingsTabs( mCurrentHint );
		}

		return changed;
	}

	/**
	 * Maps LoggedOn to none, and NoInternet, LoggedOff and LoggedOnFailed to userActionNeeded.
	 * Every other state becomes processBusy. The state read happens under the CLock, which is
	 * released in finally.
	 */
	private void updateSettingsHint()
	{
		CLock.getInstance().myLock();
		try
		{
			IUserAccount.UserState state = mApplication.mUserControl.GetCurrentUserState();
	
			switch ( state )
			{
				case LoggedOn:
					checkHint( EHint.none );
					break;
				case NoInternet:
				case LoggedOff:
				case LoggedOnFailed:
					checkHint( EHint.userActionNeeded );
					break;
				default:
					checkHint( EHint.processBusy );
					break;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Subclasses can override this to add their own subscriptions. They must call super to keep
	 * the handlers below.
	 */
	protected void onSetupReceivers( BroadcastSubscription subscription )
	{
		subscription.Add( TabControl.BROADCASTID_START_SEARCH, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				onSearchRequested();
			}
		} );

		subscription.Add( TabControl.BROADCASTID_TABS_VISIBLE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				updateTabsVisibility();
			}
		} );

		subscription.Add( TabControl.BROADCASTID_TABS_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				// -1 means the extra is absent, and then the tab selection is left unchanged. Any
				// index of 0 or more is converted with ETab.parse.
				int current = intent.getIntExtra( TabControl.VALUE_CURRENT_TAB, -1 );
				Debug.Trace( this, "VALUE_CURRENT_TAB=%d", current );
				
				if ( current > -1 )
				{
					TabControl.ETab tab  = TabControl.ETab.parse( current );
					setCurrentTab( tab );
				}
				
				// The enabled-tabs array is stored under the broadcast id itself as the extra key.
				// It is passed to enableTabs as is, including null when the extra is missing.
				boolean[] enabledTabs = intent.getBooleanArrayExtra( TabControl.BROADCASTID_TABS_STATE );
				Debug.Trace( this, "BROADCASTID_TABS_STATE=%s", enabledTabs );
				
				enableTabs( enabledTabs );
			}
		} );

		subscription.Add( UserControl.BROADCASTID_CURRENT_USER_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				// A missing state extra reads as 0 and is converted with UserState.parse.
				IUserAccount.UserState userState = IUserAccount.UserState.parse( intent.getIntExtra( UserControl.VALUE_CURRENT_USER_STATE, 0 ) );

				// On logon the pending call continues before the pending SMS. The call's
				// clearProgress dismisses the shared dialog, so the SMS's own clearProgress then
				// finds nothing to dismiss.
				if ( userState == IUserAccount.UserState.LoggedOn )
				{
					if ( isPostponendCallWaiting() )
					{
						Debug.Trace( this, "receive - Starting postponed call after user logged on" );
						continuePostponedAnyTypeCall();
					}
					if ( isPostponedSMSWaiting() )
					{
						Debug.Trace( this, "receive - Starting postponed SMS after user logged on" );
						continuePostponedSMS();
					}
				}

				// The hint is updated for every user-state broadcast, not only for LoggedOn.
				updateSettingsHint();
			}
		} );

		subscription.Add( UserControl.BROADCASTID_POPUP_TOAST, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				String sText = intent.getStringExtra( UserControl.VALUE_POPUP_TOAST_TEXT );
				// The duration extra goes straight to Toast.makeText. A missing extra gives 0,
				// which is Toast.LENGTH_SHORT.
				int iDuration = intent.getIntExtra( UserControl.VALUE_POPUP_TOAST_DURATION, 0 );
				Debug.Trace( this, "RECEIVING BROADCASTID_POPUP_TOAST sText{%s} iDuration{%d}", sText, iDuration );

				Toast toast = Toast.makeText( MobileApplicationTabActivity.this, sText, iDuration );
				toast.setGravity( Gravity.CENTER, 0, 0 );
				toast.show();
			}
		} );

		subscription.Add( UserControl.BROADCASTID_ALERTDIALOG, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				int alertId = intent.getIntExtra( UserControl.VALUE_ALERTDIALOG_ID, 0 );
				UserControl.Alert alert = null;

				AlertDialog.Builder adb = null;
				// Only the alert lookup and builder creation run under the lock. Title, buttons
				// and show run after unlocking, and a button is added only when the alert defines
				// it. An unknown id returns null and nothing is shown.
				CLock.getInstance().myLock();
				try
				{
					alert = mApplication.mUserControl.GetAlert( alertId );
					if ( alert != null )
					{
						adb = new AlertDialog.Builder( MobileApplicationTabActivity.this );
					}
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
				if ( adb != null )
				{
					adb.setTitle( alert.Title );
					adb.setMessage( alert.Message );
					if ( alert.NegativeButton != null )
					{
						adb.setNegativeButton( alert.NegativeButton.Title, alert.NegativeButton.Listener );
					}
					if ( alert.PositiveButton != null )
					{
						adb.setPositiveButton( alert.PositiveButton.Title, alert.PositiveButton.Listener );
					}
					adb.show();
				}
			}
		} );

		subscription.Add( TabControl.BROADCASTID_TITLEBAR_UPDATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				onUpdateTitleBar();
			}
		} );

		subscription.Add( TabControl.BROADCASTID_HIDE_SCREEN, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				onHideScreen( mApplication.mTabControl.isScreenOff() );
			}
		} );

		// This may finish the activity and unregister all receivers when the service is stopping.
		subscription.Add( VCCBControl.BROADCASTID_VCCB_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				checkVCCBState();
			}
		} );

		// Both call requests and SMS requests switch to the MV_Call tab.
		subscription.Add( CommunicationControl.BROADCAST_START_CALL_REQUESTED, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				setCurrentTab( TabControl.ETab.MV_Call );
			}
		} );

		subscription.Add( CommunicationControl.BROADCAST_SMS_REQUESTED, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				setCurrentTab( TabControl.ETab.MV_Call );
			}
		} );

		subscription.Add( TabControl.BROADCASTID_REDIRECTION, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				checkRedirection();
			}
		} );
		
		subscription.Add( UserControl.BROADCASTID_UI_STATE, new MobileApplicationBroadcastReceiver.IntentReceiver() {
			
			@Override
			public void receive( Intent intent )
			{
				UIStateChanged();
			}
		} );
	}

	/**
	 * Each pass checks all four targets in order, so a later match in the same pass overrides an
	 * earlier tab switch. For example, contacts and settings both pending end on MV_Settings. The
	 * loop condition tests only the settings lookup, because it is the last value assigned.
	 */
	private void checkRedirection()
	{
		TabControl.Redirection redirection;
		
		// repeats as long as a settings redirection was pending
		do
		{
			redirection = mApplication.mTabControl.GetRedirection( TabControl.REDIRECT_TO_CALL );
			if ( redirection != null )
			{
				setCurrentTab( TabControl.ETab.MV_Call );
			}
			
			redirection = mApplication.mTabControl.GetRedirection( TabControl.REDIRECT_TO_HISTORY );
			if ( redirection != null )
			{
				setCurrentTab( TabControl.ETab.MV_History );
			}
			
			redirection = mApplication.mTabControl.GetRedirection( TabControl.REDIRECT_TO_CONTACTS );
			if ( redirection != null )
			{
				setCurrentTab( TabControl.ETab.MV_Contacts );
			}
			
			redirection = mApplication.mTabControl.GetRedirection( TabControl.REDIRECT_TO_SETTINGS );
			if ( redirection != null )
			{
				setCurrentTab( TabControl.ETab.MV_Settings );
			}	
		} while ( redirection != null );
	}

	/**
	 * Any state other than Stopping or Stopped counts as running. In those two states receivers
	 * are unregistered once, guarded by the flag, and finish() is called. The state is read under
	 * the CLock.
	 */
	private boolean checkVCCBState()
	{
		boolean isRunning = false;
		CLock.getInstance().myLock();
		try
		{
			VCCBControl.EVCCBState currentServiceState = mApplication.mVCCBControl.GetVCCBState();
			switch ( currentServiceState )
			{
				case Stopping:
				case Stopped:
					if ( mReceiversRegistered )
					{
						mBroadcastReceiver.UnregisterReceivers();
						mReceiversRegistered = false;
					}
					finish();
					break;
				default:
					isRunning = true;
					break;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return isRunning;
	}

	/**
	 * The four title-bar views are looked up once, on first use. The content view must contain the
	 * TitleBar ids by then.
	 */
	private void onUpdateTitleBar()
	{
		if (mTitleBarLayout == null)
		{
			mTitleBarLayout = (RelativeLayout) this.findViewById( R.id.TitleBar );
			mTitleBarExtraText = (TextView)  this.findViewById( R.id.TitleBarExtraText );
			mTitleBarExtraIcon = (ImageView) this.findViewById( R.id.TitleBarExtraIcon );
			mTitleBarMainIcon = (ImageView) this.findViewById( R.id.TitleBarMainIcon );
		}
		
		try 
		{
			// Unlike the other methods, the lock is taken inside the try block. The finally block
			// still releases it on every exit path.
			CLock.getInstance().myLock();
			
			TabControl.TitleBar titleBar = mApplication.mTabControl.GetTitleBar();
			// Title bar, Main and Extra must all be present. Otherwise the whole bar is hidden and
			// an error is logged.
			if ( titleBar != null && titleBar.Extra != null && titleBar.Main != null )
			{
				final TabControl.TitleBarHandler mainHandler = titleBar.Main.Handler;
				final TabControl.TitleBarHandler extraHandler = titleBar.Extra.Handler;
				
				mTitleBarLayout.setVisibility( View.VISIBLE );
				
				//
				//Main
				//
				mTitleBarMainIcon.setImageResource( mApplication.mTabControl.GetTitleBarResource( titleBar.Main.Icon, titleBar.Main.State ) );
				// A click marks the Main element Active only when the handler's onClicked returns
				// true. Without a handler, the no-op listener replaces any listener left from an
				// earlier update.
				if ( mainHandler != null )
				{
					Debug.Trace( this, "MobileApplicationTabActivity - mainHandler=%s", mainHandler );
					
					mTitleBarMainIcon.setVisibility( View.VISIBLE );
					mTitleBarMainIcon.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							if ( mainHandler.onClicked() )
							{
								mApplication.mTabControl.SetMainState( TabControl.BarElementState.Active );
							}
						}
					});
				}
				else
				{
					Debug.Trace( this, "MobileApplicationTabActivity - mainHandler=mDummyClickListener=%s", mDummyClickListener );
					
					mTitleBarMainIcon.setOnClickListener( mDummyClickListener );
				}
					
			
				//
				//Extra
				//
				if ( titleBar.Extra.Icon == TabControl.ETitleBarIcon.None )
				{
					mTitleBarExtraIcon.setVisibility( View.GONE );
					mTitleBarExtraText.setVisibility( View.VISIBLE );
					
					mTitleBarExtraText.setText( titleBar.Extra.ExtraText );

					if ( extraHandler != null )
					{
						Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=%s", extraHandler );
						
						mTitleBarExtraText.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								if ( extraHandler.onClicked() )
								{
									mApplication.mTabControl.SetExtraState( TabControl.BarElementState.Active );
								}
							}
						});
					}
					else
					{
						Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=mDummyClickListener=%s", mDummyClickListener );
						
						mTitleBarExtraText.setOnClickListener( mDummyClickListener );
					}
				}
				else
				{
					mTitleBarExtraText.setVisibility( View.GONE );
					mTitleBarExtraIcon.setVisibility( View.VISIBLE );
					mTitleBarExtraIcon.setImageResource( mApplication.mTabControl.GetTitleBarResource( titleBar.Extra.Icon, titleBar.Extra.State ) );

					if ( extraHandler != null )
					{
						Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=%s", extraHandler );
						
						mTitleBarExtraIcon.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								if ( extraHandler.onClicked() )
								{
									mApplication.mTabControl.SetExtraState( TabControl.BarElementState.Active );
								}
							}
						});
					}
					else
					{
						Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=mDummyClickListener=%s", mDummyClickListener );
						
						mTitleBarExtraIcon.setOnClickListener( mDummyClickListener );
					}
				}
				
			}
			else
			{
				mTitleBarLayout.setVisibility( View.GONE );
				Log.e( "MobileVoip", "Missing info to draw titleBar" );
			}
			
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * A shared no-op listener, installed so a stale handler from a previous title-bar update
	 * cannot still react to clicks.
	 */
	private View.OnClickListener mDummyClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
		}
	};

	private View.OnClickListener mCurrentMainListener = null;

	private View.OnClickListener mCurrentExtraListener = null;

	/**
	 * A new intent is checked for SMS, call, search and contact-view actions in that order. Each
	 * check ignores actions it does not handle.
	 */
	@Override
	protected void onNewIntent( Intent intent )
	{
		Debug.Trace( this, "onNewIntent - intent=%s", intent );

		super.onNewIntent( intent );

		checkSMSIntent( intent );
		checkStartCallIntent( intent );
		checkSearchIntent( intent );
		checkAccountIntent( intent );
	}

	private void checkSMSIntent( Intent intent )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( action != null && action.contentEquals( Intent.ACTION_SENDTO ) )
			{
				String sData;
				try
				{
					// The whole data URI is percent-decoded as UTF-8, so "smsto:%2B4912" becomes
					// "smsto:+4912". UTF-8 is always supported by Java, so the early return is not
					// reached in practice.
					sData = URLDecoder.decode( intent.getData().toString(), "UTF-8" );
				}
				catch ( UnsupportedEncodingException e )
				{
					Debug.Trace( this, "checkStartCallIntent - Caught: %s", e );
					return;
				}

				Debug.Trace( this, "sData=%s", sData );

				// "smsto:" also starts with "sms" but not with "sms:", so it reaches the second
				// branch. "smsto:+4912" yields "+4912". Any other "sms…" string is kept whole as
				// the number.
				if ( sData != null && sData.startsWith( "sms" ) )
				{
					String phoneNumber = null;
					if ( sData.startsWith( "sms:" ) )
					{
						phoneNumber = sData.substring( "sms:".length() );
					}
					else if ( sData.startsWith( "smsto:" ) )
					{
						phoneNumber = sData.substring( "smsto:".length() );
					}
					else
					{
						phoneNumber = sData;
					}

					CommunicationControl.RequestedSMS sms = new CommunicationControl.RequestedSMS();
					sms.phoneNumber = phoneNumber;
					// No contact name is known here, so the number also serves as the display
					// name.
					sms.fullName = phoneNumber;
					sms.message = intent.getStringExtra( "sms_body" );

					// Sent at once only when the user is logged on. Otherwise it waits for the
					// LoggedOn broadcast handled in onSetupReceivers.
					if ( mApplication.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn )
					{
						sendSMS( sms );
					}
					else
					{
						postponeSMS( sms );
					}
				}
			}
		}
	}

	private void checkSearchIntent( Intent intent )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( action != null && action.contentEquals( Intent.ACTION_SEARCH ) )
			{
				// A search intent without a query string is ignored.
				String query = intent.getStringExtra( SearchManager.QUERY );
				if ( query != null )
				{
					mApplication.mPhoneDataControl.SetSearchQuery( query );
				}
			}
		}
	}

	private void checkStartCallIntent( Intent intent )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			String schema = intent.getScheme();
			// Only CALL_PRIVILEGED, DIAL or VIEW intents with the tel scheme qualify. After
			// decoding, "tel:%2B123" gives the number "+123".
			if ( action != null && (
			action.contentEquals( "android.intent.action.CALL_PRIVILEGED" ) ||
			action.contentEquals( Intent.ACTION_DIAL ) ||
			action.contentEquals( Intent.ACTION_VIEW ) ) &&
			schema != null && schema.contentEquals( "tel" ) )

			{
				String sData;
				try
				{
					sData = URLDecoder.decode( intent.getData().toString(), "UTF-8" );
				}
				catch ( UnsupportedEncodingException e )
				{
					Debug.Trace( this, "checkStartCallIntent - Caught: %s", e );
					return;
				}

				Debug.Trace( this, "sData=%s", sData );

				if ( sData != null && sData.startsWith( "tel:" ) )
				{
					String phoneNumber = sData.substring( "tel:".length() );
					startIntendedAnyTypeCall( phoneNumber );
				}
			}
			else if ( action != null && action.contentEquals( Intent.ACTION_CALL_BUTTON ) )
			{
				mApplication.mTabControl.TryToSwitchToDailer();
			}
		}
	}


	/**
	 * A single slot: a second postponed call replaces the first number while the dialog is reused.
	 */
	private String mPostponedCall = null;

	private boolean isPostponendCallWaiting()
	{
		return mPostponedCall != null;
	}

	/**
	 * LoggedOn calls immediately. LoggedOff and LoggedOnFailed postpone only when the CallVoip
	 * permission is granted, and otherwise show the cancel toast. NoInternet and all other states
	 * always postpone.
	 */
	private void startIntendedAnyTypeCall( String phoneNumber )
	{
		switch ( mApplication.mUserControl.GetCurrentUserState() )
		{
			case LoggedOn:
				startAnyTypeCall( phoneNumber );
				break;
			case LoggedOff:
			case LoggedOnFailed:
				if ( mApplication.mUserControl.IsUserPermittedTo( UserControl.EPermission.CallVoip ) )
				{
					startPostponedAnyTypeCall( phoneNumber );
				}
				else
				{
					mApplication.mUserControl.PopupToast( getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageCall ), Toast.LENGTH_SHORT );
				}
				break;
			case NoInternet:
				mApplication.mUserControl.IsUserPermittedTo( UserControl.EPermission.CallVoip );
				startPostponedAnyTypeCall( phoneNumber );
				break;
			default:
				startPostponedAnyTypeCall( phoneNumber );
				break;
		}
	}

	/**
	 * Shows or updates the shared progress dialog, then stores the number for
	 * continuePostponedAnyTypeCall.
	 */
	private void startPostponedAnyTypeCall( String phoneNumber )
	{
		Debug.Trace( this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber );

		showProgress( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneCallTitle ), String.format( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneCallMessage ), getResources().getString( R.string.hello ), phoneNumber ) );

		mPostponedCall = phoneNumber;
	}

	/**
	 * Dismisses the dialog, starts the stored call, and empties the slot so
	 * isPostponendCallWaiting turns false.
	 */
	private void continuePostponedAnyTypeCall()
	{
		clearProgress();
		startAnyTypeCall( mPostponedCall );

		mPostponedCall = null;
	}

	/**
	 * The call is started while holding the CLock, which is released in finally.
	 */
	private void startAnyTypeCall( String phoneNumber )
	{
		CLock.getInstance().myLock();
		try
		{
			mApplication.mCommunicationControl.StartAnyTypeCall( phoneNumber );
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private CommunicationControl.RequestedSMS postponedSMS = null;

	private void sendSMS( CommunicationControl.RequestedSMS sms )
	{
		mApplication.mCommunicationControl.RequestSMS( sms );
	}

	/**
	 * Replaces any SMS already waiting, and reuses the progress dialog if one exists.
	 */
	private void postponeSMS( CommunicationControl.RequestedSMS sms )
	{
		showProgress( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneSMSTitle ), String.format( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneSMSMessage ), getResources().getString( R.string.hello ), sms.phoneNumber ) );
		postponedSMS = sms;
	}

	private boolean isPostponedSMSWaiting()
	{
		return postponedSMS != null;
	}

	/**
	 * The same pattern as the postponed call: dismiss the dialog, send, then clear the slot.
	 */
	private void continuePostponedSMS()
	{
		clearProgress();
		sendSMS( postponedSMS );
		postponedSMS = null;
	}

	/**
	 * The reference is dropped even if the dialog was not showing, so the next showProgress builds
	 * a fresh dialog with a new title.
	 */
	private void clearProgress()
	{
		if ( postponedProgress != null )
		{
			if ( postponedProgress.isShowing() )
			{
				postponedProgress.dismiss();
			}
			postponedProgress = null;
		}
	}

	/**
	 * The dialog is created only once and is indeterminate and cancelable. When a call and an SMS
	 * are both postponed, the second request keeps the first title and only replaces the message.
	 */
	private void showProgress( String title, String info )
	{

		if ( postponedProgress == null )
		{
			postponedProgress = ProgressDialog.show( this, title, info, true, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					// The cancel toast depends on what is pending: both gives the SMS-and-call
					// message, only an SMS gives the SMS message, and otherwise the call message
					// is shown. Both slots and the dialog reference are then cleared.
					if ( postponedSMS != null && mPostponedCall != null )
					{
						mApplication.mUserControl.PopupToast( getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall ), Toast.LENGTH_LONG );
					}
					else if ( postponedSMS != null && mPostponedCall == null )
					{
						mApplication.mUserControl.PopupToast( getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageSMS ), Toast.LENGTH_LONG );
					}
					else
					{
						mApplication.mUserControl.PopupToast( getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageCall ), Toast.LENGTH_LONG );
					}

					postponedSMS = null;
					mPostponedCall = null;
					postponedProgress = null;
				}
			} );
		}

		// Re-shows a dialog that exists but is hidden before updating its text.
		if ( !postponedProgress.isShowing() )
		{
			postponedProgress.show();
		}

		postponedProgress.setMessage( info );
	}

	//***************
	//onCreate Menu for Tabs
	//**************

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The menu resource comes from TabControl, so the subclass or application chooses the menu
		// layout.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( mApplication.mTabControl.GetNumpadMenuId(), menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		// Item ids come from TabControl. Settings switches tabs and exit asks UserControl to exit;
		// any other item returns false.
		if ( item.getItemId() == mApplication.mTabControl.GetSettingsMenuOptionId() )
		{
			mApplication.mTabControl.TryToSwitchToTab( TabControl.ETab.Settings );
			handled = true;
		}
		else if ( item.getItemId() == mApplication.mTabControl.GetExitMenuOptionId() )
		{
			mApplication.mUserControl.RequestExit();
			handled = true;
		}

		return handled;
	}
	
	/**
	 * Implemented by subclasses. setCurrentTab is called from broadcasts and redirections,
	 * restoreTabState from onStart, and enableTabs from the TABS_STATE broadcast.
	 */
	abstract protected void buildTabs();
	abstract protected void setCurrentTab( TabControl.ETab tab );
	abstract protected void restoreTabState( int savedCurrentTab, TabControl.TabState lastState );
	abstract protected void enableTabs( boolean[] tabStates );
	
	/**
	 * Receives the hint only when it changes. It does nothing by default.
	 */
	protected void onHintSettingsTabs( EHint hint )
	{
	}
	
	/**
	 * Called from onResume and the HIDE_SCREEN broadcast with TabControl.isScreenOff(). It does
	 * nothing by default.
	 */
	protected void onHideScreen( boolean hide )
	{
	}
	
	/**
	 * Called whenever a UI_STATE broadcast arrives.
	 */
	abstract public void UIStateChanged();
}
