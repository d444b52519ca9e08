/*
 * Coordinates every kind of call and message the app handles: outbound VoIP calls through
 * CallControl, peer-to-peer sessions through P2P, two-leg callback calls through
 * Phone2PhoneControl, local-access number lookups through LocalAccess, and SMS through Sms. Engine
 * callbacks such as Ringing, End, the IP2P methods, ISmsResult and the ILocalAccess and
 * IPhone2PhoneControl methods update fields here and announce each change as a broadcast intent,
 * so screens follow calls by listening rather than polling. VoIP call state changes go through
 * setCurrentCallState, while P2P sessions are driven by the state machine in onP2PEvent, fed by
 * both user actions and engine callbacks. The constructor registers a telephony listener at once,
 * but SetDependencies must run before any call or callback, because nearly every path uses the
 * controls it supplies. Public entry points that start or end calls hold the shared CLock lock
 * around their work.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.symemex.HistoryDetailsSmsActivity;
import com.symemex.LocalAccessActivity;
import com.symemex.Phone2PhoneActivity;
import com.symemex.R;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AppCommunicationControl implements CommunicationControl
{
	/**
	 * Fixed id shared by setCallNotification and cancelCallNotification, so a cancel removes the
	 * same ongoing notification and a new one replaces the old one.
	 */
	private static final int CALL_NOTIFICATION_ID = 2;

	/**
	 * Number last set by SetSelectedPhoneNumber; setCurrentCallState broadcasts it and opens the
	 * call screen with it on entering Dialing, and Connected stores it in the postponed log entry.
	 */
	private String m_sSelectedPhoneNumber = "";
	/**
	 * Cached symbol; getCurrencySymbol recomputes it while it is null or empty, so an unrecognised
	 * currency, which caches "", is looked up again on every call.
	 */
	private String mCurrencySymbol = null;
	int m_iChargeSystemReference = 0;
	/**
	 * Formatted tariff from the last Charge callback; End and StopCall reset it to "" so no stale
	 * rate is shown after a call.
	 */
	String m_sCurrentCharge = "";
	String m_sCurrentSetupCharge = "";
	/**
	 * VoIP call state, changed only through setCurrentCallState so that each change is broadcast.
	 */
	private ECallState m_eCurrentCallState = ECallState.Idle;
	private ECallType m_eCurrentCallType = ECallType.None;
	/**
	 * Number waiting for the numpad screen; set by requestNumpadToStartCall and handed out once by
	 * GetRequestCallPhoneNumber.
	 */
	private String mRequestCallPhoneNumber = null;
	/**
	 * True while the regular phone rings or is off hook; IP2PIncommingSession ends incoming
	 * sessions with a busy result while it is set.
	 */
	private boolean mPhoneBusy = false;
	private CallLogger mCallLogger;
	/**
	 * Reference returned by CallControl.StartCall; SendDTMF and StopCall address the current VoIP
	 * call with it.
	 */
	private int m_iCallSystemReference;
	/**
	 * Set when a VoIP call connects and when a P2P session reaches connected; GetCallStartTime
	 * hands it out.
	 */
	private Date mCallStartTime;
	private ConnectivityControl mConnectivityControl;
	Context mContext;
	private ToneControl mToneControl;
	/**
	 * Maps platform call states onto mPhoneBusy: idle clears it, ringing sets it, and off hook
	 * sets it and also stops the app's own calls.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener()
	{
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				mPhoneBusy = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				mPhoneBusy = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// a regular phone call went off hook, so our own calls are stopped
				mPhoneBusy = true;
				stopAnyCalls();
				break;
			}
			// Runs for every state, so even a state the switch leaves alone re-broadcasts the
			// current busy value.
			setPhoneBusy(mPhoneBusy);
			Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(mPhoneBusy));
		}
	};

	/**
	 * Guards startPhoneListener so the listener is registered with the TelephonyManager only once;
	 * it is set only after listen returns.
	 */
	private boolean mListening = false;
	/**
	 * Lock for mP2PState; getP2PState reads under it and onP2PEvent makes each transition and its
	 * broadcast under it.
	 */
	private final Object p2pSync = new Object();
	private EP2PState mP2PState = EP2PState.idle;
	private UserControl mUserControl;
	private ConfigurationControl mConfigurationControl;
	/**
	 * At most one outgoing VoIP log entry waiting for its charge; created on Connected, then
	 * written either by TotalCharge with the charge or by the StopWaiting timer without it.
	 */
	private PostponedVoipOutCallLog mPostponedCallLog = null;
	/**
	 * Single timer thread on which every StopWaiting task runs.
	 */
	Timer mPostponedTimer = new Timer();
	/**
	 * Set through SetCallBlock; while true, StartCall, StartCallSession and StartPhone2PhoneCall
	 * refuse with a toast.
	 */
	boolean mBlockCallStart;
	/**
	 * Non-null exactly while a callback call started here is active; EndPhone2PhoneCall and
	 * IPhone2PhoneControlCallEnd set it back to null.
	 */
	Integer m_iPhone2PhoneReference = null;
	/**
	 * Both warning flags are persisted under "callwarned" and "smswarned" and reloaded in
	 * SetDependencies, so each caller-id warning appears once across restarts.
	 */
	private boolean wasWarnedAboutCallingWithoutId = false;
	private boolean wasWarnedAboutSmsSender = false;
	/**
	 * Sent messages waiting for ISmsResult, keyed by the reference the Sms engine returned for
	 * each send.
	 */
	private Hashtable<Integer, SmsStorage.Sms> pendingSms = new Hashtable<Integer, SmsStorage.Sms>();
	private PhoneDataControl mPhoneDataControl;
	/**
	 * Outstanding local-access request; a new StartLocalAccessCall cancels it, and either result
	 * callback clears it.
	 */
	Integer localAccessSystemReference = null;
	/**
	 * Activity whose parent, a TabGroupActivity, hosts the call screen; startNewCallActivity
	 * dereferences it, and StartCall is the only place that assigns it.
	 */
	MobileApplicationActivity mMobileApplicationActivityForDrawingCallActivity;
	private ContactEnrichment mContactEnrichment;
	/**
	 * Caller number and name of the latest incoming P2P session, handed out by
	 * GetIncommingPhoneNumber and GetIncommingName.
	 */
	private String mIncomingPhoneNumber;
	private String mIncomingName;
	/**
	 * Settings key under which the default local-access number is stored.
	 */
	private static final String DEFAULT_LOCAL_ACCESS = "dlan";
	private TabControl mTabControl;
	/**
	 * Pending SMS request, set by RequestSMS and handed out once by GetRequestedSMS.
	 */
	private RequestedSMS requestSMS = null;
	private PermissionControl mPermissionControl;
	/**
	 * Reference of the current P2P session; StartCallSession and every IP2P callback overwrite it,
	 * and EndSession, AcceptSession and RejectSession address the engine with it.
	 */
	private int mP2PSessionSystemReference;
	private int mLastCallEndCause;
	/**
	 * Cause passed to the last setCurrentCallState; the one-argument overload stores -1, so any
	 * state change without a cause overwrites a real one.
	 */
	private int mEndCause;
	private String mCallLogLabel;
	/**
	 * Activity class and resource ids come from the constructor, so the call screen and
	 * notification layout are supplied by the caller.
	 */
	private Class<?> mCallActivityClass;
	private int mR_drawable_sym_action_call;
	private int mR_layout_custom_notification;
	private int mR_drawable_ic_dial_phone_number_green;
	private int mR_id_custom_content_text;
	private int mR_id_custom_content_image;
	/**
	 * Created on the thread that builds this object; startP2PIncomingCall posts to it so the call
	 * screen opens on that thread.
	 */
	private Handler mHandler = new Handler();

	public AppCommunicationControl(Context applicationContext, String callLogLabel, Class<?> callActivityClass,
			int r_drawable_sym_action_call, int r_layout_custom_notification,
			int r_drawable_ic_dial_phone_number_green, int r_id_custom_content_text, 
			int r_id_custom_content_image)
	{
		// Only context and resources are stored here; the other controls arrive later through
		// SetDependencies.
		mContext = applicationContext;
		mCallLogLabel = callLogLabel;
		mCallActivityClass = callActivityClass;
		mR_drawable_sym_action_call = r_drawable_sym_action_call;
		mR_layout_custom_notification = r_layout_custom_notification;
		mR_drawable_ic_dial_phone_number_green = r_drawable_ic_dial_phone_number_green;
		mR_id_custom_content_text = r_id_custom_content_text;
		mR_id_custom_content_image = r_id_custom_content_image;
		// Registered straight away so the busy flag is tracked even before any call is made.
		startPhoneListener();
	}

	public void SetDependencies(ToneControl toneControl, UserControl userControl,
			ConnectivityControl connectivityControl, CallLogger callLogger,
			ConfigurationControl configControl, PhoneDataControl phoneDataControl,
			TabControl tabControl, ContactEnrichment contactEnrichment,
			PermissionControl permissionControl)
	{
		mToneControl = toneControl;
		mConnectivityControl = connectivityControl;
		mCallLogger = callLogger;
		mUserControl = userControl;
		mConfigurationControl = configControl;
		mPhoneDataControl = phoneDataControl;
		mTabControl = tabControl;
		mContactEnrichment = contactEnrichment;
		mPermissionControl = permissionControl;
		// Reads the persisted warning flags, so a warning already shown in an earlier run is not
		// shown again.
		wasWarnedAboutSmsSender = mConfigurationControl.GetGeneralSetting("smswarned", false);
		wasWarnedAboutCallingWithoutId = mConfigurationControl.GetGeneralSetting("callwarned", false);
	}

	public String GetSelectedPhoneNumber()
	{
		return m_sSelectedPhoneNumber;
	}

	public void SetSelectedPhoneNumber(String sSelectedPhoneNumber)
	{
		// Stored before the broadcast so receivers calling GetSelectedPhoneNumber see the new
		// number.
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;
		Intent iIntent = new Intent(BROADCASTID_SELECTED_PHONENUMBER);
		iIntent.putExtra(VALUE_SELECTED_PHONENUMBER, m_sSelectedPhoneNumber);
		mContext.sendBroadcast(iIntent);
	}

	public void Ringing(int iSystemReference)
	{
		// Engine callback for a VoIP call: logs the event and moves the state to Ringing, which
		// broadcasts it.
		Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");
		setCurrentCallState(ECallState.Ringing);
	}

	public void Connected(int iSystemReference)
	{
		Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");
		// Start time is taken when the call connects, not when dialing starts.
		mCallStartTime = new Date();
		setCurrentCallState(ECallState.Connected);
		// The log entry is created only at connect time, so a VoIP call that never connects leaves
		// no pending entry for waitForCharge to write.
		addPostponedCallLog(new Date(), GetSelectedPhoneNumber());
	}

	public void End(int iSystemReference, int iEndCause)
	{
		Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		// Kept separately from mEndCause, which setCurrentCallState overwrites on every later
		// state change.
		mLastCallEndCause = iEndCause;
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);
		// Clears the per-interval rate so the ended call no longer shows a tariff.
		m_sCurrentCharge = "";
		// Cause 2 is the only one that plays the busy tone; every other cause, including a normal
		// hang-up, plays the end tone.
		if (iEndCause == 2)
		{
			mToneControl.StartBusyTone();
		} else
		{
			mToneControl.StartEndTone();
		}

		String userNotification = null;
		// Picks the alert text for the cause. For example cause 3 plays the end tone and shows the
		// no-answer message, while cause 2 shows the busy message after the busy tone.
		switch (iEndCause)
		{
		case 2:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy);
			break;
		case 3:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer);
			break;
		case 4:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
			break;
		case 5:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
			break;
		// When ShowBuyCreditDialog returns false, an alert using the buy-credit title is shown
		// instead.
		case END_CAUSE_NO_CREDIT:
			if (!mUserControl.ShowBuyCreditDialog())
			{
				userNotification = mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle);
			}
			break;
		case 8:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
			break;
		case 9:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
			break;
		case 10:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
			break;

		case 11:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized);
			break;
		case 12:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired);
			break;
		case 13:
			userNotification = mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error);
			break;
		// Causes not listed, such as a normal hang-up, end the call with no dialog.
		default:
			userNotification = null;
			break;
		}
		// The alert is titled call-failed and has only an OK button that does nothing more.
		if (userNotification != null)
		{
			mUserControl.ShowAlertDialog(
					mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed), userNotification,
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
		}
		// Moving from an active state to Ended cancels the call notification, unblocks contact
		// enrichment and broadcasts the cause with the new state.
		setCurrentCallState(ECallState.Ended, iEndCause);
		mConnectivityControl.ReleaseWifiLock();
		// Starts the two-second wait for a total charge before the call is logged without one.
		waitForCharge();
	}

	/**
	 * Public form that holds CLock; FormatCharge and FormatSetupCharge call the private form
	 * directly.
	 */
	public String GetCurrencySymbol()
	{
		CLock.getInstance().myLock();
		try
		{
			return getCurrencySymbol();
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private String getCurrencySymbol()
	{
		if (mCurrencySymbol == null || mCurrencySymbol.length() == 0)
		{
			String sCurrency = UserAccount.getInstance().GetCurrency();
			Debug.Trace(this, "GetCurrency = %s", sCurrency);
			// The comparison ignores case, so "eur" and "EUR" both give the euro sign; any other
			// code gives an empty symbol.
			if (sCurrency.compareToIgnoreCase("EUR") == 0)
				mCurrencySymbol = "\u20AC";
			else if (sCurrency.compareToIgnoreCase("GBP") == 0)
				mCurrencySymbol = "£";
			else if (sCurrency.compareToIgnoreCase("USD") == 0)
				mCurrencySymbol = "$";
			else
				mCurrencySymbol = "";
		}
		return mCurrencySymbol;
	}

	public String getCurrentCharge()
	{
		return m_sCurrentCharge;
	}

	public String getCurrentSetupCharge()
	{
		return m_sCurrentSetupCharge;
	}

	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		// Engine callback with the final charge of a VoIP call, in micro units, and its duration
		// in milliseconds.
		Debug.Trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference,
				(bValidTotalCharge ? "true" : "false"), lChargeMicroCents, iDurationMs);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
		// Only a valid total completes the pending log entry; an invalid one leaves it for the
		// StopWaiting timer to write without a charge.
		if (bValidTotalCharge)
		{
			processPostponedCallLog(lChargeMicroCents, iDurationMs);
		}
	}

	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		// Engine callback with the rate of the running VoIP call; both amounts are formatted and
		// broadcast together.
		Debug.Trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, String.format("Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
		m_sCurrentCharge = FormatCharge(lTariff, iTariffInterval);
		m_sCurrentSetupCharge = FormatSetupCharge(lSetupCharge);
		Intent iIntent = new Intent(BROADCASTID_CHARGE);
		iIntent.putExtra(VALUE_CHARGE, m_sCurrentCharge);
		iIntent.putExtra(VALUE_SETUP_CHARGE, m_sCurrentSetupCharge);
		// Both strings are also kept in fields, so a screen opened later can read them through
		// getCurrentCharge and getCurrentSetupCharge.
		mContext.sendBroadcast(iIntent);
	}
	public String FormatCharge(long lTariff, int iTariffInterval)
	{
		String sCurrencySymbol = getCurrencySymbol();
		// The amount is in millionths of the currency unit. For example 123400 becomes 0.1234 and
		// is formatted as "0.1234", while 5000000 becomes "5.00".
		double dblTariff = lTariff / 1E06;
		// The pattern keeps at least two and at most five decimals.
		DecimalFormat dec = new DecimalFormat("0.00###");
		// The resource format string receives the symbol first and the amount second.
		return String.format(mContext.getResources().getString(R.string.AppCommunicationControl_FormatCharge), sCurrencySymbol, dec.format(dblTariff));
	}

	public String FormatSetupCharge(long lSetupCharge)
	{
		String sCurrencySymbol = getCurrencySymbol();
		double dblTariff = lSetupCharge / 1E06;
		DecimalFormat dec = new DecimalFormat("0.00###");
		// Symbol, space, amount. With EUR, 250000 gives "€ 0.25"; with an unrecognised currency
		// the result starts with the space, as in " 0.25".
		return sCurrencySymbol + " " + dec.format(dblTariff);
	}

	@Override
	public void SetCallBlock(boolean block)
	{
		// Only records the flag; calls already running are left alone.
		mBlockCallStart = block;

	}

	@Override
	public boolean ShouldCallBeBlocked()
	{
		return mBlockCallStart;
	}

	@Override
	public ECallState GetCallState()
	{
		return getCurrentCallState();
	}

	@Override
	public void ResetCallStates()
	{
		// Only feeds a reset into the state machine when a session is active, since every event
		// fed in produces a broadcast.
		if (mP2PState != EP2PState.idle)
		{
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
		}
	}
	public ECallState getCurrentCallState()
	{
		return m_eCurrentCallState;
	}
	public int GetEndCause()
	{
		return mEndCause;
	}
	
	@Override
	public boolean IsEndCauseNoBalance()
	{
		// Reflects the cause of the last setCurrentCallState, so it stays true only until the next
		// state change without a cause stores -1.
		return (mEndCause == END_CAUSE_NO_CREDIT);
	}

	public void setCurrentCallState(ECallState eCurrentCallState, int endCause)
	{
		Debug.Trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", m_eCurrentCallState, eCurrentCallState, endCause);
		Log.i("MobileVoip", String.format("Call is %s (%d)", eCurrentCallState, endCause));
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Call is " + eCurrentCallState.toString());
		// Only the step from an active state into Ended or Idle cancels the notification and
		// unblocks enrichment, so a second End or a StopCall after End does not unblock it twice.
		if (eCurrentCallState == ECallState.Ended || eCurrentCallState == ECallState.Idle)
		{
			if (m_eCurrentCallState != ECallState.Ended && m_eCurrentCallState != ECallState.Idle)
			{
				cancelCallNotification();
				EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Unblock Contact Enrichment ");
				mContactEnrichment.Unblock();
			}
		}
		boolean voipOutgoingCall = false;
		// Only entering Dialing from another state blocks contact enrichment and opens the call
		// screen; setting Dialing again does neither.
		if (m_eCurrentCallState != ECallState.Dialing && eCurrentCallState == ECallState.Dialing)
		{
			voipOutgoingCall = true;
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Block Contact Enrichment ");
			mContactEnrichment.Block();
		}
		// The field changes before the call screen is started, so GetCallState already reports
		// Dialing while the screen is created.
		m_eCurrentCallState = eCurrentCallState;
		if (voipOutgoingCall)
			startVoipOutgoingCall(m_sSelectedPhoneNumber);
		// Overwritten on every state change, including with -1 from the one-argument overload.
		mEndCause = endCause;
		// The broadcast carries the new state id, the selected number and the current call type,
		// so the call type must be set before the state changes.
		Intent iIntent = new Intent(BROADCASTID_CURRENT_CALLSTATE);
		iIntent.putExtra(VALUE_CURRENT_CALLSTATE, eCurrentCallState.getId());
		iIntent.putExtra(VALUE_CURRENT_PHONENUMBER, m_sSelectedPhoneNumber);
		iIntent.putExtra(VALUE_CURRENT_CALLTYPE, GetCurrentCallType().getId());
		Debug.Trace(this, "SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
		mContext.sendBroadcast(iIntent);
	}

	public void setCurrentCallState(ECallState eCurrentCallState)
	{
		// Uses -1 as the cause for state changes that are not call endings.
		setCurrentCallState(eCurrentCallState, -1);
	}

	private void startVoipOutgoingCall(String phoneNumber)
	{
		Debug.Trace(this, "startVoipOutgoingCall - phoneNumber=%s", phoneNumber);
		// Opens the call screen as a VoIP outbound call; reached only from setCurrentCallState
		// when Dialing is entered.
		startNewCallActivity(phoneNumber, null, ECallType.VoIPOut);
	}

	private void startP2POutgoingCall(String phoneNumber)
	{
		Debug.Trace(this, "startP2POutgoingCall - phoneNumber=%s", phoneNumber);
		// Opens the call screen as an outgoing P2P call, called from the start transition in
		// onP2PEvent.
		startNewCallActivity(phoneNumber, null, ECallType.P2POutgoing);
	}

	private void startP2PIncomingCall(final String phoneNumber, final String name)
	{
		Debug.Trace(this, "startP2PIncomingCall - phoneNumber=%s, name=%s", phoneNumber, name);
		// The engine reports the session from its own thread; the call screen opens on the main thread.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				startNewCallActivity(phoneNumber, name, ECallType.P2PIncoming);
			}
		});
	}

	private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType)
	{
		Debug.Trace(this, "startNewCallActivity - phoneNumber='%s', name='%s', eCallType=%s", phoneNumber, name, eCallType);
		// The intent is addressed to the parent of the stored activity, and the screen is started
		// as a child of that parent, which must be a TabGroupActivity.
		Intent intent = new Intent(mMobileApplicationActivityForDrawingCallActivity.getParent(), mCallActivityClass);

		// A null or empty name shows the caller as "Anonymous".
		if (name != null && name.compareTo("") != 0)
			intent.putExtra("name", name);
		else
			intent.putExtra("name", "Anonymous");
		// The number is put under two keys, "phonenumber" and VALUE_CURRENT_PHONENUMBER, so
		// readers of either key find it.
		intent.putExtra("phonenumber", phoneNumber);
		intent.putExtra(VALUE_CURRENT_PHONENUMBER, phoneNumber);
		// The call type id tells the call screen whether it shows VoIP out, outgoing P2P or
		// incoming P2P.
		intent.putExtra(VALUE_CURRENT_CALLTYPE, eCallType.getId());

		((TabGroupActivity) mMobileApplicationActivityForDrawingCallActivity.getParent()).startChildActivity("CallActivity", intent);
	}

	private void setCallNotification(String phoneNumber)
	{
		// Builds an ongoing notification that the user cannot clear, using the resource ids given
		// to the constructor; it stays until cancelCallNotification removes it.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

		int icon = mR_drawable_sym_action_call;
		CharSequence tickerText = mCallLogLabel + " call";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context context = mContext.getApplicationContext();
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), mR_layout_custom_notification);
		contentView.setImageViewResource(mR_id_custom_content_image, mR_drawable_ic_dial_phone_number_green);
		contentView.setTextViewText(mR_id_custom_content_text, mCallLogLabel + " - calling " + phoneNumber);
		notification.contentView = contentView;

		Intent notifyIntent = new Intent(context, mCallActivityClass);
		// Tapping the notification opens the call activity; FLAG_CANCEL_CURRENT replaces any
		// earlier pending intent with request code 0.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = pi;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Posting with the fixed id replaces any call notification already shown.
		mNotificationManager.notify(CALL_NOTIFICATION_ID, notification);
	}

	private void cancelCallNotification()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
		// Cancelling an id that is not showing has no effect, so callers need not check first.
		mNotificationManager.cancel(CALL_NOTIFICATION_ID);
	}

	public ECallType GetCurrentCallType()
	{
		return m_eCurrentCallType;
	}

	public void setCurrentCallType(ECallType eCurrentCallType)
	{
		m_eCurrentCallType = eCurrentCallType;
	}

	@Override
	public void StartAnyTypeCall(String phoneNumber)
	{
		Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);
		// The clean-number holder is filled by IsContactRegistered.
		IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean();
		boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber, phoneNumberClean);
		Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber,
				Boolean.toString(isContactRegistered));

		// Registered contacts get a P2P session; any other number goes to the numpad, which is
		// asked by broadcast to start a VoIP out call.
		if (isContactRegistered)
		{
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is Tellvox contact, start p2p session");
			StartCallSession(phoneNumber, "");
		} else
		{
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Tellvox contact, start voip out");
			requestNumpadToStartCall(phoneNumber);
		}
	}

	private void requestNumpadToStartCall(String phoneNumber)
	{

		// The broadcast carries no number; the receiver must call GetRequestCallPhoneNumber to get
		// it.
		mRequestCallPhoneNumber = phoneNumber;
		Intent iIntent = new Intent(BROADCAST_START_CALL_REQUESTED);
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public String GetRequestCallPhoneNumber()
	{
		// Read-and-clear: the first call returns the number and any later call returns null until
		// a new request is made.
		String result = mRequestCallPhoneNumber;
		mRequestCallPhoneNumber = null;
		return result;
	}

	@Override
	public boolean CheckRequestCall()
	{
		// Does not consume the request, so it can be checked before GetRequestCallPhoneNumber
		// takes it.
		return mRequestCallPhoneNumber != null;
	}

	@Override
	public String GetIncommingPhoneNumber()
	{
		return mIncomingPhoneNumber;
	}

	@Override
	public String GetIncommingName()
	{
		return mIncomingName;
	}

	@Override
	public EP2PState GetP2PState()
	{
		return getP2PState();
	}

	@Override
	public boolean GetPhoneBusy()
	{
		return mPhoneBusy;
	}

	private void setPhoneBusy(boolean busy)
	{
		Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
		EventDbs.instance.Add(EventDbs.EventType.Phone, busy ? "Phone is busy" : "Phone is not busy");
		// Field, event log and broadcast are all updated, so listeners learn of each listener
		// callback.
		mPhoneBusy = busy;
		Intent iIntent = new Intent(BROADCASTID_PHONE_BUSY);
		iIntent.putExtra(VALUE_PHONE_BUSY, busy);
		mContext.sendBroadcast(iIntent);
	}

	private void startPhoneListener()
	{
		try
		{
			// The flag is set only after listen succeeds; a failure is logged and swallowed, so
			// construction continues without busy tracking.
			if (!mListening)
			{
				TelephonyManager tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				tMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				mListening = true;
			}
		} catch (Throwable t)
		{
			Log.e("MobileVoip", "", t);
		}
	}

	protected void stopAnyCalls()
	{
		// Any state other than Idle, including Ended, leads to StopCall.
		if (getCurrentCallState() != ECallState.Idle)
		{
			StopCall();
		}
		// An active P2P session is ended with "Phone off hook" as its information.
		if (getP2PState() != EP2PState.idle)
		{
			EndSession("Phone off hook");
		}
	}

	public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty,
			String sOtherPartyName, String sInformation)
	{
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");
		// While the regular phone is busy, the session is ended with a busy result and no state,
		// number or event is recorded.
		if (mPhoneBusy)
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "EndSession because Busy");
			Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
			P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
		} else
		{
			// Reference, number and name are stored before the event, so the call screen opened by
			// the transition can read them through GetIncommingPhoneNumber and GetIncommingName.
			setCurrentCallType(ECallType.P2PIncoming);
			mP2PSessionSystemReference = iSystemReference;
			mIncomingPhoneNumber = sOtherParty;
			mIncomingName = sOtherPartyName;

			onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation,
					EP2PEvent.incomming));
		}
	}

	public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty,
			IP2P.SessionResult eSessionResult, String sInformation)
	{
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s",
				iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");
		// Expects non-null information; any non-empty text is shown as a toast for 10000 ms.
		if (sInformation.compareTo("") != 0)
			mUserControl.PopupToast(sInformation, 10000);
		// Information equal to "busy", ignoring case, plays the busy tone; anything else plays the
		// end tone.
		if (sInformation.equalsIgnoreCase("busy"))
		{
			mToneControl.StartBusyTone();
		} else
		{
			mToneControl.StartEndTone();
		}

		mP2PSessionSystemReference = iSystemReference;
		// The ended event takes any active P2P state back to idle.
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}

	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty,
			String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");
		mP2PSessionSystemReference = iSystemReference;
		// The alerting event moves dialing or wakingupdevice to ringing and starts the outgoing
		// ringing tone.
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
	}

	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty,
			String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));
		// The outgoing call log entry is written when the other side accepts, time-stamped at that
		// moment.
		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, sOtherParty, null, null, null);
	}

	public void IP2PSessionError(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, int iError,
			String sErrorString)
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");
		// The error tone plays before the event, which then returns any active state to idle.
		mToneControl.StartErrorTone();
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName,
			IP2P.SessionResult eSessionResult)
	{
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName,
				eSessionResult.toString());
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");
		// Logging for these statistics is done by the SessionResult overload of insertCallLog.
		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}

	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty,
			String sInformation)
	{
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(),
				sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");
		mP2PSessionSystemReference = iSystemReference;
		// The information text "wakingupdevices", ignoring case, becomes a wakeup event; any other
		// text is an info event, which changes no state but is still broadcast.
		if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
		{
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));
		} else
		{
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
		}
	}

	public int StartCallSession(String sBNummer, String sInformation)
	{
		int result = 0;
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);
		// Both refusals return 1001 without calling the engine.
		if (mBlockCallStart)
		{
			mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
			result = 1001;
			EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
		} else
		{
			// Refused while a P2P session is active or a VoIP call is in any state other than Idle
			// or Ended.
			if (mP2PState != EP2PState.idle || (m_eCurrentCallState != ECallState.Idle && m_eCurrentCallState != ECallState.Ended))
			{
				mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
				result = 1001;
				EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P block - already calling");
			} else
			{
				// The type is set before the engine is called, so it stays P2POutgoing even if the
				// start fails.
				setCurrentCallType(ECallType.P2POutgoing);
				int[] ref = new int[1];
				result = P2P.getInstance().StartCallSession(ref, sBNummer, sInformation);
				Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, ref[0]);
				// Only a result of 0 stores the reference and fires the start event, which takes
				// the WiFi lock, enters dialing and opens the call screen; other results are
				// logged and returned.
				if (result == 0)
				{
					mP2PSessionSystemReference = ref[0];
					onP2PEvent(new StartEvent(sBNummer, sInformation));
				} else
				{
					Log.e("P2P", "StartCallSession failed, result=" + result);
				}
			}
		}
		return result;
	}

	public int EndSession(String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
		// Ends the session stored in mP2PSessionSystemReference.
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		// Only on success is the end tone played and the end event fed in; on failure the state
		// machine keeps its state.
		if (result == 0)
		{
			mToneControl.StartEndTone();
			onP2PEvent(new EndEvent(sInformation));
		} else
		{
			Log.e("P2P", "EndSession failed, result=" + result);
		}
		return result;
	}

	public int AcceptSession(String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "AcceptSession");
		// The accept event is fed in before the engine call, so an incoming session moves to
		// connected whatever the engine then returns.
		onP2PEvent(new AcceptEvent(sInformation));
		int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result != 0)
		{
			Log.e("P2P", "AcceptSession failed, result=" + result);
		}
		return result;
	}

	public int RejectSession(String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "RejectSession");
		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation,
				result);
		// Only a successful reject moves an incoming session back to idle.
		if (result == 0)
		{
			onP2PEvent(new RejectEvent(sInformation));
		} else
		{
			Log.e("P2P", "RejectSession failed, result=" + result);
		}
		return result;
	}

	public EP2PState getP2PState()
	{
		// Read under p2pSync so it matches the state of the last completed transition.
		synchronized (p2pSync)
		{
			return mP2PState;
		}
	}

	/**
	 * P2P state machine. Each state reacts only to the events listed for it; any other event
	 * leaves the state unchanged but is still broadcast. For example an outgoing call runs start
	 * (idle to dialing), wakeup (dialing to wakingupdevice), alterting (to ringing), accepted (to
	 * connected), then ended (back to idle).
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent)
	{

		synchronized (p2pSync)
		{

			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);

			EP2PState tOldState = mP2PState;

			switch (mP2PState)
			{
			case idle:
			{
				switch (p2pEvent.What())
				{
				case start:
				{
					// Taken on the two transitions out of idle and released on every path back to
					// idle.
					mConnectivityControl.GetWifiLock();
					mP2PState = EP2PState.dialing;
					StartEvent startEvent = (StartEvent) p2pEvent;
					startP2POutgoingCall(startEvent.mBNummer);
					break;
				}
				case incomming:
				{
					mConnectivityControl.GetWifiLock();
					// Starts the incoming ringtone, then opens the incoming call screen through
					// the handler.
					mToneControl.StartIncomingRingtone();
					NamedSessionEvent namedSessionEvent = (NamedSessionEvent) p2pEvent;
					startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
					mP2PState = EP2PState.incomming;
					break;
				}
				default:
					break;
				}
			}
				break;
			// Behaves like dialing: a repeated wakeup keeps the state, alerting moves on to
			// ringing, and end, error, ended or reset go back to idle.
			case wakingupdevice:
			{
				switch (p2pEvent.What())
				{
				case wakeup:
					mP2PState = EP2PState.wakingupdevice;
					break;
				case end:
				case error:
				case ended:
				case reset:
					mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
				case alterting:
					mToneControl.StartOutgoingRingingTone();
					mP2PState = EP2PState.ringing;
					break;
				default:
					break;
				}
			}
				break;
			case dialing:
			{
				switch (p2pEvent.What())
				{
				case wakeup:
					mP2PState = EP2PState.wakingupdevice;
					break;
				case end:
				case error:
				case ended:
				case reset:
					mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
				case alterting:
					mToneControl.StartOutgoingRingingTone();
					mP2PState = EP2PState.ringing;
					break;
				default:
					break;
				}
			}
				break;
			case ringing:
			{
				switch (p2pEvent.What())
				{
				// Leaving ringing for idle must also stop the outgoing ringing tone started on
				// alerting.
				case end:
				case error:
				case ended:
				case reset:
					mConnectivityControl.ReleaseWifiLock();
					mToneControl.StopOutgoingRingingTone();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
				// Accepted comes from the engine when the other side answers; the call start time
				// is taken here.
				case accepted:
					mToneControl.StopOutgoingRingingTone();
					mCallStartTime = new Date();
					mP2PState = EP2PState.connected;
					break;
				default:
					break;
				}
			}
				break;
			case incomming:
			{
				switch (p2pEvent.What())
				{
				case end:
				case error:
				case ended:
				case reset:
					mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mToneControl.StopIncomingRingtone();
					mP2PState = EP2PState.idle;
					break;
				// Accept is the local user answering, fed in by AcceptSession; reject, fed in by
				// RejectSession, cleans up like an end.
				case accept:
					mToneControl.StopIncomingRingtone();
					mCallStartTime = new Date();
					mP2PState = EP2PState.connected;
					break;
				case reject:
					mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mToneControl.StopIncomingRingtone();
					mP2PState = EP2PState.idle;
					break;
				default:
					break;
				}
			}
				break;
			// In connected only ending events matter; they release the WiFi lock and cancel the
			// notification.
			case connected:
				switch (p2pEvent.What())
				{
				case error:
				case end:
				case ended:
				case reset:
					mConnectivityControl.ReleaseWifiLock();
					cancelCallNotification();
					mP2PState = EP2PState.idle;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			Debug.Trace(this, "onP2PEvent - transition from %s to %s", tOldState, mP2PState);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P is " + mP2PState.toString());
			Log.i("MobileVoip", String.format("P2P is %s", mP2PState));
			// Broadcasts the from and to state ids, the call type and the event's own extras, even
			// when the state did not change.
			Intent intent = new Intent(BROADCASTID_P2P_STATE);
			intent.putExtra(VALUE_P2P_TO_STATE, mP2PState.getId());
			intent.putExtra(VALUE_P2P_FROM_STATE, tOldState.getId());
			intent.putExtra(VALUE_CURRENT_CALLTYPE, GetCurrentCallType().getId());
			p2pEvent.setExtras(intent);
			mContext.sendBroadcast(intent);
		}
	}

	private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName,
			IP2P.CallResult eCallResult)
	{
		// Only call sessions are logged; answered calls are logged as incoming, missed and
		// rejected calls as missed, and other results are not logged.
		if (eSessionType == IP2P.SessionType.sessionTypeCall)
		{
			switch (eCallResult)
			{
			case callResultAnswered:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			case callResultMissed:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			case callResultRejected:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			default:
				break;
			}
		}
	}

	private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName,
			IP2P.SessionResult eSessionResult)
	{
		// Accepted here or on another device is logged as incoming; missed and rejected are logged
		// as missed; other results and session types write nothing.
		if (eSessionType == IP2P.SessionType.sessionTypeCall)
		{
			switch (eSessionResult)
			{
			case Accepted:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			case AcceptedOtherDevice:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			case Missed:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			case Reject:
				mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fed in by AcceptSession when the local user answers an incoming session.
	 */
	private class AcceptEvent extends InfoEvent
	{
		public AcceptEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.accept);
		}
	}

	/**
	 * Fed in by RejectSession after the engine accepted the reject.
	 */
	private class RejectEvent extends InfoEvent
	{
		public RejectEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reject);
		}
	}

	/**
	 * Fed in by ResetCallStates; every active state treats it as an end.
	 */
	private class ResetEvent extends InfoEvent
	{
		public ResetEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reset);
		}
	}

	/**
	 * Fed in by EndSession after the engine ended the session.
	 */
	private class EndEvent extends InfoEvent
	{
		public EndEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.end);
		}
	}

	/**
	 * Carries the dialled number, which the start transition passes to the call screen and which
	 * is added to the broadcast.
	 */
	private class StartEvent extends InfoEvent
	{
		public String mBNummer;

		public StartEvent(String sBNummer, String sInformation)
		{
			super(sInformation, EP2PEvent.start);
			mBNummer = sBNummer;
		}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra(VALUE_P2P_EVENT_BNR, mBNummer);
		}
	}

	/**
	 * Built when the server reports it is waking up devices; it carries the other party and
	 * session type but no information text.
	 */
	private class WakingUpDevicesEvent extends P2PEvent
	{
		public IP2P.SessionType mSessiontType;
		public String mOtherPartyNr;

		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr)
		{
			super(EP2PEvent.wakeup);

			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;

		}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra(VALUE_P2P_EVENT_OTHER_PARTY_NR, mOtherPartyNr);
			intent.putExtra(VALUE_P2P_EVENT_SESSION_TYPE, mSessiontType.getId());
		}
	}

	/**
	 * Used for engine callbacks; adds the other party number and session type id to the broadcast.
	 */
	private class SessionEvent extends InfoEvent
	{

		public IP2P.SessionType mSessiontType;
		public String mOtherPartyNr;

		public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event)
		{
			super(sInformation, event);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;

		}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra(VALUE_P2P_EVENT_OTHER_PARTY_NR, mOtherPartyNr);
			intent.putExtra(VALUE_P2P_EVENT_SESSION_TYPE, mSessiontType.getId());
		}

	}

	/**
	 * Used only for incoming sessions, whose transition needs the caller name for the call screen.
	 */
	private class NamedSessionEvent extends SessionEvent
	{
		public String mOtherPartyName;

		public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation,
				EP2PEvent event)
		{
			super(type, OtherPartyNr, sInformation, event);
			mOtherPartyName = OtherPartyName;
		}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra(VALUE_P2P_EVENT_OTHER_PARTY_NAME, mOtherPartyName);
		}
	}

	/**
	 * Adds the information text to the broadcast.
	 */
	private class InfoEvent extends P2PEvent
	{
		public String mInfo;

		public InfoEvent(String sInformation, EP2PEvent event)
		{
			super(event);
			mInfo = sInformation;
		}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra(VALUE_P2P_EVENT_INFO, mInfo);
		}
	}

	/**
	 * Base event. setExtras writes the event id and then calls setDetailedExtras, and each
	 * subclass calls super first, so extras build up along the chain; a NamedSessionEvent writes
	 * the event id, info, other party number, session type and name.
	 */
	private class P2PEvent
	{
		private EP2PEvent mP2PEvent;

		public P2PEvent(EP2PEvent p2pEvent)
		{
			mP2PEvent = p2pEvent;
		}

		public EP2PEvent What()
		{
			return mP2PEvent;
		}

		public void setExtras(Intent intent)
		{
			intent.putExtra(VALUE_P2P_EVENT_TYPE, mP2PEvent.getId());
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent)
		{
		}
	}

	/**
	 * Ids are what the broadcasts carry; parse turns an id back into the constant.
	 */
	enum EP2PEvent
	{
		incomming(0),
		ended(1),
		alterting(2),
		accepted(3),
		error(4),
		info(5),
		stats(6),
		start(7),
		end(8),
		accept(9),
		reject(10),
		reset(11),
		wakeup(12);

		private final int id;

		EP2PEvent(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		public static EP2PEvent parse(int id)
		{
			switch (id)
			{
			case 0:
				return incomming;
			case 1:
				return ended;
			case 2:
				return alterting;
			case 3:
				return accepted;
			case 4:
				return error;
			case 5:
				return info;
			case 6:
				return stats;
			case 7:
				return start;
			case 8:
				return end;
			case 9:
				return accept;
			case 10:
				return reject;
			case 11:
				return reset;
			case 12:
				return wakeup;
			default:
				// Any id outside 0 to 12 throws InvalidParameterException.
				throw new InvalidParameterException();
			}
		}
	}

	/**
	 * True when any of the three kinds of call is active: a P2P session not idle, a VoIP call not
	 * Idle or Ended, or a callback call with a reference.
	 */
	public boolean IsACallInProgress()
	{
		if (mP2PState != EP2PState.idle)
			return true;
		if (m_eCurrentCallState != ECallState.Idle && m_eCurrentCallState != ECallState.Ended)
			return true;
		if (m_iPhone2PhoneReference != null)
			return true;
		return false;
	}

	public void AbortAllCalls()
	{
		CLock.getInstance().myLock();
		try
		{
			// Each active kind is ended in turn, P2P first, then VoIP, then the callback call, all
			// under CLock.
			if (mP2PState != EP2PState.idle)
			{
				EndSession("Exit");
			}
			if (m_eCurrentCallState != ECallState.Idle && m_eCurrentCallState != ECallState.Ended)
			{
				StopCall();
			}
			if (m_iPhone2PhoneReference != null)
			{
				EndPhone2PhoneCall();
			}
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	public void StartCall(String sPhoneNumber, MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity)
	{
		CLock.getInstance().myLock();
		// Stored before any check, so it is replaced even when the call is then refused.
		mMobileApplicationActivityForDrawingCallActivity = mobileApplicationActivityForDrawingCallActivity;
		try
		{
			// The caller-id warning comes first; when shown, the call is not started here, and its
			// Later button calls StartCall again, which passes this check because the warned flag
			// is already set.
			if (userHasToChooseCallerId(sPhoneNumber,
					mobileApplicationActivityForDrawingCallActivity))
			{
				return;
			}
			if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip))
			{
				return;
			}
			if (mBlockCallStart)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
				return;
			}
			if (IsACallInProgress())
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), 3000);
				EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
				return;
			}
			// The number is broadcast before the engine is asked, so it changes even when the
			// start fails.
			SetSelectedPhoneNumber(sPhoneNumber);
			int[] iReference = new int[1];
			int iErrorCode = CallControl.getInstance().StartCall(iReference, sPhoneNumber);
			if (iErrorCode == 0)
			{
				// On success the type is set before the state, so the Dialing broadcast and the
				// call screen both see VoIPOut; entering Dialing also blocks contact enrichment.
				m_iCallSystemReference = iReference[0];
				setCurrentCallType(CommunicationControl.ECallType.VoIPOut);
				setCurrentCallState(ECallState.Dialing);
				mConnectivityControl.GetWifiLock();
			} else
			{
				// A failed start shows the blocked-state message; the engine's error code is only
				// traced and logged.
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
				String sError = String.format("StartCall - FAILED with errorcode{%d}", iErrorCode);
				Debug.Trace(this, sError);
				Log.e("VPO", sError);
			}
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	public void SendDTMF(String sDtmf)
	{
		Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
		// Sent on the reference of the last VoIP call started here.
		CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
	}

	@Override
	public void StopCall()
	{
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "User ends call");
		int result = CallControl.getInstance().EndCall(m_iCallSystemReference);
		// Cleared whatever the engine returns.
		m_sCurrentCharge = "";
		if (result == 0)
		{
			// On success the state goes to Idle, which from an active state cancels the
			// notification and unblocks enrichment.
			setCurrentCallState(ECallState.Idle);
			mConnectivityControl.ReleaseWifiLock();
			mToneControl.StartEndTone();
		} else
		{
			Log.e("VPO", "StopCall failed, result=" + result);
		}
		// Runs even when the engine refused, so a connected call still gets logged after two
		// seconds.
		waitForCharge();
	}

	public Date GetCallStartTime()
	{
		return mCallStartTime;
	}

	@Override
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
	}

	@Override
	public void IChargeInfoFailed(int iSystemReference)
	{
	}

	/**
	 * Date and number of a connected VoIP call, kept until its charge arrives or the wait runs
	 * out.
	 */
	private static class PostponedVoipOutCallLog
	{
		public PostponedVoipOutCallLog(Date date, String phoneNumber)
		{
			mDate = date;
			mPhoneNumber = phoneNumber;
		}

		public Date mDate;
		public String mPhoneNumber;
	}

	private void clearPostponedCallLog()
	{
		mPostponedCallLog = null;
	}

	private void addPostponedCallLog(Date date, String phoneNumber)
	{
		mPostponedCallLog = new PostponedVoipOutCallLog(date, phoneNumber);
	}

	// logs the call without charge if no total charge arrives within two seconds
	private void waitForCharge()
	{
		// The current entry is captured in the task, so the timer only writes that same entry.
		if (mPostponedCallLog != null)
		{
			mPostponedTimer.schedule(new StopWaiting(mPostponedCallLog), 2000);
		}
	}

	/**
	 * Runs on the timer thread, so it takes CLock before touching the pending entry.
	 */
	private class StopWaiting extends TimerTask
	{
		private PostponedVoipOutCallLog mPostponedCallLogToClear;

		public StopWaiting(PostponedVoipOutCallLog postponedCallLogs)
		{
			mPostponedCallLogToClear = postponedCallLogs;
		}

		@Override
		public void run()
		{
			CLock.getInstance().myLock();
			try
			{
				processPostponedCallLog(mPostponedCallLogToClear);
			} finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}

	private void processPostponedCallLog(long charge, long duration)
	{
		// Writes the entry with charge and duration and clears it; with no entry it only traces.
		// When TotalCharge arrives within two seconds, the later timer finds no matching entry and
		// writes nothing.
		if (mPostponedCallLog != null)
		{
			mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null,
					charge, duration);
			mPostponedCallLog = null;
		} else
		{
			Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", charge, duration);
		}
	}

	private void processPostponedCallLog(PostponedVoipOutCallLog postponedCallLog)
	{
		// Compared by identity: a timer left from an earlier call neither logs a newer call's
		// entry without charge nor logs an entry TotalCharge already wrote.
		if (mPostponedCallLog == postponedCallLog)
		{
			mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null,
					null, null);
			mPostponedCallLog = null;
		}
	}

	@Override
	public void StartPhone2PhoneCall(String sANummer, String sBNummer)
	{
		CLock.getInstance().myLock();
		try
		{
			// Refused without a message when the user lacks the callback permission.
			if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
			{
				return;
			}
			if (mBlockCallStart)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
				return;
			}
			// Only one callback call at a time; a second request only shows the blocked-state
			// toast.
			if (m_iPhone2PhoneReference != null)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG);
			} else
			{
				int[] iReference = new int[1];
				int error = Phone2PhoneControl.getInstance().StartCall(iReference, sANummer, sBNummer);
				if (error == 0)
				{
					// The reference marks the call as active until it ends.
					m_iPhone2PhoneReference = iReference[0];
					mConnectivityControl.GetWifiLock();
				} else
				{
					// The engine error number is put into the support-code message.
					mUserControl.PopupToast(
							String.format(
									mContext.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), error), Toast.LENGTH_LONG);
				}
			}
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void EndPhone2PhoneCall()
	{
		CLock.getInstance().myLock();
		try
		{
			// Does nothing when no callback call is active.
			if (m_iPhone2PhoneReference == null)
			{
				return;
			}
			Phone2PhoneControl.getInstance().EndCall(m_iPhone2PhoneReference);
			mConnectivityControl.ReleaseWifiLock();
			// Cleared after the end request, whatever the engine does with it.
			m_iPhone2PhoneReference = null;
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
	{
		// Flattens both legs of the callback call into one broadcast.
		Intent intent = new Intent(BROADCAST_PHONE2PHONE_UPDATE);
		intent.putExtra(VALUE_PHONE2PHONE_ANR, callInformation.ASideInfo.Nr);
		intent.putExtra(VALUE_PHONE2PHONE_ASTATE, callInformation.ASideInfo.State.getId());
		intent.putExtra(VALUE_PHONE2PHONE_ACONNECTEDSECS, callInformation.ASideInfo.ConnectedSecs);
		// Charge fields are added only when a charge is known, and the valid flag tells receivers
		// whether to read them; the B side follows the same rule.
		if (callInformation.ASideInfo.Charge != null)
		{
			intent.putExtra(VALUE_PHONE2PHONE_ACHARGEVALID, true);
			intent.putExtra(VALUE_PHONE2PHONE_ASETUP, callInformation.ASideInfo.Charge.SetupCharge);
			intent.putExtra(VALUE_PHONE2PHONE_ATARIF, callInformation.ASideInfo.Charge.Tariff);
			intent.putExtra(VALUE_PHONE2PHONE_AINTERVAL, callInformation.ASideInfo.Charge.Interval);
		} else
		{
			intent.putExtra(VALUE_PHONE2PHONE_ACHARGEVALID, false);
		}

		intent.putExtra(VALUE_PHONE2PHONE_BNR, callInformation.BSideInfo.Nr);
		intent.putExtra(VALUE_PHONE2PHONE_BSTATE, callInformation.BSideInfo.State.getId());
		intent.putExtra(VALUE_PHONE2PHONE_BCONNECTEDSECS, callInformation.BSideInfo.ConnectedSecs);
		if (callInformation.BSideInfo.Charge != null)
		{
			intent.putExtra(VALUE_PHONE2PHONE_BCHARGEVALID, true);
			intent.putExtra(VALUE_PHONE2PHONE_BSETUP, callInformation.BSideInfo.Charge.SetupCharge);
			intent.putExtra(VALUE_PHONE2PHONE_BTARIF, callInformation.BSideInfo.Charge.Tariff);
			intent.putExtra(VALUE_PHONE2PHONE_BINTERVAL, callInformation.BSideInfo.Charge.Interval);
		} else
		{
			intent.putExtra(VALUE_PHONE2PHONE_BCHARGEVALID, false);
		}

		mContext.sendBroadcast(intent);
	}

	@Override
	public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
	{
		Debug.Trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);
		// Released and cleared before the broadcast, so receivers already see no active callback
		// call.
		mConnectivityControl.ReleaseWifiLock();
		m_iPhone2PhoneReference = null;
		Intent intent = new Intent(BROADCAST_PHONE2PHONE_END);
		intent.putExtra(VALUE_PHONE2PHONE_ENDCAUSE, endCause.getId());
		intent.putExtra(VALUE_PHONE2PHONE_ENDLOCATION, endLocation.getId());
		mContext.sendBroadcast(intent);

		// A balance too low only opens the buy-credit dialog; every other listed cause, even
		// Normal, shows a toast, and unlisted causes show nothing.
		if (endCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
		{
			mUserControl.ShowBuyCreditDialog();
		} else
		{
			String message = null;
			switch (endCause)
			{
			case Busy:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy);
				break;
			case ExternalProtocolCause:
			case SystemFailure:
			case Unknown:
			case NotFound:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
				break;
			case NoAnswer:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer);
				break;
			case Normal:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal);
				break;
			case InvalidNumber:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
				break;
			case ServiceNotAllowdForThisLabel:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed);
				break;
			default:
				break;
			}
			if (message != null)
			{
				mUserControl.PopupToast(message, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation()
	{
		CLock.getInstance().myLock();
		try
		{
			// Returns null when no callback call is active instead of asking the engine.
			if (m_iPhone2PhoneReference == null)
				return null;
			return Phone2PhoneControl.getInstance().GetInformation(m_iPhone2PhoneReference);
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private void userHasBeenWarnedAboutCallingWithoutCallerId()
	{
		wasWarnedAboutCallingWithoutId = true;
		// Persisted so the warning stays shown-once across restarts.
		mConfigurationControl.SetGeneralSetting("callwarned", true);
	}

	private void userHasBeenWarnedAboutTextingWithoutCallerId()
	{
		wasWarnedAboutSmsSender = true;
		// Persisted so the SMS warning stays shown-once across restarts.
		mConfigurationControl.SetGeneralSetting("smswarned", true);
	}

	@Override
	public VCCBError SendSms(final ArrayList<ContactNumber> recipients, String text)
	{
		Debug.Trace(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text);
		VCCBError error;
		// Without the send-message permission nothing is sent and eUnknownError is returned.
		if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "Sms not permitted");
			error = VCCBError.eUnknownError;
		} else
		{

			error = VCCBError.eUnknownError;
			CLock.getInstance().myLock();
			try
			{
				String callerId = mUserControl.GetCallerId();
				// The first send without a caller id shows a warning and sends nothing; the flag
				// is set before the dialog, so the next SendSms goes ahead.
				if ((callerId == null || callerId.contentEquals(""))
						&& !wasWarnedAboutSmsSender)
				{
					userHasBeenWarnedAboutTextingWithoutCallerId();
					mUserControl.ShowAlertDialog(
							mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
							mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
							new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									TabControl.RedirectionRequest request = mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID, null);
									request.Push(TabControl.REDIRECT_TO_SETTINGS, null);
									mTabControl.RequestRedirection(request);
								}
							}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Runs later from the dialog, outside this method's lock, so
									// it takes CLock itself.
									CLock.getInstance().myLock();
									try
									{
										mUserControl
												.ShowAlertDialog(
														mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
														String.format(
																mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage),
																mUserControl.GetCurrentAccountInfo().sUserName),
														new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
									} finally
									{
										CLock.getInstance().myUnlock();
									}
								};
							}));
					error = VCCBError.eUnknownError;
				} else
				{

					// Each recipient is sent separately and every attempt is stored with its
					// request result. The returned error is that of the last recipient: if A fails
					// and B succeeds, eNoError is returned; an empty list returns eUnknownError.
					for (ContactNumber contact : recipients)
					{
						Debug.Trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.PhoneNumber, contact.Name, text);
						EventDbs.instance.Add(EventDbs.EventType.User, String.format("SendSms to %s (%s): %s", contact.PhoneNumber, contact.Name, text));
						int[] iSystemReference =
						{ 0 };

						error = VCCBError.parse(Sms.getInstance().SendSms(iSystemReference, contact.PhoneNumber, text));
						SmsStorage.Sms sms = new SmsStorage.Sms(new PhoneAddress(contact.PhoneNumber), new Date(), text,
								error == VCCBError.eNoError ? SmsStorage.Sms.Result.sendRequestSuccess : SmsStorage.Sms.Result.sendRequestFailed,
										SmsStorage.Sms.Direction.outgoing);
						mPhoneDataControl.insertSms(sms);
						if (error == VCCBError.eNoError)
						{
							// Only accepted sends wait for ISmsResult, keyed by the reference the
							// engine filled in.
							pendingSms.put(iSystemReference[0], sms);
						} else
						{
							EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("Sms send error %s", error.toString()));
						}

					}
				}
			} finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		return error;
	}

	@Override
	public void SmsInfo(String sText, int iCharacterCount, SmsInfo cSmsInfo)
	{
		// One-element arrays act as output parameters for the engine; their values are then copied
		// into cSmsInfo.
		int[] iMaxCharacterCount = new int[1];
		int[] iCurrentPartCount = new int[1];
		int[] iCurrentCharacterCount = new int[1];
		int[] iVirtualCharacterCountForCurrentPartCount = new int[1];
		Sms.getInstance().SmsInfo(sText, iMaxCharacterCount, iCurrentPartCount, iCurrentCharacterCount,
				iVirtualCharacterCountForCurrentPartCount);
		cSmsInfo.MaxCharacterCount = iMaxCharacterCount[0];
		cSmsInfo.CurrentPartCount = iCurrentPartCount[0];
		cSmsInfo.CurrentCharacterCount = iCurrentCharacterCount[0];
		cSmsInfo.VirtualCharacterCountForCurrentPartCount = iVirtualCharacterCountForCurrentPartCount[0];
	}

	@Override
	public void ISmsResult(int iSystemReference, ISms.SmsResult smsResult, String sOptionsResultString)
	{
		Debug.Trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, smsResult.toString(), sOptionsResultString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("Sms result: %s", smsResult.toString()));
		// Removes the message sent under this reference, so a result is applied once.
		SmsStorage.Sms sms = pendingSms.remove(iSystemReference);
		// Only Success marks the stored message as delivered; any other result marks it failed.
		if (smsResult == ISms.SmsResult.Success)
		{
			sms.mResult = SmsStorage.Sms.Result.sendResponseSuccess;
			mPhoneDataControl.updateSmsResult(sms);
		} else
		{
			sms.mResult = SmsStorage.Sms.Result.sendResponseFailed;
			mPhoneDataControl.updateSmsResult(sms);
		}
		// A balance too low also opens the buy-credit dialog after the message is marked failed.
		if (smsResult == ISms.SmsResult.BalanceTooLow)
		{
			mUserControl.ShowBuyCreditDialog();
		}
	}

	@Override
	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult,
			String sLocalAccessResultDescription)
	{
		Debug.Trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(),
				sLocalAccessResultDescription);
		// The request is over, so a new one need not cancel it.
		localAccessSystemReference = null;
		String message = null;
		// Results are grouped into a few messages shown as a 5000 ms toast; LowBalance opens the
		// buy-credit dialog with no toast, and unlisted results show nothing.
		switch (eLocalAccessResult)
		{
		case AllGeoNumbersInUseForThisSource:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
			break;
		case DecodeError:
		case DecodeErrorFromQs:
		case EncodeErrorToQs:
		case MissingIE:
		case GeoCallServerNotAvailable:
		case GeoCallServerRespTimeout:
		case LoginFailed:
		case MissingMessageType:
		case NoQueryServerAvailable:
		case QueryServerTimeout:
		case Unknown:
		case Unspecified:
		case UnsupportedMessageType:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
			break;
		case Blocked:
		case ConditionRed:
		case MaxFreeCallsReached:
		case MaxTariffReached:
		case NotFree:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
			break;
		case DestinationNotSupported:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
			break;
		case GeoNumberNotRecognized:
		case InvalidNumber:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
			break;
		case NoGeoNumberForThisArea:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
			break;
		case LowBalance:
			message = null;
			mUserControl.ShowBuyCreditDialog();
			break;
		case ServiceNotAllowdForThisLabel:
			message = mContext.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
			break;
		default:
			break;

		}
		if (message != null)
		{
			mUserControl.PopupToast(message, 5000);
		}
	}

	@Override
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		Debug.Trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
		EventDbs.instance.Add(EventDbs.EventType.Phone, String.format("Action call %s", sLocalAccessNumberToUse));
		localAccessSystemReference = null;
		// Dials the returned number with the platform dialer; FLAG_ACTIVITY_NEW_TASK is needed
		// because the stored context is not an activity.
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(String.format("tel:%s", sLocalAccessNumberToUse)));
		mContext.startActivity(intent);
	}

	@Override
	public void StartLocalAccessCall(String toNumber)
	{
		CLock lock = CLock.getInstance();
		lock.myLock();
		try
		{
			// A request still pending is cancelled first, so at most one is outstanding.
			if (localAccessSystemReference != null)
			{
				LocalAccess.getInstance().CancelRequest(localAccessSystemReference);
				localAccessSystemReference = null;
			}
			if (mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
			{
				// When the operator code is unknown, the SIM operator code is pushed to
				// LocalAccess again and the code is read once more before the request.
				int SimOperatorCode = mPhoneDataControl.getMobileOperatorCode();
				if (SimOperatorCode == PhoneDataControl.UNKNOWN_TELEPHONE_OPERATOR)
				{
					SetNewSimOperatorCode();
					SimOperatorCode = mPhoneDataControl.getMobileOperatorCode();
				}
				int mobileCountryCode = mPhoneDataControl.getMobileCountryCode();
				EventDbs.instance.Add(EventDbs.EventType.User, String.format("LocalAccess to %s (%d)", toNumber, mobileCountryCode));
				int[] iSystemReference = new int[1];
				int result = LocalAccess.getInstance().RequestLocalAccessNumber(iSystemReference, toNumber, mobileCountryCode, SimOperatorCode);
				// 0 stores the request reference, 9001 shows a dialog naming the number, and 9000
				// or any other result shows the failure toast.
				switch (result)
				{
				case 0:
					localAccessSystemReference = iSystemReference[0];
					break;
				case 9001:
					mUserControl.ShowAlertDialog(
							mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
							String.format(
									mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage),
									toNumber),
							new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
					break;
				case 9000:
				default:
					mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 3000);
					break;
				}
			}
		} finally
		{
			lock.myUnlock();
		}
	}

	public void StartLocalAccessCall(final Context context, final String toNumber)
	{
		if (mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
		{
			// Goes to the wizard first when it is not yet completed, otherwise straight to the
			// request.
			startLocalAccess(context, toNumber);
		}
	}

	public boolean GetLocalAccessWizardCompleted()
	{
		return LocalAccess.getInstance().GetWizardCompleted();
	}

	public void SetLocalAccessWizardCompleted()
	{
		LocalAccess.getInstance().SetWizardCompleted();
	}

	public String GetOwnNumber()
	{
		return LocalAccess.getInstance().GetOwnNumber();
	}

	public void SetOwnNumber(String sNumber)
	{
		LocalAccess.getInstance().SetOwnNumber(sNumber);
	}

	public String GetSIMCountryName()
	{
		ConfigurationControl.Country country = mConfigurationControl.GetCountry(LocalAccess.getInstance().GetSIMIsoCountryCode());
		// Falls back to "Unknown" when the configuration has no country for the code.
		return (country == null) ? "Unknown" : country.Name;
	}

	public String GetCallIsoCountryName()
	{
		ConfigurationControl.Country country = mConfigurationControl.GetCountry(LocalAccess.getInstance().GetCallIsoCountryCode());
		return (country == null) ? "Unknown" : country.Name;
	}

	public void SetNewCallAndSimCountry()
	{
		// Copies the current network country, SIM country and SIM operator from the phone data
		// into LocalAccess.
		LocalAccess.getInstance().SetCallImsiCountryCode(mPhoneDataControl.getMobileCountryCodeOperator());
		LocalAccess.getInstance().SetSIMImsiCountryCode(mPhoneDataControl.getMobileCountryCode());
		LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
	}

	private void SetNewSimOperatorCode()
	{
		LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
	}

	public void StartPhone2PhoneCall(final Context context, final String sNummer)
	{
		if (mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
		{
			// Without the callback permission nothing happens.
			startCallBack(context, sNummer);
		}
	}

	private void startCallBack(final Context context, final String toNumber)
	{
		// The picker has no default number, so the user always chooses the A number when the list
		// is not empty.
		startNumberPicker(mUserControl.GetCallBackPhoneNumbers(toNumber), new Call()
		{
			@Override
			public void StartCall(String fromNumber, boolean defaultMatched)
			{
				// The chosen number becomes the A side and the dialled number the B side of
				// Phone2PhoneActivity.
				Intent intent = new Intent(context, Phone2PhoneActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra(VALUE_PHONE2PHONE_ANR, fromNumber);
				intent.putExtra(VALUE_PHONE2PHONE_BNR, toNumber);
				((TabGroupActivity) context).startChildActivity("Phone2PhoneActivity", intent);
			}
		}, mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
		mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), context, null);
	}

	private void startLocalAccess(final Context context, final String toNumber)
	{
		if (!LocalAccess.getInstance().GetWizardCompleted())
		{
			// Until the wizard is completed, the number is handed to the wizard screen instead of
			// being requested.
			Intent intent = new Intent(context, LocalAccessActivity.class);
			intent.putExtra("phonenumber", toNumber);
			((TabGroupActivity) context).startChildActivity("LocalAccessActivity", intent);
		} else
		{
			StartLocalAccessCall(toNumber);
		}
	}

	/**
	 * Callback from startNumberPicker; defaultMatched is true only when the default number was
	 * found in the list.
	 */
	private interface Call
	{
		public void StartCall(String fromNumber, boolean defaultMatched);
	};

	void startNumberPicker(ArrayList<String> callBackNumbers, final Call call, final String missingPhoneNumberMessage,
			String pickerMessage, final Context dialogContext, String allowedDefaultNumber)
	{
		if (callBackNumbers != null && callBackNumbers.size() > 0)
		{
			// When the default number is in the list, the call starts at once without a dialog.
			if (callBackNumbers.size() > 0 && allowedDefaultNumber != null && !allowedDefaultNumber.contentEquals(""))
			{
				for (String nr : callBackNumbers)
				{
					if (nr.contentEquals(allowedDefaultNumber))
					{
						call.StartCall(allowedDefaultNumber, true);
						return;
					}
				}
			}
			// Adds "Not listed" to the caller's list as the last entry. For example [A, B] shows
			// [A, B, Not listed]; choosing index 2, which is length - 1, shows the hint instead of
			// calling.
			callBackNumbers.add("Not listed");
			final String[] numbers = new String[callBackNumbers.size()];
			callBackNumbers.toArray(numbers);
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setTitle(pickerMessage);
			builder.setItems(numbers, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which < numbers.length - 1)
					{
						call.StartCall(numbers[which], false);
					} else
					{
						mUserControl
								.ShowAlertDialog(
										mContext.getResources().getString(R.string.Global_DialogTitleHint),
										missingPhoneNumberMessage,
										new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												TabControl.RedirectionRequest request = ((MobileApplication) mContext.getApplicationContext()).mTabControl.CreateRedirection(
														TabControl.REDIRECT_TO_CALLER_ID,
														null);
												request.Push(TabControl.REDIRECT_TO_SETTINGS, null);
												((MobileApplication) mContext.getApplicationContext()).mTabControl.RequestRedirection(request);
											}
										}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), null));
					}
				}
			});
			builder.create().show();
		} else
		{
			// A null or empty list goes straight to the hint, whose Add-now button redirects to
			// the caller-id setting under settings.
			mUserControl.ShowAlertDialog(
					mContext.getResources().getString(R.string.Global_DialogTitleHint),
					missingPhoneNumberMessage,
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TabControl.RedirectionRequest request = ((MobileApplication) mContext.getApplicationContext()).mTabControl.CreateRedirection(
									TabControl.REDIRECT_TO_CALLER_ID,
									null);
							request.Push(TabControl.REDIRECT_TO_SETTINGS, null);
							((MobileApplication) mContext.getApplicationContext()).mTabControl.RequestRedirection(request);
						}
					}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), null));
		}
	}

	public void StartSMS(String phoneNumber, String fullName, String body, MobileApplicationActivity activity)
	{
		// Without the send-message permission nothing opens.
		if (mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
		{
			// The message screen is started as a child of the activity's parent, which must be a
			// TabGroupActivity.
			Intent intent = new Intent(activity.getParent(), HistoryDetailsSmsActivity.class);
			intent.putExtra("name", fullName);
			intent.putExtra("number", phoneNumber);
			intent.putExtra("msg", body);
			((TabGroupActivity) activity.getParent()).startChildActivity("HistoryDetailsSmsActivity", intent);
		}
	}

	public boolean CheckSMSRequested()
	{
		return requestSMS != null;
	}

	public RequestedSMS GetRequestedSMS()
	{
		// Read-and-clear, so each request is handed out once.
		RequestedSMS result = requestSMS;
		requestSMS = null;
		return result;
	}

	public void RequestSMS(RequestedSMS sms)
	{
		requestSMS = sms;
		// The broadcast carries no data; receivers fetch the request with GetRequestedSMS.
		Intent iIntent = new Intent(BROADCAST_SMS_REQUESTED);
		mContext.sendBroadcast(iIntent);
	}

	public String GetDefaultLocalAccessNumber()
	{
		// Returns null when no default has been stored.
		return mConfigurationControl.GetGeneralSetting(DEFAULT_LOCAL_ACCESS, null);
	}

	public void SetDefaultLocalAccessNumber(String phoneNumber)
	{
		mConfigurationControl.SetGeneralSetting(DEFAULT_LOCAL_ACCESS, phoneNumber);
	}

	private boolean userHasToChooseCallerId(final String sPhoneNumber,
			final MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity)
	{
		boolean hasToChooseCallerId = false;
		String callerId = mUserControl.GetCallerId();
		// The warning is shown only when the caller-id permission is allowed, no warning was shown
		// before and no caller id is set; otherwise the call goes ahead.
		if (mPermissionControl.isAllowed(PermissionControl.Permission.caller_id) && !wasWarnedAboutCallingWithoutId && (callerId == null || callerId
				.contentEquals("")))
		{
			userHasBeenWarnedAboutCallingWithoutCallerId();
			mUserControl.ShowAlertDialog(
					mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
					mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TabControl.RedirectionRequest request = mTabControl.CreateRedirection(TabControl.REDIRECT_TO_CALLER_ID, null);
							request.Push(TabControl.REDIRECT_TO_SETTINGS, null);
							mTabControl.RequestRedirection(request);
						}
					}), new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Later retries the call; the warned flag now being set lets
									// it pass this check.
									StartCall(sPhoneNumber, mobileApplicationActivityForDrawingCallActivity);
								};
							}));
			hasToChooseCallerId = true;
		}
		return hasToChooseCallerId;
	}

}
