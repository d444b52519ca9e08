/*
 * Connects the UserAccount singleton to the app's screens. The class implements the callbacks
 * through which UserAccount reports results such as logon, balance, provider lists, verification,
 * location and purchases, and turns each result into local state plus an Android broadcast for
 * receivers. Calls from the UI go the other way, mostly straight to UserAccount.getInstance(),
 * often under the shared CLock. Several flows are small state machines: account creation in
 * onCreationEvent, action permissions in AppUserStateMachine, and the login screen in
 * SipLoginStateMachine, which every logon result reaches right after setCurrentUserState. Buying
 * credit, sending feedback and phone verification each keep one current request object, and
 * asynchronous answers are matched to it by reference, request id or phone number.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.symemex.R;

import java.util.ArrayList;
import java.util.Collections;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * Implements UserControl for the UI and also serves as the contacts, web request and location
 * listener, so one instance gets both user actions and their asynchronous results. Many fields are
 * declared further down, next to the methods that use them.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, LocationListener {

	/**
	 * Sends purchase requests for requestPurchase and confirms notification ids for
	 * IUserAccountNotificationConfirmation; created in the constructor with this instance as its
	 * owner.
	 */
	private AppBillingControl mAppBillingControl;
	/**
	 * The single feedback request reused for every SubmitFeedback call; GetFeedback returns this
	 * same object.
	 */
	private SubmitFeedback 	 mSubmitFeedback;

    private ConfigurationControl    mConfigurationControl;
    /**
     * Cached by SetDependencies and read by composeStandardUrl, SignOut and GetApplicationType, so
     * SetDependencies has to run before any of them.
     */
    private IConfigurationStorage.ApplicationType mApplicationType;

	/**
	 * Set by IUserAccountGetContactList and not cleared anywhere in this class;
	 * IAsyncContactsSucces forwards a result only once it is set.
	 */
	private boolean 				mContactListWasRequested = false;

	/**
	 * First stage of construction, needing only the application context: the permission state
	 * machine, the location manager with its criteria, billing, feedback and the SIP login
	 * machine. The other controls arrive later through SetDependencies. wxxProductNumber is kept
	 * as given and returned by IUserAccountGetWxxProductNumber.
	 */
	public AppUserControl (MobileApplication application, int wxxProductNumber) {
    	mContext = application;
    	mApplication = application;
    	mWxxProductNumber = wxxProductNumber;
    	// Built before SetDependencies, so its constructor can rely only on the context for its
    	// localized strings.
    	appUserStateMachine = new AppUserStateMachine(application);

    	// Fetched once and reused by every location request, by removal of updates and by the
    	// provider lookup.
    	locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        // Coarse accuracy is the only criterion set, so getBestProvider in IUserAccountGetLocation
        // may return any enabled provider that meets it.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        mAppBillingControl = new AppBillingControl(mContext, this);
        mSubmitFeedback = new SubmitFeedback();
        // Receives this instance so it can read the current user state and broadcast through the
        // same context.
        mSipLoginStateMachine = new SipLoginStateMachine(mContext, this);
    }

    /**
     * Second stage of construction. It stores the controls that most other methods dereference and
     * caches the application type. It has to run before callbacks such as setCurrentUserState,
     * which uses the tab, communication, connectivity and contacts controls. mConfigurationControl
     * is used right away, so it must not be null here.
     */
    public void SetDependencies (
    		CommunicationControl communicationControl,
    		TabControl tabControl,
    		ConfigurationControl configurationControl,
    		ConnectivityControl connectivityControl,
    		PushControl pushControl,
    		ContactsControl contactsControl,
    		PhoneDataControl phoneDataControl)
    {
        mCommunicationControl = communicationControl;
        mTabControl = tabControl;
        mConfigurationControl = configurationControl;
        mConnectivityControl = connectivityControl;
        mPushControl = pushControl;
        mContactsControl = contactsControl;
        mPhoneDataControl = phoneDataControl;

        // Cache the application type.
        IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
        // The storage fills info in place; only its application type is kept.
        mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
        mApplicationType = info.eApplicationType;
    }

    /**
     * Chooses the fallback account website for the application type, used whenever no auto-login
     * URL is available. For MobileVoip the URL carries the product number when UserAccount can
     * supply one, so product 12 becomes the query value product=12; if it cannot, a fixed page is
     * used. A type with no case keeps the initial default.
     */
    private String composeStandardUrl() {
    	String standardUrl = "http://www.vendor.example/";
    	switch(mApplicationType){
	    	case MobileVoip : {
	    		IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
	    		// GetWxxProductNr fills wxxProduct and returns whether it had a number; false
	    		// selects the page without a product.
	    		if (UserAccount.getInstance().GetWxxProductNr(wxxProduct))
	    			standardUrl = String.format("https://www.brand-a.example/app/myaccount.php?product=%d", wxxProduct.wxxProductNr);
	    		else
	    			standardUrl = "http://www.brand-a.example/app/";
	    		break;
	    	}
	    	// Scydo and ScydoTest share one address.
	    	case Scydo :
	    	case ScydoTest : {
	    		standardUrl = "http://www.brand-b.example/";
	    		break;
	    	}
	    	case SipGo : {
	    		standardUrl = "http://www.brand-c.example/";
	    		break;
	    	}
	    	case YourDialer : {
	    		standardUrl = "http://www.brand-d.example/";
	    		break;
	    	}
	    	case SoftDialer : {
	    		standardUrl = "http://www.brand-e.example/";
	    		break;
	    	}
    	}
    	return standardUrl;
    }

    /**
     * The validation_requested event moves creation from Asking_Validate_Code to Validating before
     * the code goes to UserAccount, so a result reported back during the call already finds
     * Validating. In other creation states the event is ignored, but the code is still sent.
     * UserAccount's status code is returned unchanged.
     */
    @Override
	public int CheckVerificationCode(String sVerificationCode)
    {
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");
        onCreationEvent(ECreationEvent.validation_requested);
    	return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
    }

    /**
     * In Asking_Validate_Code this moves creation to Wait_Request_New_Validate_Code_Result; the
     * answer arrives in IUserAccountNewVerificationCodeResult, which moves it back. The status
     * from UserAccount is returned unchanged.
     */
    @Override
	public int RequestNewVerificationCode()
    {
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");
    	onCreationEvent(ECreationEvent.request_new_validate_code);
    	return UserAccount.getInstance().RequestNewVerificationCode();
    }

    /**
     * Success only sends the registration broadcast and leaves the creation state alone. Failure
     * broadcasts the error and raises create_failed, which returns Creating or
     * Asking_Validate_Code to Idle and is ignored in Idle, Validating and the wait for a new code.
     */
    @Override
	public void IUserAccountCreateAccountResult (IUserAccount.ConnectionType connectionType, boolean bSuccess,
		int iError, int iErrorCode)
    {
		Debug.Trace(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), bSuccess?"true":"false", iError, iErrorCode);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");
        if (bSuccess)
        	setRegistrationSuccess();
        else {
            setRegistrationFailure(iError);
        	onCreationEvent(ECreationEvent.create_failed);
        }
    }
    /**
     * Same failure handling as a failed create result, but the creation event comes first here, so
     * the creation broadcast goes out before the registration broadcast.
     */
    @Override
	public void IUserAccountRegistrationFailed (int iError, int iErrorCode)
    {
		Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");
    	onCreationEvent(ECreationEvent.create_failed);
        setRegistrationFailure(iError);
    }

    /**
     * From Validating, validation_ok reaches Created and validation_wrong returns to
     * Asking_Validate_Code for another try; in every other state both events are ignored.
     */
    @Override
	public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean bSuccess,
	    int iError, int iErrorCode)
    {
		Debug.Trace(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), bSuccess?"true":"false", iError, iErrorCode);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountValidateVerificationCodeResult");
    	if (bSuccess)
    		onCreationEvent(ECreationEvent.validation_ok);
    	else
    		onCreationEvent(ECreationEvent.validation_wrong);
    }
    /**
     * The type and the success flag are stored before the event, because setCreationState reads
     * both when it builds the broadcast for the move back to Asking_Validate_Code. A success flag
     * of true means iError was 0.
     */
    @Override
	public void IUserAccountNewVerificationCodeResult(
		int iError, int iErrorCode, int iVerificationType)
    {
		Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");
        validationType = iVerificationType;
        newValidateCodeRequestResult = (iError == 0);

        onCreationEvent(ECreationEvent.request_new_validate_code_result);
    }
    /**
     * Fetches the URL with client reference 0; the response comes back through IWebRequestResult.
     */
    @Override
	public void IUserAccountCallRegistrationUrl(String sUrl)
    {
		Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCallRegistrationUrl");
    	CWebRequest.Instance().Get(0, sUrl, this);
    }
    /**
     * The client reference is not looked at, so every web response delivered to this object goes
     * to UserAccount.RegistrationResult; IUserAccountCallRegistrationUrl is the only place in this
     * class that starts one.
     */
    @Override
	public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize)
    {
	    UserAccount.getInstance().RegistrationResult(iHttpErrorCode, abData, iDataSize);
    }

    /**
     * Stores the type for the Asking_Validate_Code broadcast, then raises ask_validation, which
     * moves Creating to Asking_Validate_Code and is ignored in other states.
     */
    @Override
	public void IValidateVerificationCode(int type)
    {
		Debug.Trace(this, "IValidateVerificationCode");
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");
    	validationType = type;
        onCreationEvent(ECreationEvent.ask_validation);
    }
    @Override
	public int IUserAccountGetWxxProductNumber() {
		Debug.Trace(this, "IUserAccountGetWxxProductNumber");
		return mWxxProductNumber; 
	}

    @Override
	public String IUserAccountGetDeviceIdentifier() {
		Debug.Trace(this, "IUserAccountGetDeviceIdentifier");
		IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
        // An empty string stands for no stored number; the storage fills cUniqueNr in place and
        // reports whether it had one.
        return mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr) ? cUniqueNr.sNumber : "";
	}

	/**
	 * Passes a SIP account to UserAccount, turning null text fields into empty strings; ports pass
	 * as given. Only a 0 result counts as success. On success the permission machine records a
	 * wanted login, which clears any pending logout so session checks stop answering ShouldLogin.
	 */
	@Override
    public boolean SetChangedUserAccount(String sUsername, String sPassword, String SIPProviderName, String SIPProxyHost, int SIPProxyPort, String SIPRegistrarHost, int SIPRegistrarPort)
    {
    	EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);
		Debug.Trace(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", sUsername, "***", SIPProviderName);
    	int result = UserAccount.getInstance().SetSIPUserAccount(
    			sUsername,
    			sPassword,
    			(SIPProviderName == null) ? "" : SIPProviderName,
    			(SIPProxyHost == null) ? "" : SIPProxyHost,
    			SIPProxyPort,
    			(SIPRegistrarHost == null) ? "" : SIPRegistrarHost,
    			SIPRegistrarPort);
    	if (result == 0 ) {
    		appUserStateMachine.onLogInRequested();
    		return true;
    	}
    	return false;
    }

	/**
	 * Carries the wake-up id to a new thread so SetPushToken runs off the calling thread; a null
	 * id does nothing.
	 */
	class AsyncSetPushToken implements Runnable {
		IWakeUp.WakeUpIdentifier wakeUpId;
		public AsyncSetPushToken(IWakeUp.WakeUpIdentifier a_wakeUpId) {
			wakeUpId = a_wakeUpId;
		}
		@Override
		public void run() {
			if (wakeUpId != null) {
				Debug.Trace(this, "wakeUpId=%s", wakeUpId);
	    		UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
			}
		}
	} 

    /**
     * Does nothing when no push control is set or it has no wake-up id yet; otherwise each call
     * starts its own thread to hand the registration id to UserAccount.
     */
    @Override
	public void IUserAccountGetPushToken () {
		Debug.Trace(this, "IUserAccountGetPushToken");
    	if (mPushControl != null) {
        	IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
        	if (mPushControl.IWakeUpGetWakeUpId(wakeUpId)) {
	    		new Thread(new AsyncSetPushToken(wakeUpId)).start();
        	}
    	}
    }

    /**
     * Translates the connectivity control's connection type into the ids UserAccount uses: Mobile
     * is reported as 3G, and any type without a case is reported as unknown.
     */
    @Override
	public int IUserAccountGetConnectionType() {
		Debug.Trace(this, "IUserAccountGetConnectionType");
		int id;
		switch (mConnectivityControl.GetInternetConnectionType ()) {
		case Mobile:
			id = IUserAccount.InternetConnectionType.connectionType3G.getId();
			break;
		case Wifi :
			id = IUserAccount.InternetConnectionType.connectionTypeWiFi.getId();
			break;
		case None :
			id = IUserAccount.InternetConnectionType.connectionTypeNoInternet.getId();
			break;
		default :
			id = IUserAccount.InternetConnectionType.connectionTypeUnknown.getId();
			break;
		}
        return id;
	}

    /**
     * The flag is set before the query, so IAsyncContactsSucces accepts a result that the query
     * delivers later. When ContactsQuery returns a result at once it is converted and sent here,
     * logged as Sync; a null return leaves the work to the asynchronous callback.
     */
    @Override
	public void IUserAccountGetContactList() {
		Debug.Trace(this, "IUserAccountGetContactList");
        mContactListWasRequested = true;
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");
        
        CAsyncContactsQueryResult cACQR = CAsyncContacts.Instance().ContactsQuery(this, mContext);
        if (cACQR != null) {
        	ArrayList<String>   asContactNameArray = new ArrayList<String>();
        	ArrayList<String>   asPhoneNumberArray = new ArrayList<String>();
        	int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
        	
        	// The arrays are sized from the count the result reports; toArray returns a new,
        	// larger array if a list holds more, and writes null after the last element if it
        	// holds fewer.
        	String[] asCNA = new String[iCnt];
        	asCNA = asContactNameArray.toArray(asCNA);

        	String[] asPNA = new String[iCnt];
        	asPNA = asPhoneNumberArray.toArray(asPNA);
        	
        	UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
            EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Sync)");
        }
    }
  
    @Override
	public void IUserAccountUserLogonResult (IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError)
    {
    	Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", connectionType.toString(), state.toString(), iError, sError);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("IUserAccountUserLogonResult for %s", connectionType.toString()));
        
		// Error 3007 is shown to the user as invalid proxy details, before the state is applied.
		if (iError == 3007) {
			PopupToast("Invalid proxy details", Toast.LENGTH_LONG);
		}

		// Must come before vccbUserStateChanged, because the SIP login machine reads the new state
		// back through GetCurrentUserState.
		setCurrentUserState (state);
        mSipLoginStateMachine.vccbUserStateChanged();

    }
    
    /**
     * Balance from the previous report; null until the first report and again after any state
     * other than LoggedOn, so the first report after a logon never shows the credit toast.
     */
    private Float mLastSaldo = null;
    
    /**
     * Stores and broadcasts the balance text, then compares the amount with the previous one.
     */
    @Override
	public void IUserAccountUserBalanceInformationString (float fSaldo, String sCurrency, String sUserBalanceInformationString) {
    	Debug.Trace(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, sUserBalanceInformationString);

    	setCurrentUserBalanceInformation(sUserBalanceInformationString);
        if (mLastSaldo != null) {  // Previous balance known?
        	// Only a rise of at least 0.01 shows the toast: 4.50 then 5.00 shows it, while 5.00
        	// then 5.00, or 5.00 then 4.00, does not. The new amount is stored in either case for
        	// the next comparison.
        	if (fSaldo - mLastSaldo >= 0.01) {
        		PopupToast (mContext.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG);
        	}
        }
        mLastSaldo = fSaldo;
    }
    
    /**
     * Starts a provider list fetch unless one is running: Idle and Received both start a new
     * request, Receiving does nothing, so repeated calls while waiting send one request.
     * UserAccount writes the request reference into mGetProviderListStateReference. The lock keeps
     * the state check and the change together against the result callback, which takes the same
     * lock.
     */
    public void GetProviderList () {
    	CLock.getInstance().myLock();
    	switch (mProviderListState) {
		case Idle :
			UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			setProviderListState(EProviderListState.Receiving);
			break;
		case Received :
			UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			setProviderListState(EProviderListState.Receiving);
			break;
		case Receiving:
			break;
		}
		CLock.getInstance().myUnlock();
    }
    
    /**
     * Only a fetch in Receiving is cancelled, using the reference stored when it started, and the
     * state returns to Idle; in Idle or Received nothing happens.
     */
    public void CancelGetProviderList () {
    	CLock.getInstance().myLock();	
    	switch (mProviderListState) {
		case Receiving :
			UserAccount.getInstance().CancelGetProviderList(mGetProviderListStateReference[0]);
			setProviderListState(EProviderListState.Idle);
			break;
		}
		CLock.getInstance().myUnlock();
    }
    
    /**
     * Raises create_requested first, moving creation from Idle to Creating (ignored in any other
     * state), then asks UserAccount to create the user. Failure and the request for validation
     * come back through the callbacks above.
     */
    public void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountry, String sEmail) {
		onCreationEvent(ECreationEvent.create_requested);
		UserAccount.getInstance().CreateMVUser(iWxxProduct, iProduct, iBrand,sUserName, sPassword, iCountry, sEmail);
    }

    /**
     * Same as GetProviderList, so it does nothing while a fetch is already running.
     */
    public void refreshAllProviders()
    {
    	GetProviderList ();
    }

    /**
     * Returns the cached list only in Received; in Idle it starts a fetch and returns null, and in
     * Receiving it returns null. A caller that gets null can wait for the provider list state
     * broadcast and ask again. The returned list is the same object the next result clears and
     * refills.
     */
    public ArrayList<CProvider> getAllProviders () {
    	ArrayList<CProvider> list = null;
    	switch (mProviderListState) {
		case Idle :
			GetProviderList ();
			break;
		case Received : 
			list = mProviderList;
			break;
		case Receiving :
			break;
		}
    	return list;
    }

    public UserControl.EProviderListState GetProviderListState() {
    	return mProviderListState;
    }

    /**
     * Broadcasts the new state's id on every call, after storing it so receivers that call
     * GetProviderListState see the new value.
     */
    private void setProviderListState(UserControl.EProviderListState providerListState)
    {
    	mProviderListState = providerListState;

    	Intent iIntent = new Intent(BROADCASTID_PROVIDER_LIST_STATE);
        iIntent.putExtra(VALUE_PROVIDER_LIST_STATE, providerListState.getId());
		Debug.Trace(this, "setProviderListState - to: %s", mProviderListState.toString());
        mContext.sendBroadcast(iIntent);
    }
    
    /**
     * Rebuilds the list from the parallel arrays, reading the first iProviderListCount entries of
     * each, so every array must be at least that long. The list is sorted by CProvider's natural
     * order before the state becomes Received. Clearing, filling, sorting and the state change all
     * run under the lock that GetProviderList and CancelGetProviderList take.
     */
    @Override
	public void IUserAccountProviderListResult (int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription)
    {
		Debug.Trace(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountProviderListResult");
    	CLock.getInstance().myLock();
        mProviderList.clear();
        for (int iCnt = 0; iCnt < iProviderListCount; iCnt++) {
        	CProvider provider = new CProvider();
            provider.iWxxProduct = arrWxxProduct[iCnt];
            provider.iProduct = arrProduct[iCnt];
            provider.iBrand = arrBrand[iCnt];
            provider.sDescription = arrDescription[iCnt];
            mProviderList.add(provider);
        }
        Collections.sort(mProviderList);
    	setProviderListState(EProviderListState.Received);

		CLock.getInstance().myUnlock();
    }

    /**
     * Filled only by IUserAccountProviderListResult and handed out by getAllProviders.
     */
    ArrayList<CProvider> mProviderList = new ArrayList<CProvider> ();
    private UserControl.EProviderListState mProviderListState = EProviderListState.Idle;
    /**
     * One-element array so UserAccount can return the request reference through the argument;
     * CancelGetProviderList reads element 0.
     */
    private int[] mGetProviderListStateReference = new int[1];
    
	@Override
	public IUserAccount.UserState GetCurrentUserState() {
		return m_eCurrentUserState;
	}

    /**
     * Answers permission checks; fed by setCurrentUserState and by login and logout requests.
     */
    private final AppUserStateMachine appUserStateMachine;

    /**
     * Applies a user state reported by UserAccount. The permission machine hears it first, and
     * Disconnected also raises the disconnected creation event. NoInternet may trigger a
     * connectivity check. The field is then written and broadcast, and finally the UI is switched:
     * LoggedOn opens calls and tabs, any other state shuts them.
     */
    private void setCurrentUserState(IUserAccount.UserState eCurrentUserState)
    {
		Log.i("MobileVoip", String.format("User is %s", eCurrentUserState));
		EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());
		appUserStateMachine.onUserStateChanged(eCurrentUserState);
		// disconnected returns creation to Idle from Creating, Asking_Validate_Code or Validating;
		// it is ignored in Idle, Created and while waiting for a new code.
		if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
		    onCreationEvent(ECreationEvent.disconnected);
		}
        // Retry the connectivity check a limited number of times
        if (eCurrentUserState == IUserAccount.UserState.NoInternet && checkCounter < 3) {
        	mConnectivityControl.CheckConnectivity();
        	checkCounter++;
        }
        // Written before the broadcast so receivers calling GetCurrentUserState see the new state.
        m_eCurrentUserState = eCurrentUserState;

    	Intent iIntent = new Intent(BROADCASTID_CURRENT_USER_STATE);
        iIntent.putExtra(VALUE_CURRENT_USER_STATE, eCurrentUserState.getId());
		mContext.sendBroadcast(iIntent);

		// Reaching LoggedOn resets the retry counter, so the next loss of internet again gets
		// three connectivity checks.
		if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			checkCounter = 0;
		    Log.i("mv", "User was logged on");
		    mTabControl.EnableAllTabs();
            mCommunicationControl.SetCallBlock(false);
		}
		else {
			// Clearing the last balance makes the first balance report after the next logon
			// silent.
			mLastSaldo = null;
			mCommunicationControl.SetCallBlock(true);
			mCommunicationControl.ResetCallStates();

			mTabControl.DisableAllServiceTabs();

			// Clearing the text also broadcasts it, so screens drop a stale balance at once.
			setCurrentUserBalanceInformation ("");

			mContactsControl.ClearVoipClientContacts();
		}
    }
    
	/**
	 * Returns a fresh object filled by UserAccount, or null when GetSIPUserAccount returns a
	 * nonzero status; callers check for null.
	 */
	@Override
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo () {
        IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
        if (UserAccount.getInstance().GetSIPUserAccount(uai) != 0) {
            uai = null;
        }
		return uai;
	}
	
	private void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo){}

	/**
	 * Current step of account creation; changed only by setCreationState, which onCreationEvent
	 * calls.
	 */
	private UserControl.ECreationState mCreationState = UserControl.ECreationState.Idle;
	/**
	 * Last verification type reported; put into the broadcast whenever creation enters
	 * Asking_Validate_Code.
	 */
	private int validationType; 
	/**
	 * Whether the last request for a new code succeeded; broadcast only on the move from
	 * Wait_Request_New_Validate_Code_Result to Asking_Validate_Code.
	 */
	private boolean newValidateCodeRequestResult = false;

	/**
	 * NoInternet reports since the last LoggedOn; see setCurrentUserState.
	 */
	private long checkCounter=0;
	
	@Override
	public UserControl.ECreationState GetCreationState ()
	{
        return mCreationState;
    }

    /**
     * Broadcasts each move with both the new and the old state's id, so a receiver can tell a
     * first Asking_Validate_Code coming from Creating from a retry coming from Validating.
     */
    private void setCreationState(UserControl.ECreationState creationState) {
    	EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
    	UserControl.ECreationState oldState = mCreationState;
        mCreationState = creationState;

    	Intent iIntent = new Intent(BROADCASTID_CREATION_STATE);
    	iIntent.putExtra (VALUE_CREATION_TO_STATE, creationState.getId());
    	iIntent.putExtra (VALUE_CREATION_FROM_STATE, oldState.getId());
    	
		if (creationState == UserControl.ECreationState.Asking_Validate_Code)
			iIntent.putExtra (VALUE_VALIDATION_TYPE, validationType);
    	
    	// The new-code result is attached only for this one move, so receivers see it exactly when
    	// a new-code request has been answered.
    	if (oldState == UserControl.ECreationState.Wait_Request_New_Validate_Code_Result &&
    		    creationState == UserControl.ECreationState.Asking_Validate_Code)
    		iIntent.putExtra (VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT, newValidateCodeRequestResult);
		Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);
    	mContext.sendBroadcast(iIntent);
    }

    /**
     * Transition table for account creation. It is synchronized, so two events cannot interleave
     * the read of mCreationState with the transition. An event without a transition for the
     * current state is ignored: no change, no broadcast. Created has no case at all, so once
     * reached every event is ignored. Paths: Idle to Creating, Creating to Asking_Validate_Code,
     * then to Validating or the wait for a new code, and from Validating to Created or back.
     */
    private synchronized void onCreationEvent(ECreationEvent creationEvent) { 
    	Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s",  creationEvent, mCreationState);
    	switch(mCreationState) {
    	case Idle :
    		switch (creationEvent) {
    		case create_requested :
    			setCreationState(UserControl.ECreationState.Creating);
    		break;
    		// These events are listed only to show they are ignored in Idle.
    		case ask_validation :
    		case disconnected :
    		case request_new_validate_code :
    		case request_new_validate_code_result :
    		case create_failed :
    		case validation_cancelled :
    		case validation_ok :
    		case validation_requested :
    		case validation_wrong :
    		}
    		break;
    	case Creating :
    		switch (creationEvent) {
    		case disconnected :
			case create_failed :
	    		setCreationState(UserControl.ECreationState.Idle);
			break;
			case ask_validation :
	    		setCreationState(UserControl.ECreationState.Asking_Validate_Code);
			break;

			case create_requested :
    		case validation_cancelled :
    		case validation_ok :
    		case validation_requested :
    		case validation_wrong :
    		case request_new_validate_code :
    		case request_new_validate_code_result :
    		}
    		break;
    	// Disconnection, a failed create or a cancel abandon creation; asking for a new code waits
    	// for its answer.
    	case Asking_Validate_Code : 
    		switch (creationEvent) {
    		case disconnected:
			case create_failed:
			case validation_cancelled :
	    		setCreationState(UserControl.ECreationState.Idle);
			break;
    		case validation_requested:
	    		setCreationState(UserControl.ECreationState.Validating);
    		break;
    		case request_new_validate_code :
    			setCreationState(UserControl.ECreationState.Wait_Request_New_Validate_Code_Result);
    		break;
    		case create_requested :
    		case request_new_validate_code_result :
    		case ask_validation:
    		case validation_wrong:
    		case validation_ok:
    		}
    		break;
    	case Validating :
    		// While a code is being checked only disconnected aborts; create_failed and
    		// validation_cancelled are ignored until the result arrives.
    		switch (creationEvent) {
    		case disconnected:
	    		setCreationState(UserControl.ECreationState.Idle);
    		break;
    		case validation_ok:
	    		setCreationState(UserControl.ECreationState.Created);
    		break;
    		case validation_wrong:
    			setCreationState(UserControl.ECreationState.Asking_Validate_Code);
    		break;
    		case ask_validation :
    		case create_failed :
    		case create_requested :
    		case request_new_validate_code_result :
    		case validation_cancelled :
    		case validation_requested :
    		case request_new_validate_code :
    		}
    		break;
    	case Wait_Request_New_Validate_Code_Result : 
    		// Only the answer to the new-code request leaves this state; even disconnected and
    		// validation_cancelled are ignored until it arrives.
    		switch (creationEvent) {
    		case request_new_validate_code_result :
    			setCreationState(UserControl.ECreationState.Asking_Validate_Code);
    		break;
			case create_requested :
    		case ask_validation :
    		case disconnected :
			case create_failed :
			case validation_cancelled :
    		case validation_requested:
    		case validation_wrong:
    		case validation_ok:
    		case request_new_validate_code :
    		}
    		break;
    	}
    }
    
    /**
     * Returns Asking_Validate_Code to Idle; ignored while Validating or waiting for a new code.
     */
    @Override
    public void ValidationCancelled () {
    	onCreationEvent(ECreationEvent.validation_cancelled);
    }

	/**
	 * Written by setRegistrationState and read by GetRegistrationState, both under this object's
	 * lock.
	 */
	private boolean mCreatingNewUserAccount = false;
	private boolean mCreateNewUserSuccess = false;
	private boolean mVerifying = false;

	/**
	 * Copies both flags under the same lock setRegistrationState writes them with, so a caller
	 * never gets the creating flag of one update with the success flag of another.
	 */
	@Override
	public IUserAccount.RegistrationResult GetRegistrationState () {
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		synchronized(this) {
			result.mCreating = mCreatingNewUserAccount;
			result.mSuccess = mCreateNewUserSuccess;
		}
		return result;
	}

	private void setRegistrationSuccess () {
    	setRegistrationState (false, true, 0);
	}
	private void setRegistrationFailure (int error) {
    	setRegistrationState (false, false, error);
	}

	/**
	 * Both flags change together under the lock; the broadcast then carries the result, the
	 * creating flag and the error, which is 0 for success.
	 */
	private void setRegistrationState (boolean creating, boolean success, int error) {
    	synchronized(this) {
    		mCreatingNewUserAccount = creating;
	        mCreateNewUserSuccess = success;
    	} 

    	Intent iIntent = new Intent(BROADCASTID_REGISTRATION_STATE);
        iIntent.putExtra(VALUE_REGISTRATION_RESULT, mCreateNewUserSuccess);
        iIntent.putExtra(VALUE_REGISTRATION_STATE, mCreatingNewUserAccount);
        iIntent.putExtra(VALUE_REGISTRATION_ERROR, error);
        mContext.sendBroadcast(iIntent);
	}

	@Override
	public boolean GetVerifyingState()
	{
        return mVerifying;
    }

	/**
	 * Last balance text; null before the first report and empty after any state other than
	 * LoggedOn.
	 */
	@Override
	public String GetUserBalanceInformation ()
	{
        return m_sUserBalanceInformation;
    }

    /**
     * Location requests waiting for a fix. The first one starts location updates, and all are
     * answered together by the first fix or by a provider error.
     */
    private ArrayList<Integer> iSystemReferencesList = new ArrayList<Integer> ();
    private LocationManager locationManager;
	private Criteria criteria;
	/**
	 * Created on the thread that constructs this object; IUserAccountGetLocation posts the request
	 * for updates through it so it runs on that thread's looper.
	 */
	private Handler locationHandler = new Handler();

    private String 			 m_sUserBalanceInformation;
    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;

    private Context mContext;

    /**
     * Stores the text and broadcasts it, also when it is empty.
     */
    private void setCurrentUserBalanceInformation(String sUserBalanceInformation)
    {
    	m_sUserBalanceInformation = sUserBalanceInformation;

    	Intent iIntent = new Intent(BROADCASTID_USERBALANCE_INFORMATION);
        iIntent.putExtra(VALUE_USERBALANCE_INFORMATION, sUserBalanceInformation);
        mContext.sendBroadcast(iIntent);

    }

	/**
	 * Converts the query result the same way as the direct path in IUserAccountGetContactList and
	 * sends it, logged as Async, but only after contacts have been asked for at least once.
	 */
	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {
		if (mContactListWasRequested) {
	        	ArrayList<String>   asContactNameArray = new ArrayList<String>();
	        	ArrayList<String>   asPhoneNumberArray = new ArrayList<String>();
	        	int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);

	        	String[] asCNA = new String[iCnt];
	        	asCNA = asContactNameArray.toArray(asCNA);

	        	String[] asPNA = new String[iCnt];
	        	asPNA = asPhoneNumberArray.toArray(asPNA);
	        	
	        	UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
	            EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
		}
	}

	@Override
	public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo uai) {
		setCurrentAccountInfo(uai);
	}

	/**
	 * Alerts are only traced here, not shown.
	 */
	@Override
	public void IUserAlertAlert(String sAlertMessage) {
		Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
	}

	@Override
	public void IUserAlertStatus(String sAlertMessage) {
		Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
	}

	/**
	 * Does not show a toast itself; it broadcasts the text and duration for a receiver to display.
	 */
	@Override
	public void PopupToast (String sText, int iDuration) {
		Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
    	Intent iIntent = new Intent(BROADCASTID_POPUP_TOAST);
        iIntent.putExtra(VALUE_POPUP_TOAST_TEXT, sText);
        iIntent.putExtra(VALUE_POPUP_TOAST_DURATION, iDuration);
        mContext.sendBroadcast(iIntent);
	}

    /**
     * Starts a login for a stored account by user name. On a 0 result the permission machine
     * records a wanted login; the result is returned unchanged either way.
     */
    @Override
	public int StartSignIn(String sUserName) {
    	Debug.Trace(this, "StartSignIn - %s", sUserName);
		int result = UserAccount.getInstance().StartLogin(sUserName);
		if (result == 0)
    		appUserStateMachine.onLogInRequested();
        EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("StartSignIn for '%s' result=%d", sUserName, result));
		return result;
	}

    /**
     * Allowed only with the LogOut permission, which needs a logged-on session; when refused, the
     * check shows its own alert and nothing else happens. onLogOutRequested runs first, so
     * permission checks answer ShouldLogin at once. SipGo logs off through the SIP login machine
     * so its screen follows; other types call LogOff directly.
     */
    @Override
    public void SignOut() {
    	Debug.Trace(this, "SignOut");
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "SignOut requested");

        if (IsUserPermittedTo(EPermission.LogOut)) {
	        appUserStateMachine.onLogOutRequested();
			switch(mApplicationType){
	    	case SipGo : {
	    		SipUserLogoff();
	    		break;
	    	}
	    	default : {
	    		UserAccount.getInstance().LogOff();
	    	}
			}
        }
    }

    /**
     * Hands each VoIP contact to the contacts control; setCurrentUserState clears them again
     * whenever the user leaves LoggedOn.
     */
    @Override
	public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String [] arrPhoneNrArray, int [] arrPhoneNrType){
    	mContactsControl.AddVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);
    }

	/**
	 * Non-null while an auto-login URL request is pending, holding the reference UserAccount
	 * returned; reset when the answer arrives or the request cannot be made.
	 */
	int [] refArrOpenWebsite = null;

	/**
	 * Asks UserAccount for an auto-login URL and opens the site when the answer arrives. If the
	 * request cannot be made, the fallback URL opens at once. The opening toast shows in both of
	 * those cases; while a request is pending, further calls only show a wait toast. The lock
	 * keeps the check and the set of the marker together.
	 */
	@Override
	public void OpenWebsite () {
    	CLock.getInstance().myLock();
    	try {
			if (refArrOpenWebsite == null) {
				refArrOpenWebsite = new int[1];
				if (UserAccount.getInstance().GetAutoLoginUrl(refArrOpenWebsite) != 0){
					refArrOpenWebsite = null;
					startWebsite(composeStandardUrl());
				}		
				PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage), 1000);
			}
			else {
				PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), 100);
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context is the application, not an activity.
     */
    private void startWebsite(String url) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
    }
    /**
     * A nonzero iResult opens the fallback from composeStandardUrl instead of sUrl. Clearing the
     * marker afterwards lets OpenWebsite start a new request.
     */
    @Override
	public void IUserAccountGetAutoLoginUrlResult (int iSystemReference, int iResult,
        String sUrl)
    {
		startWebsite((iResult != 0) ? composeStandardUrl() : sUrl);
		refArrOpenWebsite = null;

    }
    
	/**
	 * The one phone verification in progress, or null. The callbacks below match it by comparing
	 * phone numbers exactly and drop it once IsFinished is true.
	 */
	private AppPhoneVerification mCurrentPhoneVerification = null; 
	
	/**
	 * No extras; receivers read the verification through GetPhoneVerification.
	 */
	private void broadcastPhoneVerificationUpdate() {
    	Intent iIntent = new Intent(BROADCASTID_PHONE_VERIFICATION_UPDATE);
        mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * A report for another number, or with no verification running, is only logged.
	 */
	@Override
    public void IUserAccountValidatePhoneNrVerificationError (int iPhoneNrType,
        String sPhoneNr, int iError, String sError)
    {
	EventDbs.instance.Add(EventDbs.EventType.User, String.format("IUserAccountValidatePhoneNrVerificationError %d/%s", iError, sError));
	// An error finishes the verification in every case, so the reference is always dropped after
	// this branch.
	if (mCurrentPhoneVerification != null && mCurrentPhoneVerification.phoneInfo.phoneNr.compareTo(sPhoneNr) == 0) {
    		mCurrentPhoneVerification.Error(iError, sError);
    		if (mCurrentPhoneVerification.IsFinished())
    			mCurrentPhoneVerification = null;
    	}
    	else {
    		Log.e("MobileVoip", "Unexcepted phone nr verification error");
    	}
    }

	/**
	 * The library asks for the code to be prompted; matched by phone number as above.
	 */
	@Override
    public void IUserAccountValidatePhoneNrVerificationCode(
	int eVerificationType, int iPhoneNrType, String sPhoneNr) 
	{
		EventDbs.instance.Add(EventDbs.EventType.User, String.format("IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
		if (mCurrentPhoneVerification != null && mCurrentPhoneVerification.phoneInfo.phoneNr.compareTo(sPhoneNr) == 0) {
			mCurrentPhoneVerification.PromptCode(eVerificationType);
			if (mCurrentPhoneVerification.IsFinished())
				mCurrentPhoneVerification = null;
		}
    	else {
    		Log.e("MobileVoip", "Unexcepted phone nr verification error");
    	}
	}

	/**
	 * Result of a code check; a rejected code keeps the verification alive for another try, any
	 * other outcome ends it.
	 */
	@Override
	public void IUserAccountValidatePhoneNrVerificationCodeResult(
			int iPhoneNrType, String sPhoneNr, boolean bSuccess,
			int iError, String sError) {
		EventDbs.instance.Add(EventDbs.EventType.User, String.format("IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess, iError, sError));
		if (mCurrentPhoneVerification != null && mCurrentPhoneVerification.phoneInfo.phoneNr.compareTo(sPhoneNr) == 0) {
			mCurrentPhoneVerification.CodeResult(bSuccess, iError, sError);
			if (mCurrentPhoneVerification.IsFinished())
				mCurrentPhoneVerification = null;
		}
    	else {
    		Log.e("MobileVoip", "Unexcepted phone nr verification error");
    	}
	}

	/**
	 * Splits the PhoneInfo array into the parallel type-id and number arrays UserAccount takes,
	 * keeping their order; an empty array sends a count of 0.
	 */
	@Override
    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfoArray)
    {
	    int [] aiPhoneNumberTypeArray = new int [phoneInfoArray.length];
	    String [] asPhoneNumberArray = new String [phoneInfoArray.length];
	    int i = 0;
	    for (UserAccount.PhoneInfo pi: phoneInfoArray)
	    {
	        aiPhoneNumberTypeArray[i] = pi.phoneNrType.getId();
	        asPhoneNumberArray[i] = pi.phoneNr;
	        i++;
	    }
	
	    return UserAccount.getInstance().SetPhoneNrInfo(phoneInfoArray.length, aiPhoneNumberTypeArray, asPhoneNumberArray);
	}
	
	@Override
    public int SetCallerId (String phoneNr, boolean restricted)
    {
	    return UserAccount.getInstance().SetCli(phoneNr, restricted);
	}
	
    /**
     * Returns null when UserAccount throws VCCBException, so callers treat null as having no
     * caller id.
     */
    @Override
	public String GetCallerId ()
    {
	    String phoneNr;
		try {
			phoneNr = UserAccount.getInstance().GetCallerId().phoneNr;
		} catch (VCCBException e) {
	        Debug.Trace(this, "Exception caught: %s", e);
			phoneNr = null;
		}
	    return phoneNr;
	}
	
	/**
	 * Starts a verification only when none is running; a second call while one is active is
	 * ignored without a message. Start may finish at once on failure, and then the object is
	 * dropped right away.
	 */
	@Override
	public void VerifyPhoneNr (UserAccount.PhoneInfo phoneInfo) 
	{
		EventDbs.instance.Add(EventDbs.EventType.User, String.format("VerifyPhoneNr %s", phoneInfo.phoneNr));
		if (mCurrentPhoneVerification == null)
		{		
			mCurrentPhoneVerification = new AppPhoneVerification(phoneInfo);
			mCurrentPhoneVerification.Start();
			if (mCurrentPhoneVerification.IsFinished())
				mCurrentPhoneVerification = null;
		}
	}
	
	/**
	 * Ignored when no verification is running.
	 */
	@Override
	public void VerifyPhoneNrCode (String code) {
		EventDbs.instance.Add(EventDbs.EventType.User, String.format("VerifyPhoneNrCode %s", code));
		if (mCurrentPhoneVerification != null)
		{
			mCurrentPhoneVerification.VerifyCode(code);
			if (mCurrentPhoneVerification.IsFinished())
				mCurrentPhoneVerification = null;
		}
	}

    /**
     * Returns the running verification, or null when none is running.
     */
    @Override
    public PhoneVerification GetPhoneVerification() {
    	return mCurrentPhoneVerification;
    }
	
    @Override
    public UserAccount.PhoneNumberInfo GetPhoneNumberInfo() {
    	return UserAccount.getInstance().GetPhoneNumberInfo();
    }
    
	/**
	 * Cancel always marks the verification finished, so the reference is always cleared here.
	 */
	@Override
	public void CancelVerification () 
	{
		EventDbs.instance.Add(EventDbs.EventType.User, "CancelVerification");
		if (mCurrentPhoneVerification != null) {
			mCurrentPhoneVerification.Cancel();
			if (mCurrentPhoneVerification.IsFinished())
				mCurrentPhoneVerification = null;
		}
	}

	/**
	 * True when the stored account lacks a user name or password (null or empty), or the state is
	 * LoggedOff, LoggedOnFailed or NoInternet. Comparing with an empty string ignoring case is
	 * just an emptiness test. Transitional states such as Connecting give false when credentials
	 * exist.
	 */
	@Override
    public boolean UserShouldProvideCredentials() 
    {
        boolean provide = false;       
        IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
        // Credentials are needed when missing or when not logged on
        if (uai == null || uai.sUserName == null || uai.sUserName.compareToIgnoreCase("") == 0 ||
            uai.sPassword == null || uai.sPassword.compareToIgnoreCase("") == 0 ||
            m_eCurrentUserState == IUserAccount.UserState.LoggedOff ||
            m_eCurrentUserState == IUserAccount.UserState.LoggedOnFailed ||
            m_eCurrentUserState == IUserAccount.UserState.NoInternet) {
        	Debug.Trace(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", uai, m_eCurrentUserState);
            provide = true;
        }
        return provide;
    }

    /**
     * With no denial object, a refusal is shown to the user as an alert.
     */
    @Override
    public boolean IsUserPermittedTo(EPermission permissionId) {
    	return appUserStateMachine.isUserPermittedTo(permissionId, null);
    }
    
    /**
     * With a denial object, its fields are filled with the reason and no alert is shown.
     */
    @Override
    public boolean IsUserPermittedTo(EPermission permissionId, Denial denial) {
    	return appUserStateMachine.isUserPermittedTo(permissionId, denial);
    }

	/**
	 * Only the latest alert is kept; ids grow by one per ShowAlertDialog, starting at 0 for the
	 * first.
	 */
	private int mCurrentAlertDialogId = -1;
	private Alert mCurrentAlert = null;

    /**
     * Returns the alert only for the latest id; an older id gives null, so a receiver that comes
     * late to a replaced alert gets nothing.
     */
    @Override
    public Alert GetAlert(int id){
    	return id == mCurrentAlertDialogId ? mCurrentAlert : null;
    }
    
	/**
	 * Stores the alert and broadcasts only its id; the receiver fetches the content with GetAlert.
	 * A new alert replaces the stored one.
	 */
	@Override
	public void ShowAlertDialog(String title, String message, Alert.Button posButton, Alert.Button negButton) {
		int dialogId = mCurrentAlertDialogId + 1;
		mCurrentAlertDialogId = dialogId;
		mCurrentAlert = new Alert(title, message, posButton, negButton);
    	Intent iIntent = new Intent(BROADCASTID_ALERTDIALOG);
        iIntent.putExtra(VALUE_ALERTDIALOG_ID, dialogId);
        mContext.sendBroadcast(iIntent);        
	}

    /**
     * Runs action on the calling thread only when permitted; a refusal shows the permission alert
     * instead.
     */
    @Override
    public boolean authorisedAction(EPermission permissionId, Runnable action) {    	
        boolean allowed = IsUserPermittedTo(permissionId);

        if (allowed)
        	action.run();

        return allowed;
    }

    /**
     * Verified numbers plus the VoIP-in number, leaving out a_excludeNumber when one is given.
     */
    @Override
    public ArrayList<String> GetCallBackPhoneNumbers(String a_excludeNumber) {
    	return getPhoneNumbers(true, true, null, a_excludeNumber == null ? null : new String [] { a_excludeNumber });
    }

    /**
     * Verified numbers only, without the VoIP-in number and with no exclusions.
     */
    @Override
    public ArrayList<String> GetLocalAccessPhoneNumbers() {
    	return getPhoneNumbers(false, true, null, null);
    }

    /**
     * Collects numbers from UserAccount's phone number info: the VoIP-in number first when asked
     * for and not empty, then each verify-list entry that passes the filters. A null f_onlyTypes
     * accepts any type. Exclusion compares trimmed digits, so "+44 20 7946" is excluded by
     * "0044207946" because both trim to 44207946. No info gives an empty list, never null.
     */
    private ArrayList<String> getPhoneNumbers(boolean f_includeVoipIn, boolean f_onlyVerified, UserAccount.PhoneNumberType [] f_onlyTypes, String [] f_excludeNumbers) {
        ArrayList<String> selectedPhoneNumbers = new ArrayList<String> ();
        UserAccount.PhoneNumberInfo phoneNrInfo = GetPhoneNumberInfo();
        if (phoneNrInfo != null)
        {        	
        	if (f_includeVoipIn)
        		if (phoneNrInfo.VoipInNr != null)
        			if (!phoneNrInfo.VoipInNr.contentEquals("") && !inExcludeList(phoneNrInfo.VoipInNr, f_excludeNumbers))
        				selectedPhoneNumbers.add(phoneNrInfo.VoipInNr);
        	for(UserAccount.PhoneVerifyInfo phoneVerifyInfo: phoneNrInfo.phoneVerifyInfoList) {
        		// With f_onlyVerified, unverified entries are skipped before any other test.
        		if (f_onlyVerified && ! phoneVerifyInfo.verified)
        			continue;
        		if (inExcludeList(phoneVerifyInfo.phoneInfo.phoneNr, f_excludeNumbers))
        			continue;
        		if (f_onlyTypes != null) {
        			for (UserAccount.PhoneNumberType t : f_onlyTypes) {
        				if  (t == phoneVerifyInfo.phoneInfo.phoneNrType) {
        					selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
        					break;
        				}
        			}
        		}
        		else
        			selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
        	}
        } 
        return selectedPhoneNumbers;
    }

	/**
	 * True when any number in f_excludeNumbers has the same trimmed digits as f_nr. A null list
	 * excludes nothing.
	 */
	private boolean inExcludeList(String f_nr, String [] f_excludeNumbers) {
		boolean found = false;
		
		if (f_excludeNumbers == null || f_excludeNumbers.length < 0)
			return found;
		String f_trimmedNr = getTrimmedPhoneNumber(f_nr);		
		for (String nr: f_excludeNumbers) {
				if (getTrimmedPhoneNumber(nr).contentEquals(f_trimmedNr))
				{
					found = true;
					break;  
				}
			}
		return found;
	}
	
	/**
	 * Keeps only the digits and drops leading zeros, so "+00 12-34" gives "1234" and "000" gives
	 * an empty string. Null input returns null.
	 */
	private String getTrimmedPhoneNumber(String str) {
		 
		StringBuffer strBuff = null;
		if (str == null)
			return null;
		strBuff = new StringBuffer();
		
		boolean firstzeropassed = false;
		for (int i = 0; i < str.length(); i++) {
		char c = str.charAt(i); 
		if (Character.isDigit(c)) {
			if (firstzeropassed || c != '0') // skip leading zeros
			{
				firstzeropassed = true;        	
				strBuff.append(c);
			}
		}

		}		 
		return strBuff.toString();
	 
	}

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }

    /**
     * Shown only when the buy_credit permission allows it. Yes opens the account website through
     * OpenWebsite and No only closes. Returns whether the dialog was shown.
     */
    @Override
    public boolean ShowBuyCreditDialog(){
    	boolean shown = false;
    	if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)) {
	        ShowAlertDialog(
	        		mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
	        		mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogMessage),
	        		new Alert.Button(
	        				mContext.getResources().getString(R.string.Global_ButtonTextYes),
	        				new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									OpenWebsite();										
								}
							}),
	            new AppUserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
	        		shown = true;
    	}
    	return shown;
    }

	/**
	 * Shared Yes handler for both exit dialogs: under the lock it aborts all calls, clears the
	 * selected number and then stops the application.
	 */
	private DialogInterface.OnClickListener exitYes =  new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
		    CLock.getInstance().myLock();
		    try {
		    	mCommunicationControl.AbortAllCalls();
		    	mCommunicationControl.SetSelectedPhoneNumber("");
		    	mApplication.Stop();
		    }
		    finally {
		    	CLock.getInstance().myUnlock();
		    }
    	}
    };
    
    /**
     * Always asks for confirmation; only the title and message differ when a call is in progress.
     */
    @Override
    public void RequestExit() {
    	if (mCommunicationControl.IsACallInProgress())
    		ShowAlertDialog(
        		mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallTitle),
        		String.format(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallMessage), mContext.getResources().getString(R.string.hello)),
        		new Alert.Button(
        				mContext.getResources().getString(R.string.Global_ButtonTextYes),
        				exitYes
						),
            new AppUserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null)
			);
    	else
    		ShowAlertDialog(
        		mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogTitle),
        		String.format(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogMessage), mContext.getResources().getString(R.string.hello)),
                new Alert.Button(
        				mContext.getResources().getString(R.string.Global_ButtonTextYes),
        				exitYes
					),
            new AppUserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null)
            );
    }
	
	/**
	 * Prefers the caller id and falls back to the account user name.
	 */
	private String getDefaultInvitationSender() {
	    // if caller id returns null use username
	    String sender = GetCurrentAccountInfo().sUserName; 
	    if (GetCallerId() != null)
	        sender = GetCallerId();
	    return sender;
	}
	
	/**
	 * Returns false when SendInvitations is refused, which needs a logged-on session and a
	 * non-empty caller id. True means the request went to UserAccount, not that it was delivered.
	 */
	@Override
	public boolean SendInvitationSMS(String destination) {
	    CLock.getInstance().myLock();
		try {
		    if(!IsUserPermittedTo(EPermission.SendInvitations)) // Action was not allowed, stop action
		        return false;
		    
		    UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeSms, destination, getDefaultInvitationSender());
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		return true;                  
	}
	
	/**
	 * Same checks and meaning as SendInvitationSMS, sent as an e-mail invitation.
	 */
	@Override
	public boolean SendInvitationEMail(String destination) {
	    CLock.getInstance().myLock();
		try {
            if(!IsUserPermittedTo(EPermission.SendInvitations)) // Action was not allowed, stop action
                return false;
                    
            UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeEmail, destination, getDefaultInvitationSender());
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		return true;                  
	}

	/**
	 * The first fix answers every waiting request with its coordinates. Updates stop at once, so
	 * each request gets exactly one answer. The list is emptied under the lock so the next
	 * IUserAccountGetLocation starts updates again.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		CLock.getInstance().myLock();
		try {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			locationManager.removeUpdates(this);
			for (int systemReference : iSystemReferencesList) {
				UserAccount.getInstance().GetLocationResult(
					systemReference, 
					IUserAccount.LocationResult.Result.locationSuccess, 
					latitude, longitude);
	}
			iSystemReferencesList.clear();
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		// A disabled provider fails all waiting requests.
		LocationProviderError(IUserAccount.LocationResult.Result.locationProviderDisabled); 
	}

	/**
	 * No action; waiting requests stay in the list.
	 */
	@Override
	public void onProviderEnabled(String provider) 
	{
	}

	/**
	 * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE fail all waiting requests; an AVAILABLE status
	 * changes nothing.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		if (status == LocationProvider.OUT_OF_SERVICE)
			LocationProviderError(IUserAccount.LocationResult.Result.locationProviderOutOfService);
		else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			LocationProviderError(IUserAccount.LocationResult.Result.locationProviderTemporarlyUnavailable);
	}

	/**
	 * Returns true only when the location permission is refused, after setting result to
	 * locationNotImplemented; false means the answer comes later through GetLocationResult. Only
	 * the first waiting request starts updates, posted to locationHandler's thread; later ones
	 * join the list and share the same fix.
	 */
	@Override
	public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult result) {
		boolean denied = false;
		if (((MobileApplication)mContext).mPermissionControl.isAllowed(PermissionControl.Permission.location))
		{
			if (iSystemReferencesList.size() == 0)
			{
				iSystemReferencesList.add(iSystemReference);
				locationHandler.post(new Runnable() {
					@Override
					public void run() {
						String provider = locationManager.getBestProvider(criteria, true); 
						if (provider != null)
							locationManager.requestLocationUpdates(provider, 1, (float)1., AppUserControl.this);
						else								
							LocationProviderError(IUserAccount.LocationResult.Result.locationNoProvider);
					}
				});
			}
			else
				iSystemReferencesList.add(iSystemReference);
		}
		else {
    		result.result = IUserAccount.LocationResult.Result.locationNotImplemented;
    		denied = true;
		} 
	    return denied;
    }

	/**
	 * Removes one waiting request; updates stop once none is left.
	 */
	@Override
	public void IUserAccountCancelGetLocation(int iSystemReference)
    {
		CLock.getInstance().myLock();
		try {
			// The Integer cast selects remove(Object), so the reference is removed by value and
			// not used as an index.
			iSystemReferencesList.remove((Integer)iSystemReference);
			if (iSystemReferencesList.size() == 0)
				locationManager.removeUpdates(this);
		}
			finally {
				CLock.getInstance().myUnlock();
			}	
    }
	
	/**
	 * Shared failure path for disabled providers, status changes and a missing provider.
	 */
	private void LocationProviderError(IUserAccount.LocationResult.Result result)
	{
		CLock.getInstance().myLock();
		try {
			// Each waiting reference gets the error with 0,0 coordinates. The updates stop and the
			// list is emptied, so the next request starts them again.
			locationManager.removeUpdates(this);
			for (int systemReference : iSystemReferencesList) {
				UserAccount.getInstance().GetLocationResult(
					systemReference, 
					result,
					0, 0);
			}
    		iSystemReferencesList.clear();
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Hands the answer to the current purchase flow, which uses it only in a state waiting for it;
	 * without a flow it is dropped.
	 */
	@Override
	public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String [] arrProducts, int [] arrAmounts) {
		if (currentBuyCreditState != null)
			currentBuyCreditState.AllowedInAppProductsResult(success, arrProducts, arrAmounts);
    }

	/**
	 * Maps EUR, GBP and USD, in any letter case, to their symbols; other codes are returned as
	 * UserAccount gives them. Only the fetch runs under the lock.
	 */
	@Override
	public String GetCurrencySymbol()
    {
		String sCurrencySymbol;
		CLock.getInstance().myLock();
		try { 
			sCurrencySymbol = UserAccount.getInstance().GetCurrency();
		} finally {
			CLock.getInstance().myUnlock();
		}
		
		if(sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
    		sCurrencySymbol = "\u20AC";
    	if(sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
    		sCurrencySymbol = "\u00A3";
    	if(sCurrencySymbol.compareToIgnoreCase("USD") == 0)
    		sCurrencySymbol = "$";


    	return sCurrencySymbol;
    }
	
    
    /**
     * Whether billing support is known yet and, once known, whether it is supported; set by
     * SetBillingSupportResolved and read by BuyCredit.
     */
    private class CheckBillingResult
    {
    	boolean resolved = false;
    	boolean supported = false;
   }
    private  final CheckBillingResult checkBillingResult = new CheckBillingResult();
    
	/**
	 * Records the answer and lets a purchase flow waiting in ResolvingBillingSupported go on.
	 */
	public void SetBillingSupportResolved (boolean supported) {
		checkBillingResult.resolved = true;
		checkBillingResult.supported = supported;
		if (currentBuyCreditState != null)
			currentBuyCreditState.BillingSupportedResolved();
	}
    
    /**
     * Refuses without a logged-on account that has a user name, returning a failed result with no
     * request id; otherwise billing is asked to buy the product's id for that user.
     */
    private AppBillingControl.PurchaseResult requestPurchase(InAppProduct product) {
    	IUserAccount.UserAccountInfo userAccountInfo = GetCurrentAccountInfo();
    	AppBillingControl.PurchaseResult result;
    	if (userAccountInfo == null || userAccountInfo.sUserName == null || userAccountInfo.sUserName.contentEquals("") || GetCurrentUserState() != IUserAccount.UserState.LoggedOn) {
    		result = new AppBillingControl.PurchaseResult();
    		result.success = false;
    	}
    	else
        	result = mAppBillingControl.request_purchase(product.GetId(), userAccountInfo.sUserName);
    	return result;
    }
 
    /**
     * Passed to the current purchase flow, which ignores it unless the id matches its pending
     * request.
     */
    public void RequestPurchaseResult(long requestId, boolean success, String reason) {
    	Log.i("BILLING", String.format("requestId=%d, success=%s, reason=%s", requestId,  (success)?"true":"false", reason));
    	if (currentBuyCreditState != null)
    		currentBuyCreditState.RequestPurchaseResult(requestId, success, reason);
    }

    /**
     * One credit purchase attempt. It runs from Idle, perhaps through ResolvingBillingSupported,
     * to RequestingProductsList, SelectProduct, CheckingProductAllowed and RequestingPurchase, and
     * ends in PurchaseOk or PurchaseFailed. Error and Cancelled also end it.
     * InAppBillingNotPossible tells the UI to open the website instead. Each asynchronous answer
     * is accepted only in the state that waits for it.
     */
    private class BuyCredit implements BuyCreditRequest {
    	/**
    	 * Reference of the pending allowed-products query, needed by Cancel; null when none is
    	 * pending.
    	 */
    	private Integer currentInAppRequestReference = null;
    	private InAppProduct [] products = null;
		private String reason = null;
		private State state = State.Idle;
		private InAppProduct selectedProduct = null;
		/**
		 * Id of the pending purchase; results carrying another id are ignored.
		 */
		private Long currentPurchaseRequestId = null;
		/**
		 * Last state the UI reported having shown; WasUserNotified compares it with the current
		 * state.
		 */
		private State notifiedState = State.Idle;
    	
    	@Override
		public InAppProduct[] AllowedProducts() {
    		// Products are handed out only while a choice is expected.
    		return (state == State.SelectProduct) ? products : null;
		}

		@Override
		public boolean CanBuyInApp() {
			return state == State.SelectProduct;
		}

		/**
		 * Cancels a pending allowed-products query, then ends in Cancelled from any state, even
		 * after a purchase succeeded. A pending purchase is not withdrawn, but its result is then
		 * ignored because the state is no longer RequestingPurchase. No broadcast is sent here.
		 */
		@Override
		public void Cancel() {
			switch (state) {
			case CheckingProductAllowed :
			case RequestingProductsList :
				if (currentInAppRequestReference != null) {
					UserAccount.getInstance().CancelGetAllowedInAppProducts(currentInAppRequestReference);
					currentInAppRequestReference = null;
				}
				break;
			}
			state = State.Cancelled;			
		}
   	   	 
    	/**
    	 * Runs only from Idle. Without the inapp_billing permission it stops at
    	 * InAppBillingNotPossible; with billing support still unknown it waits for
    	 * SetBillingSupportResolved; otherwise it asks for the product list at once. A broadcast
    	 * follows in every case.
    	 */
    	public void Start () {
    		if (state == State.Idle){
		    	if (((MobileApplication)mContext).mPermissionControl.isAllowed(PermissionControl.Permission.inapp_billing)) {
			    	if (checkBillingResult.resolved){
			    		start();
			    	}
			    	else
			    		state = State.ResolvingBillingSupported;
		    	}
		    	else 
		    		state = State.InAppBillingNotPossible;
		    	broadcaseBuyCreditUpdate();
    		}
    	}
    	
		/**
		 * One query answers two questions. In RequestingProductsList it becomes the product list
		 * offered to the user, and an empty list means InAppBillingNotPossible. In
		 * CheckingProductAllowed it confirms that the chosen product is still offered before
		 * buying. A failed query ends in Error either way. Answers in other states are dropped
		 * without a broadcast.
		 */
		public void AllowedInAppProductsResult(boolean success, String [] productIds, int [] amounts) {
			if (state == State.RequestingProductsList || state == State.CheckingProductAllowed){
				currentInAppRequestReference = null;
				if (success)
				{
					if (state == State.RequestingProductsList) {
						if (productIds != null && productIds.length > 0) {
							products = new InAppProduct[productIds.length];
							for (int i = 0; i < productIds.length; i++)
							{
								// amounts is read in step with productIds and must be at least as
								// long.
								products[i] = new Product(productIds[i], amounts[i]);
							}
							state = State.SelectProduct;
							
						}
						else
							state = State.InAppBillingNotPossible;
					}
					else if (state == State.CheckingProductAllowed){
						// Matches ids exactly: choosing id A and receiving ids B and A allows the
						// purchase.
						boolean allowed = false;
						if (productIds != null)
							for (String id : productIds) {
							if (!allowed && id.contentEquals(selectedProduct.GetId()))
								allowed = true;  
						}
						if (allowed) { // selected product is allowed
							state = State.RequestingPurchase;
							// A purchase that cannot be started ends in Error with the
							// failed-request reason; a started one waits for RequestPurchaseResult
							// with the returned id.
							AppBillingControl.PurchaseResult result = requestPurchase(selectedProduct);
							if (result.success)
								currentPurchaseRequestId = result.requestId;
							else {
					            setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
								currentPurchaseRequestId = null;
							}
						}
						else {
							state = State.PurchaseFailed;
							reason= mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
						}
					}
				}
				else
		            setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));

    		    broadcaseBuyCreditUpdate();
   			}
		}

		/**
		 * Acts only when the flow was waiting for this answer, then broadcasts the new state.
		 */
		public void BillingSupportedResolved() {
			if (state == State.ResolvingBillingSupported) {
				start();
				broadcaseBuyCreditUpdate();
			}
		}
		
		/**
		 * Expects billing support to be resolved already. Supported billing queries allowed
		 * products and waits in RequestingProductsList, and a nonzero return ends in Error;
		 * unsupported billing gives InAppBillingNotPossible. The callers send the broadcast.
		 */
		private void start() {
	    	if (checkBillingResult.supported){
	    		int [] iReference = new int [1];
		    	if (UserAccount.getInstance().GetAllowedInAppProducts(iReference) == 0) {
		    		currentInAppRequestReference = Integer.valueOf(iReference[0]);
		    		state = State.RequestingProductsList; 
				}
		    	else
		            setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
		    }
	    	else
	    		state = State.InAppBillingNotPossible;
		}

 		/**
 		 * Keeps the reason for GetReason and ends the flow in Error.
 		 */
 		private void setErrorState(String reason) {
 			this.reason = reason;
			state = State.Error;
		}

		@Override
		public State GetState() {
			return state;
		}

		@Override
		public String GetReason() {
			return reason;
		}

		/**
		 * Product from the allowed-products answer: its id and its amount in cents.
		 */
		private class Product implements InAppProduct{
    		public Product(String id, int amount) {
    			this.id = id;
    			this.amount = amount;
    		}
			private String id;
    		private int amount;
    		
			@Override
			public String GetId() {
				return id;
			}

			@Override
			public int GetAmountInCents() {
				return amount;
			}
    	}
    	
    	/**
    	 * Accepted only in RequestingPurchase and only for the pending id; a failure keeps the
    	 * given reason for GetReason.
    	 */
    	public void RequestPurchaseResult(long requestId, boolean success, String reason) {
    		if (state == State.RequestingPurchase && currentPurchaseRequestId != null && currentPurchaseRequestId.longValue() == requestId) {
    			currentPurchaseRequestId = null;
    			if (success)
    				state = State.PurchaseOk;
    			else {
    				state = State.PurchaseFailed;
    				this.reason = reason; 
    			}
    			broadcaseBuyCreditUpdate();
    		}
    	}

		/**
		 * States waiting for an answer from billing or UserAccount.
		 */
		@Override
		public boolean IsBusy() {
			return state == State.ResolvingBillingSupported || state == State.RequestingProductsList || state == State.CheckingProductAllowed || state == State.RequestingPurchase;
		}

		/**
		 * InAppBillingNotPossible and SelectProduct count as neither busy nor finished.
		 */
		@Override
		public boolean IsFinished() {
			return state == State.PurchaseOk || state == State.PurchaseFailed || state == State.Error || state == State.Cancelled;
		}

		@Override
		public boolean IsCancelled() {
			return state == State.Cancelled;
		}

		/**
		 * pos must index products; a value out of range ends in Error with the not-allowed reason.
		 * A valid choice queries allowed products again before buying. Nothing is broadcast here,
		 * and calls outside SelectProduct are ignored.
		 */
		@Override
		public void SelectProduct(int pos) {
			if (state == State.SelectProduct){
				if (pos > -1 && pos < products.length) {
					selectedProduct = products[pos];
					int [] iReference = new int [1];
					if (UserAccount.getInstance().GetAllowedInAppProducts(iReference) == 0) {
						currentInAppRequestReference = Integer.valueOf(iReference[0]);
						state = State.CheckingProductAllowed; 
					}
					else
						setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));	
				}
				else
					setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed));
			}
		}

		/**
		 * True from the start, since notifiedState begins as Idle, and again after each
		 * SetUserNotified until the state changes.
		 */
		@Override
		public boolean WasUserNotified() {
			return state == notifiedState;
		}

		@Override
		public void SetUserNotified() {
			notifiedState = state;
		}

		@Override
		public boolean ShouldSelectInAppProduct() {
			return state == State.SelectProduct;
		}
		
		@Override
		public boolean ShouldOpenWebsite() {
			return state == State.InAppBillingNotPossible;
		}

    }
    
	/**
	 * The newest purchase flow, or null before the first; every billing callback goes to it.
	 */
	private BuyCredit currentBuyCreditState = null;
	
	/**
	 * Cancels an earlier attempt so its late answers are ignored, then starts a fresh one; only
	 * the newest receives callbacks.
	 */
	@Override
	public void StartBuyCredit() {
		if (currentBuyCreditState != null)
			currentBuyCreditState.Cancel();
		
		currentBuyCreditState = new BuyCredit();
		currentBuyCreditState.Start();
	 }

    @Override
	public BuyCreditRequest GetBuyCredit(){
        return currentBuyCreditState;
    }

	/**
	 * No extras; receivers read the flow through GetBuyCredit.
	 */
	private void broadcaseBuyCreditUpdate(){
    	Intent iIntent = new Intent("com.symemex.BroadCastId.BUY_CREDIT_UPDATE");
        mContext.sendBroadcast(iIntent);
	}
	
	@Override
	public void IUserAccountNotificationConfirmation(String [] notificationIds) {
		mAppBillingControl.confirmNotifications(notificationIds);
	}

	/**
	 * The response goes to the single feedback request, which checks the reference itself.
	 */
	@Override
	public void IUserAccountSendFeedbackOk(int iSystemReference) 
	{
		mSubmitFeedback.ResponseHandler(iSystemReference);
	}

	@Override
	public void IUserAccountSendFeedbackError(int  iSystemReference, int iError) 
	{
		mSubmitFeedback.ResponseHandler(iSystemReference, iError);
	}
	
	/**
	 * Single reusable feedback request. A new Start cancels a pending send first, so only the
	 * latest reference is answered; responses with another reference, or arriving outside
	 * WaitResponse, are ignored.
	 */
	private class SubmitFeedback implements SubmitFeedbackRequest
	{
		private  State state = State.Idle;
		private  int    iLastReference;
		private  String sUserName;
		private  UserAccount.EIssueType eIssueType; 
		private  String sFeedback;
		private  int iError;
		private State notifiedState = State.Idle;
		
		/**
		 * Clears notifiedState so WasUserNotified reports false after every change, even a change
		 * to the same state, then broadcasts.
		 */
		private void changeState (State newState) {
			state = newState;
			notifiedState = null;
			broadcaseSubmitFeedbackUpdate();
		}

		 /**
		  * Keeps the inputs so SendFeedback can read them.
		  */
		 public void Start (String UserName, UserAccount.EIssueType IssueType, String Feedback) {
			sUserName = UserName;
			sFeedback = Feedback;
			eIssueType = IssueType;
			if (state == SubmitFeedbackRequest.State.WaitResponse) {
				UserAccount.getInstance().CancelSendFeedback(iLastReference);
			}
		    SendFeedback();
		} 

		/**
		 * A nonzero return means the send did not start, and the state becomes Error without an
		 * error code.
		 */
		private void SendFeedback() {
			int [] iReference = new int [1];
			int result = UserAccount.getInstance().SendFeedBack(iReference, sUserName, eIssueType, sFeedback);
			if (result == 0) {
				iLastReference = iReference[0];
				changeState (SubmitFeedbackRequest.State.WaitResponse);
			}
			else
				changeState (SubmitFeedbackRequest.State.Error);
		}

		/**
		 * Records the error code of the matching request and moves to Error.
		 */
		public void ResponseHandler (int  iSystemReference, int iError)
		{
			if (state == SubmitFeedbackRequest.State.WaitResponse && iLastReference == iSystemReference) {
				this.iError = iError;
				changeState (SubmitFeedbackRequest.State.Error);
			}
		}

		/**
		 * A matching success moves to Submitted.
		 */
		public void ResponseHandler (int  iSystemReference)
		{
			if (state == SubmitFeedbackRequest.State.WaitResponse && iLastReference == iSystemReference) {
				changeState (SubmitFeedbackRequest.State.Submitted);
			}
		}

		@Override
		public boolean WasUserNotified() {
			return state == notifiedState;
		}

		@Override
		public void SetUserNotified() {
			notifiedState = state;
		}
		
		private void broadcaseSubmitFeedbackUpdate(){
	    	Intent iIntent = new Intent(BROADCASTID_SUBMIT_FEEDBACK_UPDATE);
	        mContext.sendBroadcast(iIntent);
		}

		@Override
		public State GetState() {
			return state;
		}

		/**
		 * Only a pending send is cancelled and the state goes back to Idle; Submitted and Error
		 * stay as they are.
		 */
		@Override
		public void Cancel() {
			if (state == SubmitFeedbackRequest.State.WaitResponse) {
				UserAccount.getInstance().CancelSendFeedback(iLastReference);
				changeState (SubmitFeedbackRequest.State.Idle);
			}
		}
	}

	@Override
	public void SubmitFeedback (String a_UserName, UserAccount.EIssueType a_eIssueType, String a_sFeedback) { 
	    mSubmitFeedback.Start(a_UserName, a_eIssueType, a_sFeedback); 
	}

	@Override
	public SubmitFeedbackRequest GetFeedback() {
		return mSubmitFeedback;
	}

	/**
	 * Reference of the pending SIP provider list request, or null when none is pending;
	 * lastReceivedSIPProviders keeps the latest list, null before the first.
	 */
	private Integer currentSIPProivderReference = null;
	String [] lastReceivedSIPProviders = null;
	
	/**
	 * Stores the list and broadcasts only when the reference matches the pending request, then
	 * clears the reference so GetSIPProviders can ask again.
	 */
	@Override
	public void IUserAccountSIPProviderListResult(int iSystemReference, String [] arrNames) 
	{
		if (currentSIPProivderReference.intValue() == iSystemReference) {
			currentSIPProivderReference = null;
			lastReceivedSIPProviders = arrNames;
			mContext.sendBroadcast(new Intent(BROADCASTID_SIP_PROVIDERS_UPDATE));
		}
	}

	/**
	 * Returns the last list received and, when no request is pending, starts a new one. Each call
	 * therefore gives the previous result while a refresh runs in the background, and the update
	 * broadcast says when the new list has arrived. A nonzero return from GetSIPProviderList
	 * leaves nothing pending, so the next call tries again.
	 */
	@Override
	public String [] GetSIPProviders() {
		Debug.Trace(this, "AppUserControl::GetSIPProviders() entry");
        try{
            CLock.getInstance().myLock();
            if (currentSIPProivderReference == null) {
    			int [] iReference = new int [1];
    			if (UserAccount.getInstance().GetSIPProviderList(iReference) == 0) {
    				currentSIPProivderReference = Integer.valueOf(iReference[0]);
    			}
            }
        } finally {
        	CLock.getInstance().myUnlock();
        }
       	Debug.Trace(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", lastReceivedSIPProviders == null ? "null" : Integer.toString(lastReceivedSIPProviders.length));
		return lastReceivedSIPProviders;
	}

	private SipLoginStateMachine mSipLoginStateMachine;

	/**
	 * Handled by the SIP login machine, which keeps the details and raises its log-on event.
	 */
	@Override
    public void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort)
    {
		mSipLoginStateMachine.SIPUserLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort);
    }

	@Override
    public void SipUserLogoff()
    {
		mSipLoginStateMachine.SIPUserLogoff();
    }

	/**
	 * The SIP login machine itself serves as the screen's UserInterfaceState.
	 */
	@Override
    public UserInterfaceState getUIState()
    {
		return mSipLoginStateMachine;
    }

	@Override
    public IConfigurationStorage.ApplicationType GetApplicationType()
    {
    	return mApplicationType;
    }

	private PhoneDataControl mPhoneDataControl;
	private PushControl mPushControl;
    private ConnectivityControl mConnectivityControl;
    private ContactsControl mContactsControl;
    private TabControl mTabControl;
    private CommunicationControl mCommunicationControl;
    private MobileApplication mApplication; 
    private int mWxxProductNumber;
    
    /**
     * Decides which actions the user may take from the current user state, pending login or logout
     * wishes and checks in other singletons, and builds the denial text. Each Permission is built
     * once; Allowed carries no denial, and getSmsPermission compares against Allowed by identity.
     */
    private class AppUserStateMachine {
    	/**
    	 * Account captured at the last LoggedOn; cleared on LoggedOnFailed.
    	 */
    	private IUserAccount.UserAccountInfo mValidatedAccount;
    	/**
    	 * While true, every session check answers ShouldLogin whatever the user state is.
    	 */
    	private boolean mWantsLogout;
    	private boolean mWantsLogin;
    	
    	private Context mContext;
		/**
		 * Built once in the constructor with localized reason and suggestion texts; only
		 * NotYetLoggedout and TemporarlyNotAuthorised also name the action being attempted.
		 */
		private final Permission Allowed;
		private final Permission Undefined;
		private final Permission ShouldProvideCredentials;
		private final Permission ShouldLogin;
		private final Permission ShouldLogout;
		private final Permission NotYetLoggedout;
		private final Permission TemporarlyNotAuthorised;
		private final Permission NoInternet;
		private final Permission NoPhoneCountry;
		private final Permission NoMobileNetwork;
		private final Permission Roaming;
		private final Permission NotAllowed;
		private final Permission NoCallerId;
		private final Permission NoValidOperator;
		
		private final String DescriptionBuyCredit;
		private final String DescriptionCallBack;
		private final String DescriptionCallVoip;
		private final String DescriptionCreateUser;
		private final String DescriptionForgotPassword;
		private final String DescriptionLocalAccess;
		private final String DescriptionLogIn;
		private final String DescriptionLogOut;
		private final String DescriptionManangeCallerId;
		private final String DescriptionSendMessage;
		private final String DescriptionViewVOIPContacts;
		private final String DescriptionInvitation;

    	
    	/**
    	 * Reads every localized text once, so permission checks later need no resource lookups.
    	 */
    	public AppUserStateMachine (Context context) {
    		mValidatedAccount = null;
    		mWantsLogout = false;
    		mWantsLogin = false;
    		mContext = context;
    		
    		Allowed = new Permission();
    		Undefined = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
    		ShouldProvideCredentials = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
    		ShouldLogin = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
    		ShouldLogout = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
    		NotYetLoggedout = new Permission(
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
    		TemporarlyNotAuthorised = new Permission(
    				mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
    		NoInternet = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
    		NoPhoneCountry = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason), 
    				null);
    		NoMobileNetwork = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), 
    				null);
     		NoValidOperator = new Permission(
       				null, 
       				mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), 
       				null);
    		Roaming = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionRoamingReason), 
    				null);
    		NotAllowed = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason), 
    				null);
    		NoCallerId = new Permission(
    				null, 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason), 
    				mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));

    		DescriptionBuyCredit = mContext.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
    		DescriptionCallBack = mContext.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
    		DescriptionCallVoip = mContext.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
    		DescriptionCreateUser = mContext.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
    		DescriptionForgotPassword = mContext.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
    		DescriptionLocalAccess = mContext.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
    		DescriptionLogIn = mContext.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
    		DescriptionLogOut = mContext.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
    		DescriptionManangeCallerId = mContext.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
    		DescriptionSendMessage = mContext.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
    		DescriptionViewVOIPContacts = mContext.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
    		DescriptionInvitation = mContext.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
    	}
    	
    	/**
    	 * LoggedOn clears a pending logout and remembers the account. LoggedOnFailed clears the
    	 * login wish and the remembered account. Connecting with stored credentials counts as a
    	 * login wish and clears any logout wish. Other states change nothing.
    	 */
    	public void onUserStateChanged(IUserAccount.UserState userState) {
    		if (userState == IUserAccount.UserState.LoggedOn) {
    			mWantsLogout = false;
    			mValidatedAccount = GetCurrentAccountInfo();
    		}
    		else if (userState == IUserAccount.UserState.LoggedOnFailed) {
    			mWantsLogin = false;
    			mValidatedAccount = null;
    		}
    		else if (userState == IUserAccount.UserState.Connecting && hasCredentials()) {
        		mWantsLogout = false;
    			mWantsLogin = true;
    		}
    	}

    	/**
    	 * Makes session checks answer ShouldLogin until the next LoggedOn or login request.
    	 */
    	public void onLogOutRequested()  {
        		mWantsLogout = true;
        		mWantsLogin = false;
    	}

    	public void onLogInRequested() {
    		mWantsLogout = false;
    		mWantsLogin = true;
    	}

    	/**
    	 * Localized description of the action for the denial message; a permission without a text
    	 * falls back to the enum name.
    	 */
    	public String getDescription(EPermission permissionId) {
    		String description;
    		switch (permissionId) {
    		case BuyCredit :
    			description = DescriptionBuyCredit;
				break;
    		case CallBack :
    			description = DescriptionCallBack;
				break;
    		case CallVoip :
    			description = DescriptionCallVoip;
				break;
    		case CreateUser :
    			description = DescriptionCreateUser;
				break;
    		case ForgotPassword :
    			description = DescriptionForgotPassword;
				break;
    		case LocalAccess :
    			description = DescriptionLocalAccess;
				break;
    		case LogIn :
    			description = DescriptionLogIn;
				break;
    		case LogOut :
    			description = DescriptionLogOut;
				break;
    		case ManageCallerId :
    			description = DescriptionManangeCallerId;
				break;
    		case SendMessage :
    			description = DescriptionSendMessage;
				break;
    		case ViewVOIPContacts :
    			description = DescriptionViewVOIPContacts;
				break;
    		case SendInvitations :
    			description = DescriptionInvitation;
				break;
    		default :
    			description = permissionId.toString();
    		}
    		return description;
    	}
    	
        /**
         * User name and password must both be non-null and non-empty.
         */
        private boolean hasCredentials() {
            IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
            return uai != null && uai.sUserName != null && !uai.sUserName.contentEquals("") && uai.sPassword != null && !uai.sPassword.contentEquals("");
        }

        /**
         * True when credentials exist and the stored user name matches, ignoring case, the one
         * remembered at the last LoggedOn.
         */
        private boolean hasVerifiedCredentials() {
        	boolean verified = false;
        	if (hasCredentials()) {
	            IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
	            verified = mValidatedAccount != null && mValidatedAccount.sUserName != null && 
	            		   uai != null && uai.sUserName !=  null && 
	            		   uai.sUserName.compareToIgnoreCase(mValidatedAccount.sUserName) == 0 &&
	            		   uai.sPassword !=  null &&
	            		   uai.sPassword.compareTo("") != 0;
        	}
            return verified;
        }

        /**
         * True when at least one callback number is available.
         */
        private boolean hasCallBackNumbers() {
        	ArrayList<String> phoneNumbers = GetCallBackPhoneNumbers(null);
        	return phoneNumbers != null && phoneNumbers.size() > 0;
        }
        
    	private boolean hasLocalAccessNubers() {
    	 	ArrayList<String> phoneNumbers = GetLocalAccessPhoneNumbers();
        	return phoneNumbers != null && phoneNumbers.size() > 0;
		}
    	
    	/**
    	 * Session first; a logged-on user whose caller id is null or empty gets NoCallerId.
    	 */
    	private Permission getAuthorizedCallerIdentifiedPermission() {
    		Permission permission = getAuthorizedSessionPermission();
    		if (permission.IsAllowed()) {
    			String callerId = GetCallerId();
    			if (callerId == null || callerId.length() == 0)
    				permission = NoCallerId;
    			else
    				permission = Allowed;
     		}
    		return permission;
    	}

    	/**
    	 * Session first; then NotAllowed when CallControl refuses VoIP calls.
    	 */
    	private Permission getVoipCallAllowedPermission() {
    		Permission permission = getAuthorizedSessionPermission();
    		if (permission.IsAllowed()) {
    			if (!CallControl.getInstance().IsVoipCallAllowed())
    				 permission = NotAllowed;
    		}
			return permission;
		}
    	
    	/**
    	 * Depends only on the check Sms makes.
    	 */
    	private Permission getSmsAllowedPermission() {
    		return Sms.getInstance().IsSmsAllowed() ? Allowed : NotAllowed;
    	}

    	/**
    	 * Checks run in order and the first failure wins: session, LocalAccess allowed, a known
    	 * mobile country code, then the roaming answer, where no mobile network, roaming and no
    	 * valid operator each refuse.
    	 */
    	private Permission getAuthorizedLocalAccessPermission() {
    		Permission permission = getAuthorizedSessionPermission();
    		if (permission.IsAllowed()) {
        		if (!LocalAccess.getInstance().IsLocalAccessAllowed())
        			 permission = NotAllowed;
        		else if (mPhoneDataControl.getMobileCountryCode() == PhoneDataControl.UNKNOWN_TELEPHONE_COUNTRY)
        			permission = NoPhoneCountry;
        		else {
        			switch(mPhoneDataControl.IsRoaming()){
        				case no_mobile_network : permission = NoMobileNetwork; break;
        				case roaming : permission = Roaming; break;
        				case no_valid_Operator : permission = NoValidOperator; break;
        				default : permission = Allowed;
        			}
        		}
    		}
			return permission;
		}

    	/**
    	 * Session first; then NotAllowed when Phone2PhoneControl refuses calls from phone to
    	 * phone.
    	 */
    	private Permission getAuthorizedCallBackNumbersPermission() {
    		Permission permission = getAuthorizedSessionPermission();
    		if (permission.IsAllowed()) {
        		if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed())
       			 permission = NotAllowed;
        		else
       			 permission = Allowed;
    		}
			return permission;
		}

    	/**
    	 * A pending logout answers ShouldLogin regardless of state. Otherwise LoggedOn allows,
    	 * LoggedOff asks to log in, LoggedOnFailed asks for credentials and NoInternet reports
    	 * itself. Any other state is TemporarlyNotAuthorised when credentials exist, else
    	 * ShouldProvideCredentials.
    	 */
    	private Permission getAuthorizedSessionPermission() {    		
    		Permission permission;
    		if (mWantsLogout) 
    			permission = ShouldLogin;
    		else {
    			switch (m_eCurrentUserState) {
        		case LoggedOn: permission = Allowed; break;
        		case LoggedOff: permission = ShouldLogin; break;
        		case LoggedOnFailed: permission = ShouldProvideCredentials; break;
        		case NoInternet: permission = NoInternet; break;
        		default :  permission = hasCredentials() ? TemporarlyNotAuthorised : ShouldProvideCredentials;	    		 
        		}
    		}
    		return permission;
    	}
    	

    	/**
    	 * For actions that need no session: allowed only in LoggedOff or LoggedOnFailed. LoggedOn
    	 * asks to log out first, NoInternet reports itself, and other states say the logout is not
    	 * finished yet.
    	 */
    	private Permission getLoggedOutPermission() {
    		Permission permission;
    		switch(m_eCurrentUserState) {
    		case LoggedOn : permission = ShouldLogout; break;
    		case LoggedOff :
    		case LoggedOnFailed : permission = Allowed;	break;
    		case NoInternet : permission = NoInternet; break;
    		default : permission = NotYetLoggedout; 
    		}
    		return permission;
    	}

    	/**
    	 * The Sms check comes first, then the session; comparing with Allowed by identity works
    	 * because getSmsAllowedPermission returns that very object on success.
    	 */
    	private Permission getSmsPermission() {
			Permission permission = getSmsAllowedPermission();
			if (permission == Allowed)
				permission = getAuthorizedSessionPermission();
			return permission;
		}

    	
    	/**
    	 * A null Denial means allowed.
    	 */
    	private class Permission
    	{
    			UserControl.Denial Denial;
    			
    		public Permission (UserControl.Denial denial) {
    			Denial = denial;
    		}
     		public Permission () {
    			Denial = null;
    		}
    		public Permission (String appAction, String reason, String suggestion) {
    			Denial = new UserControl.Denial(appAction, reason, suggestion);
    		}
    		
    		public boolean IsAllowed () {
    			return Denial == null;
    		}
    	}
    	
    	/**
    	 * Maps each action to its check; an action without a case gets Undefined, which always
    	 * refuses.
    	 */
    	public Permission getUserPermission(EPermission permissionId) {
    		Permission permission;
    		switch (permissionId) {
    		case SendMessage :
    			permission = getSmsPermission(); 
				break;
    		case CallVoip :
    			permission = getVoipCallAllowedPermission();
    			break;
    		case ViewVOIPContacts :
    		case LogOut :
    		case BuyCredit :
    		case ManageCallerId :
    			permission = getAuthorizedSessionPermission();
    			break;
    		case CallBack :
    			permission = getAuthorizedCallBackNumbersPermission();
    			break;
    		case LocalAccess :
    			permission = getAuthorizedLocalAccessPermission();
    			break;
    		case CreateUser :
    		case LogIn :
    		case ForgotPassword :
    			permission = getLoggedOutPermission(); 
    			break;
    		case SendInvitations :
    			permission = getAuthorizedCallerIdentifiedPermission();
    			break;
			default:
				permission = Undefined;
    			break;
    		}
    		return permission;	
    	}

		/**
		 * With a denial object the texts are copied into it and no alert appears. With null, the
		 * refusal is shown as an alert with only an OK button: the action template is used when
		 * WeAreTryingToAction is set, else the reason template, and the suggestion is appended
		 * when there is one.
		 */
		public boolean isUserPermittedTo(EPermission permissionId, Denial denial) {
			boolean permitted = false;
			Permission permission = getUserPermission(permissionId);
			if (! permission.IsAllowed()) {
				if (denial != null) {
					denial.YouCannotDoThatBecauseReason = permission.Denial.YouCannotDoThatBecauseReason;
					denial.PleaseSuggestion = permission.Denial.PleaseSuggestion;
					denial.WeAreTryingToAction = permission.Denial.WeAreTryingToAction;
				}
				else {
					String message;
					if (permission.Denial.WeAreTryingToAction != null) {
						message = String.format(
								mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction), 
								mContext.getResources().getString(R.string.hello),
								permission.Denial.WeAreTryingToAction,
								getDescription(permissionId),
								permission.Denial.YouCannotDoThatBecauseReason);
					}
					else {
						message = String.format(
								mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason), 
								getDescription(permissionId),
								permission.Denial.YouCannotDoThatBecauseReason);
					}
					if (permission.Denial.PleaseSuggestion != null)
						message += String.format(
								mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion), 
								permission.Denial.PleaseSuggestion);
					ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), message, new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
				}
			}
			else
				permitted = true;
			return permitted;
		}
    }
  
	/**
	 * One number's verification, which goes from Unspecified to VerificationRequested (Start),
	 * PromptingForCode (PromptCode), VerifyingCode (VerifyCode) and Finished; a rejected code goes
	 * back to PromptingForCode. Every step broadcasts, so the UI can read the state through
	 * GetPhoneVerification.
	 */
	public class AppPhoneVerification implements PhoneVerification {
	    public String providedCode;
	    public int verificationType;
	    public PhoneVerificationState state = PhoneVerificationState.Unspecified;
	    public int invalidCodeTrials = 0;
	    public UserAccount.PhoneInfo phoneInfo;
	
	    public AppPhoneVerification(UserAccount.PhoneInfo a_phoneInfo) {
	        phoneInfo = a_phoneInfo;
	    }
	
	    /**
	     * Allowed only once, from Unspecified; any other state finishes with -1. A nonzero return
	     * from VerifyPhoneNr shows an alert with that support code and finishes. Returns the
	     * status unchanged.
	     */
	    public int Start()
	    {
	        int iResult;
	        
	        invalidCodeTrials = 0;
	        if (state != PhoneVerificationState.Unspecified)
	        {
	            Log.e("MobileVoip", "Unexpected phone verification start.");
	            state = PhoneVerificationState.Finished;
	            iResult = -1;
	        }
	        else
	        {
	            iResult = UserAccount.getInstance().VerifyPhoneNr(phoneInfo.phoneNrType.getId(), phoneInfo.phoneNr, 0);
	            if (iResult == 0)
	            {
	                state = PhoneVerificationState.VerificationRequested;
	            }
	            else
	            {
	            	ShowAlertDialog(
	            			mContext.getResources().getString(R.string.Global_DialogTitleError),
	            			String.format(mContext.getResources().getString(R.string.AppUserControl_VerificationFailedDialogMessageSupportCode), 
	            					iResult),
		                new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), 
		                null);
	                state = PhoneVerificationState.Finished;
	            }
	        }
			broadcastPhoneVerificationUpdate();
	        return iResult;
	    }
	
	    public boolean IsFinished()
	    {
	        return state == PhoneVerificationState.Finished;
	    }
	
	    /**
	     * In an active state the support-code alert is shown; in every case the verification
	     * finishes.
	     */
	    public void Error(int iError, String sError)
	    {
	        if (state == PhoneVerificationState.VerificationRequested || state == PhoneVerificationState.PromptingForCode || state == PhoneVerificationState.VerifyingCode)
	        {
	            state = PhoneVerificationState.Finished;
	            ShowAlertDialog(
	            		mContext.getResources().getString(R.string.Global_DialogTitleError),
	            		String.format(mContext.getResources().getString(R.string.AppUserControl_VerificationFailedDialogMessageSupportCode), 
            					iError),
	            		new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
	        }
	        else
	        {
	            Log.e("MobileVoip", "Unexpected phone verification error.");
	            state = PhoneVerificationState.Finished;
	        }
	        broadcastPhoneVerificationUpdate();
	    }
	
	    /**
	     * Valid only right after the request; in any other state the verification ends.
	     */
	    public void PromptCode(int eVerificationType)
	    {
	        if (state != PhoneVerificationState.VerificationRequested)
	        {
	            Log.e("MobileVoip", "Unexpected phone verification error.");
	            state = PhoneVerificationState.Finished;
	        }
	        else
	        {
	            verificationType = eVerificationType;
	            state = PhoneVerificationState.PromptingForCode;
	        }
	        broadcastPhoneVerificationUpdate();
	    }
	
	    /**
	     * A result outside VerifyingCode is logged but still handled. Success shows a
	     * confirmation. Codes 2016 and 2033 show the retries dialog and 2034 the label dialog. Any
	     * other code shows sError, or the support code when sError is empty or mentions velocity.
	     * finish starts true, and only the first group of codes clears it.
	     */
	    public void CodeResult(boolean bSuccess, int iError, String sError)
	    {
	        if (state != PhoneVerificationState.VerifyingCode)
	        {
	            Log.e("MobileVoip", "Unexpected phone verification error.");
	        }
	
	        boolean finish = true;
	
	        if (bSuccess)
	        {
	        	ShowAlertDialog(
	        			mContext.getResources().getString(R.string.AppUserControl_VerificationSuccessDialogTitle),
	        			String.format(mContext.getResources().getString(R.string.AppUserControl_VerificationSuccessDialogMessage), 
	        					phoneInfo.phoneNr),
	        			new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
	        			null);
	        }
	        else
	        {
	            switch (iError)
	            {
	                case 2009:
	                case 2010:
	                case 2032:
	                    // Code rejected: prompt for the code again
	                    invalidCodeTrials++;
	                    state = PhoneVerificationState.PromptingForCode;
	                    finish = false;
	                    break;
	                case 2016:
	                case 2033:
	                	ShowAlertDialog(
	                			mContext.getResources().getString(R.string.AppUserControl_CodeResultDialogRetriesTitle),
	                			mContext.getResources().getString(R.string.AppUserControl_CodeResultDialogRetriesMessage), 
	                			new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
	                    break;
	                case 2034:
	                	ShowAlertDialog(
	                			mContext.getResources().getString(R.string.AppUserControl_CodeResultDialogInvalidLabelTitle),
	                			String.format(mContext.getResources().getString(R.string.AppUserControl_CodeResultDialogInvalidLabelMessage), (getLabelName() == null ? "this label" : getLabelName())), 
	                			new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
	                    break;
	                default :
	                    if((sError.compareTo("") == 0) || sError.contains("velocity") == true)
	                    {   
	                    	ShowAlertDialog(
	                    			mContext.getResources().getString(R.string.Global_DialogTitleError),
	                    			String.format(mContext.getResources().getString(R.string.AppUserControl_VerificationFailedDialogMessageSupportCode), iError),
	                    			new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
	                    }
	                    else{
	                    	ShowAlertDialog(
	                    			mContext.getResources().getString(R.string.Global_DialogTitleError), 
	                    			sError, 
	                    			new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
	                    }
	                    break;
	            }
	        }
	        if (finish)
	            state = PhoneVerificationState.Finished;
	       broadcastPhoneVerificationUpdate();
	    }
	
	    /**
	     * Sends the code from whatever state the verification is in. A nonzero return shows a
	     * failure alert and finishes; otherwise it waits in VerifyingCode for CodeResult. Returns
	     * the status unchanged.
	     */
	    public int VerifyCode(String code)
	    {
	        providedCode = code;
	        int iResult = UserAccount.getInstance().VerifyPhoneNrCode(phoneInfo.phoneNrType.getId(), phoneInfo.phoneNr, code);
	        if (iResult != 0)
	        {
	        	ShowAlertDialog(
	        			mContext.getResources().getString(R.string.Global_DialogTitleError), 
	        			mContext.getResources().getString(R.string.AppUserControl_VerificationFailedDialogMessage), 
	        			new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);

	            state = PhoneVerificationState.Finished;
	        }
	        else
	            state = PhoneVerificationState.VerifyingCode;
	        broadcastPhoneVerificationUpdate();
	        return iResult;
	    }
	
		/**
		 * Ends the verification here and broadcasts.
		 */
		public void Cancel() {
			state = PhoneVerificationState.Finished;
	        broadcastPhoneVerificationUpdate();
		}

		@Override
		public UserAccount.PhoneInfo GetPhoneInfo() {
			return phoneInfo;
		}

		@Override
		public String GetProvidedCode() {
			return providedCode;
		}

		@Override
		public int GetVerificationType() {
			return verificationType;
		}

		@Override
		public PhoneVerificationState GetState() {
			return state;
		}

		@Override
		public int GetTotalInvalidCodesProvided() {
			return invalidCodeTrials;
		}

	}	
	/**
	 * Inputs to onCreationEvent, raised both by UI calls and by callbacks from UserAccount.
	 */
	enum ECreationEvent {
		disconnected,
		create_requested,
		create_failed,
		ask_validation,
		validation_requested,
		validation_ok,
		validation_wrong,
		validation_cancelled,
		request_new_validate_code,
		request_new_validate_code_result
	}
	
	
	
	/**
	 * Drives the SIP login screen. User log-on and log-off and changes of UserAccount's state
	 * become Events, the handler for the current State moves it on, and calculateNewUIState
	 * refreshes the fields the screen reads through UserInterfaceState. A user event that arrives
	 * during a transition the user did not ask for is cached and replayed after the next final
	 * state.
	 */
	public static class SipLoginStateMachine implements UserInterfaceState {
		UIDrawState mUIDrawState = new  UIDrawState();
		private State mState;
		private SIPLogin mSipLoginDetails;
		private CachedEvent mCachedEvent;
		private Context mContext;
		private AppUserControl mAppUserControl;
		
	    /**
	     * Read and clear: returns true at most once for each time a handler sets it.
	     */
	    @Override
	    public boolean allowedToRedraw(){
	    	boolean result = mUIDrawState.mAllowdToRedraw;
	    	mUIDrawState.mAllowdToRedraw = false;
	    	return result;
	    }

	    @Override
	    public int getPort(){
	    	return mUIDrawState.mPort;
	    }

	    @Override
	    public UIState getUIState(){
	    	return mUIDrawState.mUIState;
	    }
	
	    @Override
	    public String getNotificationBar(){
	    	return mUIDrawState.mNotificationBar;
	    }

	    /**
	     * Read and clear: returns a pending message once, then an empty string.
	     */
	    @Override
	    public String getBlockingNotification(){
	    	String result = mUIDrawState.mBlockingNotification;
	    	mUIDrawState.mBlockingNotification="";
	    	return result; 
	    }


	    @Override
	    public boolean isLoginButtonEnabled(){
	    	return mUIDrawState.mEnableLoginButton;
	    }

	    @Override
	    public String getUsername(){
	    	return mUIDrawState.mUsername;
	    }
	
	    @Override
	    public String getPassword(){
	    	return mUIDrawState.mPassword;
	    }
	
	    @Override
	    public String getProvider(){
	    	return mUIDrawState.mProvider;
	    }

	    @Override
	    public String getSipServer(){
	    	return mUIDrawState.mSipServer;
	    }
	
	    @Override
	    public String getProxy(){
	    	return mUIDrawState.mProxy;
	    }
        
	    /**
	     * Holds one user event deferred during a busy state.
	     */
	    class CachedEvent {
	    	private Event mEvent;
	    	
	    	CachedEvent(Event a_event){
	    		mEvent = a_event;
	    	}
	    	Event getEvent(){
	    		return mEvent;
	    	}
	    }
	    
	    private class SIPLogin
	    {
	        public String mSIPUserLoginUsername;
	        public String mSIPUserLoginPassword;
	        public String mSIPUserLoginProvidername;
	        public String mSIPUserLoginServer;
	        public String mSIPUserLoginProxy;
	        public int mSIPUserLoginPort;
	        
	        SIPLogin(String a_username, String a_password, String a_SIPProviderName, String a_SIPServer, String a_SIPProxy, int a_SIPPort){
	               mSIPUserLoginUsername     = a_username;
	               mSIPUserLoginPassword     = a_password;
	               mSIPUserLoginProvidername = a_SIPProviderName;
	               mSIPUserLoginServer       = a_SIPServer;
	               mSIPUserLoginProxy        = a_SIPProxy;
	               mSIPUserLoginPort         = a_SIPPort;
	        }
	    }

	    /**
	     * The final transitions carry UserAccount's settled states, and
	     * vccbNonFinalStateTransition stands for every transitional one.
	     */
	    public enum Event{
	    	// From VCCB
	    	vccbFinalStateTransitionLoggedOn,
	        vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,

	        // From user interface
	    	userLogon,
	        userLogoff
	    }

        /**
         * Busy states mean UserAccount is changing state without a request from this machine;
         * loggingOn and loggingOff mean this machine asked for the change.
         */
        private enum State{
	    	loggedOff,
	    	loggedOffBusy,
	    	loggingOn,
	    	loggedOn,
	    	loggedOnBusy,
	    	loggingOff
	    }
    
	    /**
	     * The values the screen draws from; the defaults show an empty login screen with port
	     * 5060, the usual SIP port.
	     */
	    private class UIDrawState{
		    public boolean mAllowdToRedraw = true;
		    public UIState mUIState = UIState.LoginScreen;
		    public String mNotificationBar = "";
		    public String mBlockingNotification = "";
		    public boolean mEnableLoginButton = true;
		    public String mUsername = "";
		    public String mPassword = "";
		    public String mProvider = "";
		    public String mSipServer = "";
		    public String mProxy = "";
		    public int mPort = 5060;
	    }
	    
	    /**
	     * Starts logged off, with no typed details and no cached event.
	     */
	    SipLoginStateMachine (Context a_context, AppUserControl a_appUserControl){
	    	mState = State.loggedOff;
	    	mSipLoginDetails = null;
	    	mCachedEvent = null;
	    	mContext = a_context;
	    	mAppUserControl = a_appUserControl;
	    }
	    
	    /**
	     * Turns the current user state into an event: LoggedOn, LoggedOff, LoggedOnFailed and
	     * NoInternet are final, and the six listed transitional states are non-final. A state
	     * without a case raises nothing.
	     */
	    void vccbUserStateChanged(){
	        	Debug.Trace(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", mAppUserControl.GetCurrentUserState().toString());
	        	switch(mAppUserControl.GetCurrentUserState()){
	        	// Final states.
	        	case LoggedOn:
	        		stateMachine(Event.vccbFinalStateTransitionLoggedOn);
	        		break;
	        	case LoggedOff:
	        		stateMachine(Event.vccbFinalStateTransitionLoggedOff);
	        		break;
	        	case LoggedOnFailed:
	        		stateMachine(Event.vccbFinalStateTransitionLogonFailed);
	        		break;
	        	case NoInternet:
	        		stateMachine(Event.vccbFinalStateTransitionNoInternet);
	        		break;
	        		
	        	// Transition states
	        	case StartCalibrating:
	        	case ReadyCalibrating:
	        	case LogonRequest:
	        	case LoggingOn:
	        	case Connecting:
	        	case Disconnected:
	        		stateMachine(Event.vccbNonFinalStateTransition);
	        		break;
	        	}
	    }
	    
	    /**
	     * Broadcasts on every call, also when the state stays the same.
	     */
	    void setState(State a_state){
			Debug.Trace(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", mState.toString(), a_state.toString());
	        mState = a_state;
	    	Intent iIntent = new Intent(BROADCASTID_UI_STATE);
	        mContext.sendBroadcast(iIntent);
	    }	
	 
	    // A stateMachine behind a state Machine.
	    void stateMachine(Event a_event){
			Debug.Trace(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", a_event.toString(), mState.toString());
	    	
	    	// Dispatches on the current state; calculateNewUIState then runs after every event,
	    	// also after nested replays of a cached event.
	    	switch (mState) {
	    	case loggedOff:
	    		handleStateLoggedOff(a_event);
	    		break;
	    	case loggedOffBusy:
	    		handleStateLoggedOffBusy(a_event);
	    		break;
	    	case loggingOn:
	    		handleStateLoggingOn(a_event);
	    		break;
	    	case loggedOn:
	    		handleStateLoggedOn(a_event);
	    		break;
	    	case loggedOnBusy:
	    		handleStateLoggedOnBusy(a_event);
	    		break;
	    	case loggingOff:
	    		handleStateLoggingOff(a_event);
	    		break;
	    	}
	    	calculateNewUIState();
	    }
	    
	    /**
	     * The login button starts disabled, and each case that leaves the user able to act turns
	     * it back on. An unrequested transition moves to loggedOffBusy. A user log-off still calls
	     * LogOff. A log-on either reuses the stored account or stores the typed details.
	     */
	    void handleStateLoggedOff(Event a_event){
	    	mUIDrawState.mEnableLoginButton = false;

	    	switch(a_event){
	    	/// Unexpected events.
	    	case vccbNonFinalStateTransition:
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOffBusy);
	    		break;
	    	case userLogoff:
	    		mUIDrawState.mEnableLoginButton = true;
    			UserAccount.getInstance().LogOff();
	    		setState(State.loggedOff);
	    		break;
	    		
            // Normal Events.
	    	case vccbFinalStateTransitionLoggedOn:
	    		setState(State.loggedOn);
	    		break;
	    	case vccbFinalStateTransitionLoggedOff:
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionNoInternet:
	    		mUIDrawState.mEnableLoginButton= true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionLogonFailed:
	    		mUIDrawState.mEnableLoginButton = true;
	    		mUIDrawState.mBlockingNotification= "The given username or password was incorrect";
	    		setState(State.loggedOff);
	    		break;
	    	// mSipLoginDetails must already be set, as SIPUserLogin does before raising this
	    	// event. Five spaces is the mask calculateNewUIState shows for a stored password, so
	    	// receiving it back means the user kept the saved one.
	    	case userLogon:
                // Masked password: log in with the stored account
                if ( mSipLoginDetails.mSIPUserLoginPassword.compareTo("     ")== 0 ){
                    // loggingOn is set before the call so the failure branch below can move back
                    // to loggedOff.
                    setState(State.loggingOn);
                    int result = UserAccount.getInstance().StartLogin(mSipLoginDetails.mSIPUserLoginUsername);
                    if( result != 0 ){
                        mUIDrawState.mEnableLoginButton = true;
                        setState(State.loggedOff);
                        mUIDrawState.mBlockingNotification = "Invalid account settings";
                    }
                    break;
                }
                
	    		setState(State.loggingOn);
	            String registrar = mSipLoginDetails.mSIPUserLoginServer == null ? "" : mSipLoginDetails.mSIPUserLoginServer;
	            // An empty proxy falls back to the registrar, so a server S with no proxy sends S
	            // as both proxy and registrar, with the same port for each.
	            String proxy = (mSipLoginDetails.mSIPUserLoginProxy == null || mSipLoginDetails.mSIPUserLoginProxy.contentEquals("")) ? registrar : mSipLoginDetails.mSIPUserLoginProxy;
	            int result = UserAccount.getInstance().SetSIPUserAccount(
	            		mSipLoginDetails.mSIPUserLoginUsername == null ? "" : mSipLoginDetails.mSIPUserLoginUsername, 
	        			mSipLoginDetails.mSIPUserLoginPassword == null ? "" : mSipLoginDetails.mSIPUserLoginPassword, 
	        			mSipLoginDetails.mSIPUserLoginProvidername == null ? "" : mSipLoginDetails.mSIPUserLoginProvidername, 
	        			proxy, 
	    				mSipLoginDetails.mSIPUserLoginPort,
	    				registrar, 
	    				mSipLoginDetails.mSIPUserLoginPort);
	            if( result != 0 ){
	                mUIDrawState.mEnableLoginButton = true;
	                setState(State.loggedOff);
	                // The notification is set after setState, but calculateNewUIState broadcasts
	                // again after the handler, so the screen still gets it.
	                mUIDrawState.mBlockingNotification = "Invalid account settings";
	            }
	    		break;
	    	}
	    }
	    /**
	     * While UserAccount moves on its own, a user log-on is cached, replacing any earlier one,
	     * and replayed once a final state arrives. The replay follows setState, so the new state's
	     * handler takes it: a cached userLogon after LoggedOff runs handleStateLoggedOff and
	     * starts the login. A log-off is ignored here.
	     */
	    void handleStateLoggedOffBusy(Event a_event){
  		  	mUIDrawState.mEnableLoginButton = false;

	    	switch(a_event){
	    	/// Misc events that we do no work for.
	    	case vccbNonFinalStateTransition:
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOffBusy);
	    		break;
	    		
	    	// Unexpected events.
	    	case userLogon:
	    		mCachedEvent = new CachedEvent(a_event);
	    		mUIDrawState.mEnableLoginButton = false;
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOffBusy);
	    		break;
	    	   
	    	/// Expected events.
	    	case vccbFinalStateTransitionLoggedOn:
	    		setState(State.loggedOn);
	    		// The cached event is cleared only after the replay has run.
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	case vccbFinalStateTransitionLoggedOff:
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	case vccbFinalStateTransitionNoInternet:
	    		mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	case vccbFinalStateTransitionLogonFailed:
	    		mUIDrawState.mBlockingNotification= "The given username or password was incorrect";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	}
	    }
	    /**
	     * Waits for the login started from loggedOff: non-final transitions keep it here and final
	     * ones settle it. User events are ignored while logging on.
	     */
	    void handleStateLoggingOn(Event a_event){
	    	mUIDrawState.mEnableLoginButton = false;

  		   	switch(a_event){
	    	/// Misc events that we do no work for.
	    	case vccbNonFinalStateTransition:
	    		setState(State.loggingOn);
	    		break;
	    		
	    	/// Expected events.
	    	case vccbFinalStateTransitionLoggedOn:
	    		setState(State.loggedOn);
	    		break;
	    	case vccbFinalStateTransitionLoggedOff:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionNoInternet:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionLogonFailed:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification= "The given username or password was incorrect";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	}
	    }
	    /**
	     * An unrequested transition moves to loggedOnBusy. A user log-off enters loggingOff before
	     * LogOff is called, so callbacks raised during LogOff are handled as part of logging off.
	     * userLogon is ignored.
	     */
	    void handleStateLoggedOn(Event a_event){
   		   	mUIDrawState.mEnableLoginButton = false;

  		   	switch(a_event){
	    	/// Misc events that we do no work for.
	    	case vccbNonFinalStateTransition:
	    		setState(State.loggedOnBusy);
	    		break;
	    		
	    	/// Expected events.
	    	case vccbFinalStateTransitionLoggedOn:
	    		setState(State.loggedOn);
	    		break;
	    	case vccbFinalStateTransitionLoggedOff:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionNoInternet:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionLogonFailed:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case userLogoff:
	    		setState(State.loggingOff);
                UserAccount.getInstance().LogOff();
	    		break;
	    	}
	    }
	    /**
	     * Caches a user log-off until a final state arrives; a cached log-off replayed in loggedOn
	     * then starts the logoff.
	     */
	    void handleStateLoggedOnBusy(Event a_event){
	    	mUIDrawState.mEnableLoginButton = false;

	    	switch(a_event){
	    	/// Misc events that we do no work for.
	    	case vccbNonFinalStateTransition:
	    		setState(State.loggedOnBusy);
	    		break;
	    		
	    	/// Unexpected events
	    	case userLogoff:
		    	mCachedEvent = new CachedEvent(a_event);
	    		setState(State.loggedOnBusy);
	    		break;
	    		
	    	/// Expected events
	    	case vccbFinalStateTransitionLoggedOn:
	    		setState(State.loggedOn);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	case vccbFinalStateTransitionLoggedOff:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	case vccbFinalStateTransitionNoInternet:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	case vccbFinalStateTransitionLogonFailed:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		if(mCachedEvent != null){
	    			stateMachine(mCachedEvent.getEvent());
	    			mCachedEvent = null;
	    		}
	    		break;
	    	}
	    }
	    /**
	     * A final LoggedOn puts it back in loggedOn; the other final states end in loggedOff with
	     * the matching notification. User events are ignored.
	     */
	    void handleStateLoggingOff(Event a_event){
	    	mUIDrawState.mEnableLoginButton = false;

	    	switch(a_event){
	    	/// Misc events that we do not work for.
	    	case vccbNonFinalStateTransition:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		setState(State.loggingOff);
	    		break;
	    		
	    	/// Expected events.
	    	case vccbFinalStateTransitionLoggedOn:
	    		setState(State.loggedOn);
	    		break;
	    	case vccbFinalStateTransitionLoggedOff:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionNoInternet:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;
	    	case vccbFinalStateTransitionLogonFailed:
	    		mUIDrawState.mAllowdToRedraw = true;
	    		mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
	    		mUIDrawState.mEnableLoginButton = true;
	    		setState(State.loggedOff);
	    		break;	    	
	    	}
	    }
	    
	    /**
	     * Rebuilds screen fields from the account stored in UserAccount. A stored password is
	     * shown as five spaces, never in clear. A proxy equal to the server, ignoring case, is
	     * shown empty, matching the fallback used at log-on. A ProxyPort of -1 shows as 5060.
	     * States on the login screen refresh the fields; loggedOn and loggedOnBusy only change the
	     * screen mode.
	     */
	    private void calculateNewUIState(){
			// Fill field that are relative to (vccb) stateMachine behind us.
			IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
			UserAccount.getInstance().GetSIPUserAccount( uai );
                	
	    	// Cleared first so only the busy and logging states show a notification.
	    	mUIDrawState.mNotificationBar = "";
	    	
	    	// Correct user data
	        String userName = uai.sUserName == null ? "" : uai.sUserName;
	        String password = uai.sPassword == null ? "" : uai.sPassword;
	        if(password.compareTo("") != 0 )
	            password = "     ";
	        
	        String provider = uai.SIPProviderName    == null ? "" : uai.SIPProviderName;
	    
	        String sipServer = uai.RegistrarHost  == null ? "" : uai.RegistrarHost;
	        String proxy     = uai.ProxyHost      == null ? "" : uai.ProxyHost;
	        
	        // A proxy such as S equal to the server S is shown empty, so a later log-on falls back
	        // to the server again.
	        if( sipServer.compareToIgnoreCase( proxy ) == 0  )
	            proxy = "";
	        
	        int port = uai.ProxyPort == -1 ? 5060 : uai.ProxyPort;
	    	
	    	switch (mState) {
	    	case loggedOff:
	    		mUIDrawState.mUsername = userName;
	    		mUIDrawState.mPassword = password;
	    		mUIDrawState.mProvider = provider;
	    		mUIDrawState.mSipServer= sipServer;
	    		mUIDrawState.mProxy= proxy;
	    		mUIDrawState.mPort= port;
	    		mUIDrawState.mUIState = UIState.LoginScreen;
	    		break;
	    	case loggedOffBusy:
	    		mUIDrawState.mUsername = userName;
	    		mUIDrawState.mPassword = password;
	    		mUIDrawState.mProvider = provider;
	    		mUIDrawState.mSipServer= sipServer;
	    		mUIDrawState.mProxy= proxy;
	    		mUIDrawState.mPort= port;
	    		mUIDrawState.mUIState = UIState.LoginScreen;
	        	// The notification bar shows the current user state in readable form while
	        	// UserAccount is busy.
	        	mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
	    		break;
	    	case loggingOn:
	    		mUIDrawState.mUsername = userName;
	    		mUIDrawState.mPassword = password;
	    		mUIDrawState.mProvider = provider;
	    		mUIDrawState.mSipServer= sipServer;
	    		mUIDrawState.mProxy= proxy;
	    		mUIDrawState.mPort= port;
	    		mUIDrawState.mUIState = UIState.LoginScreen;
	        	mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
	    		break;
	    	// Logged on: the fields keep their last values and only the full app is shown.
	    	case loggedOn:
	    		mUIDrawState.mUIState = UIState.FullApp;
	    		break;
	    	case loggedOnBusy:
	        	mUIDrawState.mUIState = UIState.NotifyingInFullApp;
	        	mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
	    		break;
	    	case loggingOff:
	    		mUIDrawState.mUsername = userName;
	    		mUIDrawState.mPassword = password;
	    		mUIDrawState.mProvider = provider;
	    		mUIDrawState.mSipServer= sipServer;
	    		mUIDrawState.mProxy= proxy;
	    		mUIDrawState.mPort= port;
	    		mUIDrawState.mUIState = UIState.LoginScreen;
	        	mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
	    		break;
	    	}
	    	// Notify user interface that it should redraw.
	    	Intent iIntent = new Intent(BROADCASTID_UI_STATE);
	        mContext.sendBroadcast(iIntent);
	    }
	    
	    /**
	     * Stores the typed details before raising userLogon, which handleStateLoggedOff reads. In
	     * other states userLogon is ignored or cached, and the details stay for a later replay.
	     */
	    private void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort){
	    	EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + username);
			Debug.Trace("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d", username, "***", SIPProviderName, SIPServer, SIPProxy, SIPPort);
	        mSipLoginDetails = new SIPLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort);
	        stateMachine(Event.userLogon);
	    }

	    /**
	     * Acted on in loggedOn and loggedOff, cached in loggedOnBusy and ignored in the other
	     * states.
	     */
	    private void SIPUserLogoff(){
	    	stateMachine(Event.userLogoff);
	    }

	}
}
