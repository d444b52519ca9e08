/*
 * Declares every callback the engine makes about the account, together with the small holder
 * classes that are filled or read. Each enum carries the engine's int ids: getId gives the int
 * and, where present, parse maps it back. Holder objects are passed in and filled by UserAccount's
 * native methods, or by the app in the case of LocationResult; their public fields are their only
 * state.
 */
package GarleLin.UserAccount;

/**
 * Callbacks of the engine about the user's account: logon, balance, registration, verification, provider
 * lists, caller ids, feedback and in-app products. Requests that started them carry the same reference.
 */
public interface IUserAccount
{
	/**
	 * The connection over which the engine reached the service.
	 */
	public enum ConnectionType
	{
		/**
		 * parse depends on these ids being distinct.
		 */
		connectionTypeUnknown(0),
		connectionTypeUdp(1),
		connectionTypeTcp(2),
		connectionTypeSsl(3);

		private final int id;
		ConnectionType(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}

		/**
		 * An unknown id becomes connectionTypeUnknown.
		 */
		static public ConnectionType parse(int enumId)
		{
			// For example, parse(3) gives connectionTypeSsl.
			for (ConnectionType type : values())
			{
				if (type.id == enumId)
					return type;
			}
			return connectionTypeUnknown;
		}
	}

	/**
	 * LoggedOn, LoggedOff, LoggedOnFailed and NoInternet are final; the others pass.
	 */
	public enum UserState
	{
		LoggedOff(0, "Logged off"),
		LogonRequest(1, "Logon requested"),
		Connecting(2, "Connecting"),
		LoggingOn(3, "Logging on"),
		LoggedOn(4, "Logged on"),
		LoggedOnFailed(5, "Logon failed"),
		NoInternet(6, "No internet connection"),
		Disconnected(7, "Disconnected"),
		StartCalibrating(8, "Calibrating"),
		ReadyCalibrating(9, "Calibrated");

		private final int id;
		/**
		 * Display text returned by toUserFriendlyString; parse never looks at it.
		 */
		private final String userFriendly;
		UserState(int itemId, String sUserFriendly)
		{
			id = itemId;
			userFriendly = sUserFriendly;
		}
		public int getId()
		{
			return id;
		}
		public String toUserFriendlyString()
		{
			return userFriendly;
		}

		/**
		 * An unknown id becomes LoggedOff.
		 */
		static public UserState parse(int enumId)
		{
			// A linear scan like the other parse methods; parse(4) gives LoggedOn.
			for (UserState state : values())
			{
				if (state.id == enumId)
					return state;
			}
			return LoggedOff;
		}
	}

	/**
	 * Has no parse, so getId is the only link between a constant and the engine's int.
	 */
	public enum InternetConnectionType
	{
		connectionTypeUnknown(0),
		connectionTypeNoInternet(1),
		connectionTypeWiFi(2),
		connectionType3G(3);

		private final int id;
		InternetConnectionType(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}
	}

	/**
	 * Filled by UserAccount.GetSIPUserAccount. A port of -1 is unset.
	 */
	public static class UserAccountInfo
	{
		public String sUserName;
		public String sPassword;
		public String SIPProviderName;
		public String RegistrarHost;
		public String ProxyHost;
		public int ProxyPort = -1;
	}

	/**
	 * The outcome of a registration as the app tracks it.
	 */
	public static class RegistrationResult
	{
		public boolean mCreating;
		public boolean mSuccess;
	}

	/**
	 * Filled by UserAccount.IsContactRegistered with the number as the service knows it.
	 */
	public static class PhoneNumberClean
	{
		public String sNumber;
	}

	/**
	 * Passed to UserAccount.GetWxxProductNr, which returns a boolean alongside it.
	 */
	public static class WxxProduct
	{
		public int wxxProductNr;
	}

	/**
	 * Set by the app when it answers IUserAccountGetLocation at once.
	 */
	public static class LocationResult
	{
		/**
		 * Ids 0 to 5. There is no parse: UserAccount.GetLocationResult sends getId to the engine,
		 * so locationNoProvider goes out as 4.
		 */
		public enum Result
		{
			locationSuccess(0),
			locationProviderDisabled(1),
			locationProviderOutOfService(2),
			locationProviderTemporarlyUnavailable(3),
			locationNoProvider(4),
			locationNotImplemented(5);

			private final int id;
			Result(int itemId)
			{
				id = itemId;
			}
			public int getId()
			{
				return id;
			}
		}

		public Result result;
	}

	public void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode);
	public void IUserAccountRegistrationFailed(int iError, int iErrorCode);
	public void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode);
	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);
	public void IUserAccountCallRegistrationUrl(String sUrl);
	public void IValidateVerificationCode(int type);
	/**
	 * Returns its answer straight to the engine, as IUserAccountGetDeviceIdentifier does.
	 * IUserAccountGetPushToken returns void, and UserAccount.SetPushToken is the method that takes
	 * a token.
	 */
	public int IUserAccountGetWxxProductNumber();
	public String IUserAccountGetDeviceIdentifier();
	public void IUserAccountGetPushToken();
	/**
	 * An InternetConnectionType id.
	 */
	public int IUserAccountGetConnectionType();
	/**
	 * Returns void; UserAccount.SetContactList is the method that takes names and numbers.
	 */
	public void IUserAccountGetContactList();
	public void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError);
	public void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInformationString);
	/**
	 * Four arrays come with iProviderListCount. CreateMVUser takes the same three kinds of id as
	 * arrWxxProduct, arrProduct and arrBrand.
	 */
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription);
	/**
	 * Numbers come as a string array with an int type array and a count; PhoneNumberType ids
	 * travel as ints in the same way.
	 */
	public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType);
	public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl);
	/**
	 * Carries the type and number being verified, the same pair that UserAccount.VerifyPhoneNr and
	 * VerifyPhoneNrCode take.
	 */
	public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError);
	/**
	 * eVerificationType 1: the code comes by text message; otherwise by a call.
	 */
	public void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr);
	public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError);
	/**
	 * True when the app answered at once through result; else it answers later with UserAccount.GetLocationResult.
	 */
	public boolean IUserAccountGetLocation(int iSystemReference, LocationResult result);
	/**
	 * Cancels a location request left open when IUserAccountGetLocation returned false.
	 */
	public void IUserAccountCancelGetLocation(int iSystemReference);
	/**
	 * arrProducts and arrAmounts arrive together, one amount array beside the product names.
	 */
	public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProducts, int[] arrAmounts);
	public void IUserAccountNotificationConfirmation(String[] notificationIds);
	/**
	 * Reports the outcome of UserAccount.SendFeedBack under the reference it wrote.
	 */
	public void IUserAccountSendFeedbackOk(int iSystemReference);
	public void IUserAccountSendFeedbackError(int iSystemReference, int iError);
	/**
	 * Result of UserAccount.GetSIPProviderList under the reference it wrote.
	 */
	public void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames);
}
