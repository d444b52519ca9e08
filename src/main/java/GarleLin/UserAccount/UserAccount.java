/*
 * A singleton created on first use in front of the native account API. Where a native method takes
 * an enum id, a Java overload converts the enum with getId, so callers can pass either form.
 * Requests that take an int[] have the engine write the new reference into it; the matching Cancel
 * method takes that value, and the IUserAccount result carries it. Holder objects such as
 * UserAccountInfo and PhoneNumberClean are passed in and filled.
 */
package GarleLin.UserAccount;

import GarleLin.VCCBException;

import java.util.ArrayList;

/**
 * The user's account with the service. Asynchronous requests fill in a reference and return 0 when
 * accepted; their results come through IUserAccount under that reference.
 */
public class UserAccount
{
	private static UserAccount m_cInstance = null;

	public static enum PhoneNumberType
	{
		Unspecified(0),
		Home(1),
		Office(2),
		Mobile(3),
		VOIPIn(4);

		private final int id;
		PhoneNumberType(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}

		/**
		 * Null for an unknown id.
		 */
		static public PhoneNumberType parse(int enumId)
		{
			// parse(3) gives Mobile. Unlike the parse methods in IUserAccount, an unknown id
			// yields null, so a result used as PhoneInfo.phoneNrType must be checked.
			for (PhoneNumberType type : values())
			{
				if (type.id == enumId)
					return type;
			}
			return null;
		}
	}

	/**
	 * One number with its type; GetCallerId returns one, and PhoneVerifyInfo wraps one.
	 */
	public static class PhoneInfo
	{
		public PhoneNumberType phoneNrType;
		public String phoneNr;

		public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr)
		{
			this.phoneNrType = phoneNrType;
			this.phoneNr = phoneNr;
		}
	}

	/**
	 * A PhoneInfo with a flag for whether it is verified; PhoneNumberInfo keeps a list of them.
	 */
	public static class PhoneVerifyInfo
	{
		public PhoneInfo phoneInfo;
		public boolean verified;

		public PhoneVerifyInfo(PhoneInfo phoneInfo, boolean verified)
		{
			this.phoneInfo = phoneInfo;
			this.verified = verified;
		}
	}

	public static class PhoneNumberInfo
	{
		public String VoipInNr;
		/**
		 * Initialised to an empty list, so the list is non-null unless code assigns null to it.
		 */
		public ArrayList<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
	}

	/**
	 * Ids 0 to 6 with no gaps.
	 */
	public static enum EIssueType
	{
		issueTypeAudio(0),
		issueTypeConnectivity(1),
		issueTypeStability(2),
		issueTypeUserInterface(3),
		issueTypeAccount(4),
		issueTypeSuggestion(5),
		issueTypeNotListed(6);

		private final int id;
		EIssueType(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}

		/**
		 * An unknown id becomes issueTypeNotListed.
		 */
		static public EIssueType parse(int enumId)
		{
			for (EIssueType type : values())
			{
				if (type.id == enumId)
					return type;
			}
			return issueTypeNotListed;
		}
	}

	/**
	 * Has no parse; only getId is used, by the SendInvitation overload below.
	 */
	public static enum InvitationType
	{
		invitationTypeSms(0),
		invitationTypeEmail(1);

		private final int id;
		InvitationType(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}
	}

	//Private singleton constructor
	private UserAccount()
	{
	}

	public static UserAccount getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new UserAccount();
		}
		return m_cInstance;
	}

	//Public inline functions
	public int SendFeedBack(int[] iSystemReference, String sUserName, EIssueType eIssueType, String sFeedbackText)
	{
		// A null eIssueType makes getId throw NullPointerException before the native call.
		return SendFeedBack(iSystemReference, sUserName, eIssueType.getId(), sFeedbackText);
	}

	public int SendInvitation(InvitationType eInvitationType, String sDestination, String sSender)
	{
		// invitationTypeSms goes to the engine as 0 and invitationTypeEmail as 1.
		return SendInvitation(eInvitationType.getId(), sDestination, sSender);
	}

	/**
	 * Answers an IUserAccountGetLocation that returned false, under the same reference; eResult
	 * goes out as its id, for example locationProviderDisabled as 1.
	 */
	public int GetLocationResult(int iSystemReference, IUserAccount.LocationResult.Result eResult, double dLatitude, double dLongitude)
	{
		return GetLocationResult(iSystemReference, eResult.getId(), dLatitude, dLongitude);
	}

	//Native functions
	public native int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName, String sProxyHost, int iProxyPort, String sRegistrarHost, int iRegistrarPort);
	/**
	 * 0 when filled in.
	 */
	public native int GetSIPUserAccount(IUserAccount.UserAccountInfo cUserAccountInfo);
	public native int StartLogin(String sUserName);
	public native int LogOff();
	public native String GetCurrency();
	public native String GetLabelName();
	public native boolean GetWxxProductNr(IUserAccount.WxxProduct cWxxProduct);
	public native boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean cPhoneNumberClean);
	public native void SetPushToken(String sRegistrationId);
	/**
	 * Takes names and numbers as two arrays with a count.
	 */
	public native void SetContactList(String[] asContactNames, String[] asPhoneNumbers, int iCount);
	/**
	 * Writes a reference that CancelGetProviderList takes and IUserAccountProviderListResult
	 * carries.
	 */
	public native int GetProviderList(int[] iSystemReference);
	public native void CancelGetProviderList(int iSystemReference);
	/**
	 * The product, wxx product and brand ids here are the kinds that
	 * IUserAccountProviderListResult lists.
	 */
	public native int CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountryIso, String sEmail);
	public native int RegistrationResult(int iHttpErrorCode, byte[] abData, int iDataSize);
	public native int CheckVerificationCode(String sVerificationCode);
	public native int RequestNewVerificationCode();
	public native int GetAutoLoginUrl(int[] iSystemReference);
	/**
	 * Types go as int ids beside the number strings, with iCount.
	 */
	public native int SetPhoneNrInfo(int iCount, int[] aiPhoneNrTypes, String[] asPhoneNrs);
	public native int SetCli(String sPhoneNr, boolean bRestricted);
	/**
	 * Declares the checked VCCBException, so every caller must catch or declare it.
	 */
	public native PhoneInfo GetCallerId() throws VCCBException;
	/**
	 * Never null.
	 */
	public native PhoneNumberInfo GetPhoneNumberInfo();
	/**
	 * VerifyPhoneNr and VerifyPhoneNrCode take the same type and number; the second one also
	 * carries the code.
	 */
	public native int VerifyPhoneNr(int iPhoneNrType, String sPhoneNr, int iVerificationType);
	public native int VerifyPhoneNrCode(int iPhoneNrType, String sPhoneNr, String sCode);
	/**
	 * The int overload that SendInvitation(InvitationType, ...) calls.
	 */
	public native int SendInvitation(int iInvitationType, String sDestination, String sSender);
	public native int GetLocationResult(int iSystemReference, int iResult, double dLatitude, double dLongitude);
	/**
	 * Writes a reference that CancelGetAllowedInAppProducts takes and
	 * IUserAccountAllowedInAppProductsResult carries.
	 */
	public native int GetAllowedInAppProducts(int[] iSystemReference);
	public native void CancelGetAllowedInAppProducts(int iSystemReference);
	/**
	 * Writes a reference that CancelSendFeedback takes and the feedback callbacks carry.
	 */
	public native int SendFeedBack(int[] iSystemReference, String sUserName, int iIssueType, String sFeedbackText);
	public native void CancelSendFeedback(int iSystemReference);
	public native int GetSIPProviderList(int[] iSystemReference);
	public native void SendPurchaseStateChanged(String sSignedData, String sSignature);
}
