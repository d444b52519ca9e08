/*
 * Declares the contract for a user-facing account service: permission checks, phone-number
 * verification, SIP provider lists and login, login-screen state, account creation, credit
 * purchase, feedback, alerts and toasts, caller id and invitations. It extends IUserAccount and
 * IUserAlert, so any implementation also has to meet both of those contracts. Several state enums
 * carry an explicit int id with a matching parse method, so a state can travel as a plain int and
 * be rebuilt on the other side. The nested classes and interfaces give implementations and callers
 * shared request, result and data shapes.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public interface UserControl extends IUserAccount, IUserAlert {
	/**
	 * Every field in an interface is implicitly public static final, and String constants like
	 * these are compile-time constants. Classes that use them get the text inlined, so after a
	 * value changes, a class compiled against the old text keeps it until that class is rebuilt.
	 */
	public static final String BROADCASTID_ALERTDIALOG = "finarea.MobileApplication.Value.ALERTDIALOG";
	public static final String BROADCASTID_BUY_CREDIT_UPDATE = "com.symemex.BroadCastId.BUY_CREDIT_UPDATE";
	public static final String BROADCASTID_CREATION_STATE = "com.symemex.BroadCastId.CREATION";
	public static final String BROADCASTID_CURRENT_ACCOUNT_INFO = "com.symemex.BroadCastId.CURRENT_ACCOUNT_INFO";
	public static final String BROADCASTID_CURRENT_USER_STATE = "com.symemex.BroadCastId.CURRENT_USER_STATE";
	public static final String BROADCASTID_PHONE_VERIFICATION_CODE = "com.symemex.BroadCastId.PHONE_VERIFICATION_CODE";
	public static final String BROADCASTID_PHONE_VERIFICATION_CODE_RESULT = "com.symemex.BroadCastId.PHONE_VERIFICATION_CODE_RESULT";
	public static final String BROADCASTID_PHONE_VERIFICATION_ERROR = "com.symemex.BroadCastId.PHONE_VERIFICATION_ERROR";
	public static final String BROADCASTID_PHONE_VERIFICATION_UPDATE = "com.symemex.BroadCastId.PHONE_VERIFICATION_UPDATE";
	public static final String BROADCASTID_POPUP_TOAST = "finarea.MobileApplication.Value.POPUP_TOAST";
	public static final String BROADCASTID_PROVIDER_LIST_STATE = "com.symemex.BroadCastId.PROVIDER_LIST_STATE";
	public static final String BROADCASTID_REGISTRATION_STATE = "finarea.Scydo.BroadCastId.REGISTRATION";
	public static final String BROADCASTID_SIP_PROVIDERS_UPDATE = "com.symemex.BroadCastId.SIP_PROVIDERS_UPDATE";
	public static final String BROADCASTID_SUBMIT_FEEDBACK_UPDATE = "com.symemex.BroadCastId.SUBMIT_FEEDBACK_UPDATE";
	public static final String BROADCASTID_UI_STATE = "com.symemex.BroadCastId.UI_STATE";
	public static final String BROADCASTID_USERBALANCE_INFORMATION = "finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION";
	public static final String BROADCASTID_VERIFICATION_STATE = "finarea.Scydo.BroadCastId.VERIFICATION";
	public static final String VALUE_ALERTDIALOG_ID = "finarea.MobileApplication.Value.ALERTDIALOG_ID";
	public static final String VALUE_CREATION_FROM_STATE = "com.symemex.Value.CREATION_FROM_STATE";
	public static final String VALUE_CREATION_TO_STATE = "com.symemex.Value.CREATION_TO_STATE";
	public static final String VALUE_CURRENT_ACCOUNT_INFO_PASSWORD = "com.symemex.Value.CURRENT_ACCOUNT_INFO_PASSWORD";
	public static final String VALUE_CURRENT_ACCOUNT_INFO_USERNAME = "com.symemex.Value.CURRENT_ACCOUNT_INFO_USERNAME";
	public static final String VALUE_CURRENT_USER_STATE = "com.symemex.Value.CURRENT_USER_STATE";
	public static final String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "com.symemex.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";
	public static final String VALUE_PHONE_VERIFICATION_ERROR = "com.symemex.Value.PHONE_VERIFICATION_ERROR";
	public static final String VALUE_PHONE_VERIFICATION_ERROR_DESCRIPTION = "com.symemex.Value.PHONE_VERIFICATION_ERROR_DESCRIPTION";
	public static final String VALUE_PHONE_VERIFICATION_PHONENR = "com.symemex.Value.PHONE_VERIFICATION_PHONENR";
	public static final String VALUE_PHONE_VERIFICATION_PHONETYPE = "com.symemex.Value.PHONE_VERIFICATION_PHONETYPE";
	public static final String VALUE_PHONE_VERIFICATION_RESULT = "com.symemex.Value.PHONE_VERIFICATION_RESULT";
	public static final String VALUE_PHONE_VERIFICATION_TYPE = "com.symemex.Value.PHONE_VERIFICATION_TYPE";
	public static final String VALUE_POPUP_TOAST_DURATION = "finarea.MobileApplication.Value.POPUP_TOAST_DURATION";
	public static final String VALUE_POPUP_TOAST_TEXT = "finarea.MobileApplication.Value.POPUP_TOAST_TEXT";
	public static final String VALUE_PROVIDER_LIST_STATE = "com.symemex.Value.PROVIDER_LIST_STATE";
	public static final String VALUE_REGISTRATION_ERROR = "finarea.Scydo.Value.REGISTRATION_ERROR";
	public static final String VALUE_REGISTRATION_RESULT = "finarea.Scydo.Value.REGISTRATION_RESULT";
	public static final String VALUE_REGISTRATION_STATE = "finarea.Scydo.Value.REGISTRATION_STATE";
	public static final String VALUE_USERBALANCE_INFORMATION = "finarea.Scydo.Value.USERBALANCE_INFORMATION";
	public static final String VALUE_VALIDATION_TYPE = "com.symemex.Value.VALIDATION_TYPE";
	public static final String VALUE_VERIFICATION_RESULT = "finarea.Scydo.Value.VERIFICATION_RESULT";
	public static final String VALUE_VERIFICATION_STATE = "finarea.Scydo.Value.VERIFICATION_STATE";

	/**
	 * Plain holder with three public, mutable fields. The no-argument constructor leaves all three
	 * null.
	 */
	public static class Denial 
	{
		public String YouCannotDoThatBecauseReason;
		public String PleaseSuggestion;
		public String WeAreTryingToAction;
		
		public Denial() { 
		}
		
		/**
		 * The arguments come in a different order from the fields: the action comes first, then
		 * the reason, then the suggestion.
		 */
		public Denial(String appAction, String reason, String suggestion) 
		{
			YouCannotDoThatBecauseReason = reason;
			PleaseSuggestion=suggestion;
			WeAreTryingToAction=appAction;
		}
	}

	/**
	 * These constants have no explicit ids, so their ordinal() depends on declaration order.
	 * Inserting a constant in the middle shifts the ordinal and values() index of every later one.
	 */
	public enum EPermission {
		LogIn,
		LogOut,
		ManageCallerId,
		BuyCredit,
		ForgotPassword,
		CreateUser,
		SendMessage,
		CallVoip,
		CallBack,
		LocalAccess,
		ViewVOIPContacts,
		SendInvitations
	}
	
	public boolean IsUserPermittedTo(final EPermission perm); 
	public boolean IsUserPermittedTo(final EPermission perm, final Denial denial);
	public boolean authorisedAction(EPermission permission, Runnable action);


	// Phone verification.
	public interface PhoneVerification {
		public PhoneVerificationState GetState();
		public UserAccount.PhoneInfo GetPhoneInfo();
		public int GetVerificationType();
		public String GetProvidedCode();
		public int GetTotalInvalidCodesProvided();
	}
	/**
	 * Each constant stores its id explicitly. Reordering the constants changes ordinal() but
	 * leaves getId() and parse unchanged.
	 */
	public enum PhoneVerificationState {
		Unspecified(0),
		VerificationRequested(1),
		PromptingForCode(2),
		VerifyingCode(3),
		Finished(4);
	 
		private final int id;
	    PhoneVerificationState(int id) { this.id = id; }
	    public int getId() { return id; }
	 
	    /**
	     * Maps 0 to 4 back to their constants; for example, parse(2) returns PromptingForCode. Any
	     * other id leaves pvs at its initial null and returns null, so callers must check for
	     * null. This differs from the other parse methods in this document, which throw.
	     */
	    public static PhoneVerificationState parse(int id) {
	    	PhoneVerificationState pvs = null; // Default
	        
	        switch (id)
	        {
	        	case 0: pvs = Unspecified; break;
	        	case 1: pvs = VerificationRequested; break;
	        	case 2: pvs = PromptingForCode; break;
	        	case 3: pvs = VerifyingCode; break;
	        	case 4: pvs = Finished; break;
	        }
	        return pvs;
	    }
	}
	public PhoneVerification GetPhoneVerification();
	public void VerifyPhoneNr(UserAccount.PhoneInfo pi);
	public void VerifyPhoneNrCode(String code);
	public int CheckVerificationCode(String code);
	public void ValidationCancelled();
	public int RequestNewVerificationCode();
	public void CancelVerification();
	public boolean GetVerifyingState();

	/**
	 * Explicit ids let this state be passed as an int and turned back into the enum with parse.
	 */
	public enum EProviderListState {
		Idle(0), Receiving(1), Received(2);

		private final int id;

		EProviderListState(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * An id outside 0 to 2 throws InvalidParameterException, an unchecked subclass of
		 * IllegalArgumentException, so no catch is forced. For example, parse(2) gives Received
		 * and parse(3) throws.
		 */
		public static EProviderListState parse(int id) {
			EProviderListState cs;
			switch (id) {
			case 0:
				cs = Idle;
				break;
			case 1:
				cs = Receiving;
				break;
			case 2:
				cs = Received;
				break;
			default:
				throw new InvalidParameterException();
			}
			return cs;
		}

	}

	/**
	 * A class nested in an interface is implicitly public and static, so a CProvider can be
	 * created without any outer instance.
	 */
	public class CProvider implements Comparable<CProvider> {
		public int iProduct;
		public int iBrand;
		public int iWxxProduct;
		public String sDescription;

		@Override
		public int compareTo(CProvider rhs) {
			if (rhs == null)
				return 1;
			return (sDescription.compareToIgnoreCase(rhs.sDescription));
		}
		@Override
		public String toString() {return sDescription;}
	}

	public String[] GetSIPProviders();
	public void SIPUserLogin(String sUsername,String sPassword,String sProviderName,String sServer,String sProxy,int iPort);
	public void SipUserLogoff();

	public boolean UserShouldProvideCredentials();
	public int StartSignIn(String username);
	
	/**
	 * Snapshot of what the login or main screen shows: the current screen mode, the SIP login
	 * fields, whether the login button is enabled, and the notification texts.
	 */
	public interface UserInterfaceState {
		enum UIState {
			LoginScreen, FullApp, NotifyingInFullApp
		}

		UIState getUIState();
		String getSipServer();
		String getProxy();
		String getProvider();
		int getPort();
		String getUsername();
		String getPassword();
		boolean isLoginButtonEnabled();
		String getNotificationBar();
		String getBlockingNotification();
		boolean allowedToRedraw();
	}

	UserInterfaceState getUIState();

	/**
	 * Explicit ids mirror declaration order here, but parse and getId depend only on the numbers
	 * in parentheses.
	 */
	public enum ECreationState {
		Idle(0), Creating(1), Asking_Validate_Code(2), Wait_Request_New_Validate_Code_Result(3), Validating(4), Created(5);

		private final int id;

		ECreationState(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * For example, parse(3) gives Wait_Request_New_Validate_Code_Result, while parse(6) or any
		 * negative id throws InvalidParameterException.
		 */
		public static ECreationState parse(int id) {
			ECreationState cs;
			switch (id) {
			case 0:
				cs = Idle;
				break;
			case 1:
				cs = Creating;
				break;
			case 2:
				cs = Asking_Validate_Code;
				break;
			case 3:
				cs = Wait_Request_New_Validate_Code_Result;
				break;
			case 4:
				cs = Validating;
				break;
			case 5:
				cs = Created;
				break;
			default:
				throw new InvalidParameterException();
			}
			return cs;
		}
	}
	
	public boolean ShowBuyCreditDialog();
	public void StartBuyCredit();
	public String GetUserBalanceInformation();

    public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo uai);
    public UserAccount.PhoneNumberInfo GetPhoneNumberInfo();
    public IUserAccount.UserState GetCurrentUserState();
    public IUserAccount.RegistrationResult GetRegistrationState();


    /**
     * A purchase request moves through State, and GetState reports the current one. The query
     * methods let a caller decide whether to open the website, offer in-app products or let the
     * user select one.
     */
    public interface BuyCreditRequest {
        boolean IsFinished();
        boolean IsCancelled();
        boolean IsBusy();
        void Cancel();

        enum State {
            Idle, ResolvingBillingSupported, RequestingProductsList, SelectProduct, InAppBillingNotPossible, CheckingProductAllowed, RequestingPurchase, PurchaseOk, PurchaseFailed, Error, Cancelled
        }

        State GetState();

        boolean ShouldOpenWebsite();
        boolean CanBuyInApp();
        boolean ShouldSelectInAppProduct();

        InAppProduct[] AllowedProducts();
        void SelectProduct(final int productIndex);

        /**
         * This pair, also found on SubmitFeedbackRequest, lets a caller record that the user has
         * already been shown the outcome.
         */
        boolean WasUserNotified();
        void SetUserNotified();
        String GetReason();

    }

    public interface InAppProduct {
        int GetAmountInCents();
        String GetId();
    }

    public interface SubmitFeedbackRequest {
        boolean WasUserNotified();
        void SetUserNotified();

        enum State {
            Idle, WaitResponse, Submitted, Error
        }

        State GetState();
        void Cancel();
    }

    /**
     * Public mutable fields with no validation. The constructor takes the type before the number,
     * the reverse of the field order.
     */
    public class PhoneNumber {
        public String Number;
        public String Type;
        public boolean Verified;

        public PhoneNumber(String type, String nr, boolean verified) {
            Number = nr;
            Type = type;
            Verified = verified;
        }
    }

    /**
     * Bundles everything needed to build a two-button dialog; the fields are public and hold
     * exactly what was passed in.
     */
    public class Alert {
        public String Title;
        public String Message;
        public Button PositiveButton;
        public Button NegativeButton;

        public Alert(String title, String message, Button positiveButton, Button negativeButton) {
            Title = title;
            Message = message;
            PositiveButton = positiveButton;
            NegativeButton = negativeButton;
        }

        /**
         * Title and Listener have no modifier, so only code in package shared.MobileVoip can read
         * them. The listener is Android's DialogInterface.OnClickListener, which receives the
         * dialog and the clicked button.
         */
        public static class Button {
            String Title;
            DialogInterface.OnClickListener Listener;

            public Button(String Title, DialogInterface.OnClickListener onClickListener) {
                this.Title = Title;
                Listener = onClickListener;
            }
        }
    }


    public void OpenWebsite();
    public BuyCreditRequest GetBuyCredit();
    public SubmitFeedbackRequest GetFeedback();

    public void SubmitFeedback(String userName, UserAccount.EIssueType issueType, String feedbackText);
    public IConfigurationStorage.ApplicationType GetApplicationType();
    public void PopupToast(String text, int length);
    public void ShowAlertDialog(String title, String text, Alert.Button positive, Alert.Button negative);

    public void SignOut();
    public ArrayList<String> GetLocalAccessPhoneNumbers();
    public ArrayList<String> GetCallBackPhoneNumbers(final String excludeNumber);
    public boolean SetChangedUserAccount(final String username, final String password, final String providerName, final String proxyHost, final int proxyPort, final String registrarHost, final int registrarPort);
    public void RequestExit();
    public int SetPhoneNumbers(final UserAccount.PhoneInfo[] phoneInfoArray);
    public String GetCallerId();
    public int SetCallerId(final String phoneNr, final boolean restricted);
    public boolean SendInvitationEMail(String addressto);
    public boolean SendInvitationSMS(String phonenr);
    public ECreationState GetCreationState();
    public Alert GetAlert(int ID);
    public String GetCurrencySymbol();
    IUserAccount.UserAccountInfo GetCurrentAccountInfo();
}
