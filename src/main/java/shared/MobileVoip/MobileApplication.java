/*
 * The application object. onCreate calls the subclass's init, which must call Init with its
 * resource ids and classes. Init stores the static ids, starts the shared helpers, builds every
 * control and wires their dependencies. Start then hands those same controls to the engine as its
 * callbacks. Stop marks the shutdown and stops the engine before connectivity.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.Application;

import com.symemex.CManagedContactQuery;

import shared.Media.PhoneSpecific;

/**
 * The application: Init creates every control and joins them, so that receivers find them with no screen
 * running; Start starts connectivity and the engine with the controls as its callbacks; Stop stops both.
 */
public abstract class MobileApplication extends Application
{
	/**
	 * Static and set in Init, so code without an application instance can reach the tab activity
	 * class.
	 */
	public static Class<?> mAppTabActivityClass;

	public AppUserControl mUserControl;
	public TabControl mTabControl;
	public AppCommunicationControl mCommunicationControl;
	public AppPhoneDataControl mPhoneDataControl;
	public ConfigurationControl mConfigurationControl;
	public PermissionControl mPermissionControl;
	public AppMediaControl mMediaControl;
	public TestControl mTestControl;
	public ConnectivityControl mConnectivityControl;
	public VCCBControl mVCCBControl;

	private boolean mShutdown = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The subclass's init must call Init, or the controls stay null.
		init();
	}

	protected abstract void init();

	protected void Init(int wxxProductNumber,
			IConfigurationStorage.ApplicationType applicationType,
			IConfigurationStorage.Platform platform,
			String applicationDescription,
			String callLogLabel,
			Class<?> tabActivityClass,
			Class<?> callActivityClass,
			int r_drawable_sym_action_call,
			int r_layout_custom_notification,
			int r_drawable_ic_dial_phone_number_green,
			int r_id_custom_content_text,
			int r_id_custom_content_image,
			int r_layout_eventrow,
			int r_id_event_when,
			int r_id_event_type,
			int r_id_event_info,
			int r_id_event_row,
			int numpadMenuId,
			int settingsMenuOptionId,
			int exitMenuOptionId,
			int appNameStringId,
			int iconId,
			Class<?> shortCutActivityClass)
	{
		Debug.Trace(this, "Init");
		mAppTabActivityClass = tabActivityClass;
		// The event log's row ids are stored before any screen can open it.
		EventLog.R_layout_eventrow = r_layout_eventrow;
		EventLog.R_id_event_when = r_id_event_when;
		EventLog.R_id_event_type = r_id_event_type;
		EventLog.R_id_event_info = r_id_event_info;

		// The shared helpers get the application context before any control is created.
		ServiceLocator.SetDependency(this);
		PhoneSpecific.Instance().Start(this);
		CManagedContactQuery.getInstance().setDependency(this);
		CallLogResolver.instance.Start(this);

		mPermissionControl = new AppPermissionControl(this);
		mConfigurationControl = new AppConfigurationControl(this, applicationType, platform, applicationDescription);
		ContactResolver.instance.Start(this, this);
		mTabControl = new AppTabControl(this, numpadMenuId, settingsMenuOptionId, exitMenuOptionId, appNameStringId, iconId, shortCutActivityClass);
		ToneControl toneControl = new AppToneControl(this);
		mConnectivityControl = new AppConnectivityControl(this);
		mMediaControl = new AppMediaControl(this);
		// Built after mConnectivityControl, which the test reads for the connection type and SSID.
		mTestControl = new AppTestControl(this, mConnectivityControl);
		ContactEnrichment contactEnrichment = new ContactEnrichment();
		mPhoneDataControl = new AppPhoneDataControl(this);

		mUserControl = new AppUserControl(this, wxxProductNumber);
		mCommunicationControl = new AppCommunicationControl(this, callLogLabel, callActivityClass,
				r_drawable_sym_action_call, r_layout_custom_notification, r_drawable_ic_dial_phone_number_green,
				r_id_custom_content_text, r_id_custom_content_image);
		mVCCBControl = new AppVCCBControl(this);

		// Wired only after every control exists, because the user and communication controls each
		// need the other.
		mUserControl.SetDependencies(mCommunicationControl, mTabControl, mConfigurationControl, mConnectivityControl,
				null, mPhoneDataControl, mPhoneDataControl);
		mCommunicationControl.SetDependencies(toneControl, mUserControl, mConnectivityControl, CallLogResolver.instance,
				mConfigurationControl, mPhoneDataControl, mTabControl, contactEnrichment, mPermissionControl);
	}

	/**
	 * Safe to repeat: the engine starts once until Stop.
	 */
	public void Start()
	{
		Debug.Trace(this, "Start");
		mConnectivityControl.Start();
		// One control serves several callback roles; mCommunicationControl fills five of them.
		mVCCBControl.Start(mCommunicationControl, mConnectivityControl, mUserControl, mConfigurationControl,
				mMediaControl, mUserControl, mCommunicationControl, null, null, mCommunicationControl,
				mCommunicationControl, mCommunicationControl, mCommunicationControl, mTestControl);
	}

	public void Stop()
	{
		Debug.Trace(this, "Stop");
		// Set before stopping, so isShutdown is already true while the engine stops. No shown code
		// ever sets it back to false.
		mShutdown = true;
		mVCCBControl.Stop();
		mConnectivityControl.Stop();
	}

	public boolean isShutdown()
	{
		return mShutdown;
	}
}
