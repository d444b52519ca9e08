// Stands in for the native side of GarleLin.UserAccount.UserAccount: logon of the stored account against the
// service's accounts, the balance, registration through the RegistrationServer's web address, verification codes,
// the user's phone numbers and caller id, provider lists, feedback, in-app products and their purchases, and the
// auto-login address.
package stubs.engine;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = UserAccount.class, isInAndroidSdk = false)
public class ShadowUserAccount
{
	private static final int VERIFICATION_BY_SMS = 1;

	private static volatile IUserAccount.UserAccountInfo sSipSettings;
	private static volatile String[] sRegistering;
	private static volatile List<UserAccount.PhoneInfo> sPhoneNumbers;
	private static final Set<String> sVerified = ConcurrentHashMap.newKeySet();
	private static volatile UserAccount.PhoneInfo sCallerId;

	static void reset()
	{
		sSipSettings = new IUserAccount.UserAccountInfo();
		sRegistering = null;
		sPhoneNumbers = new ArrayList<UserAccount.PhoneInfo>();
		sVerified.clear();
		sCallerId = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "");
	}

	private static void store(String sUserName, String sPassword)
	{
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		account.sUserName = sUserName;
		account.sPassword = sPassword;
		Engine.sStorage.IConfigurationStorageStoreUserAccount(Engine.ACCOUNT_KEY, account);
	}

	@Implementation
	protected int SetSIPUserAccount(final String sUserName, String sPassword, String sSIPProviderName, String sProxyHost,
			int iProxyPort, String sRegistrarHost, int iRegistrarPort)
	{
		if (!Engine.started())
			return Engine.ERROR_NOT_LOGGED_ON;
		IUserAccount.UserAccountInfo settings = new IUserAccount.UserAccountInfo();
		settings.SIPProviderName = sSIPProviderName;
		settings.ProxyHost = sProxyHost;
		settings.ProxyPort = iProxyPort;
		settings.RegistrarHost = sRegistrarHost;
		sSipSettings = settings;
		store(sUserName, sPassword);
		Engine.post(() -> Engine.logon(sUserName));
		return 0;
	}

	@Implementation
	protected int GetSIPUserAccount(IUserAccount.UserAccountInfo cUserAccountInfo)
	{
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		if (!Engine.started() || !Engine.sStorage.IConfigurationStorageGetUserAccount(Engine.ACCOUNT_KEY, account))
			return Engine.ERROR_NOT_LOGGED_ON;
		cUserAccountInfo.sUserName = account.sUserName;
		cUserAccountInfo.sPassword = account.sPassword;
		cUserAccountInfo.SIPProviderName = sSipSettings.SIPProviderName;
		cUserAccountInfo.ProxyHost = sSipSettings.ProxyHost;
		cUserAccountInfo.ProxyPort = sSipSettings.ProxyPort;
		cUserAccountInfo.RegistrarHost = sSipSettings.RegistrarHost;
		return 0;
	}

	@Implementation
	protected int StartLogin(final String sUserName)
	{
		if (!Engine.started())
			return Engine.ERROR_NOT_LOGGED_ON;
		Engine.post(() -> Engine.logon(sUserName));
		return 0;
	}

	@Implementation
	protected int LogOff()
	{
		Engine.post(() ->
		{
			Engine.sLoggedOn = null;
			Engine.sUserAccount.IUserAccountUserLogonResult(Engine.CONNECTION, IUserAccount.UserState.LoggedOff, 0, "");
		});
		return 0;
	}

	@Implementation
	protected String GetCurrency()
	{
		return Engine.CURRENCY;
	}

	private static int provider(Engine.Account account)
	{
		for (int i = 0; account != null && i < Engine.PROVIDER_WXX.length; i++)
		{
			if (Engine.PROVIDER_WXX[i] == account.wxx)
				return i;
		}
		return -1;
	}

	@Implementation
	protected String GetLabelName()
	{
		int provider = provider(Engine.sLoggedOn);
		return (provider < 0) ? null : Engine.PROVIDER_NAME[provider];
	}

	@Implementation
	protected boolean GetWxxProductNr(IUserAccount.WxxProduct cWxxProduct)
	{
		int provider = provider(Engine.sLoggedOn);
		if (provider >= 0)
			cWxxProduct.wxxProductNr = Engine.PROVIDER_WXX[provider];
		return provider >= 0;
	}

	@Implementation
	protected boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean cPhoneNumberClean)
	{
		cPhoneNumberClean.sNumber = Engine.clean(sPhoneNumber);
		return Engine.VOIP_USERS.contains(cPhoneNumberClean.sNumber);
	}

	@Implementation
	protected void SetPushToken(String sRegistrationId)
	{
		// The service would wake the device through it; nothing here sends pushes.
	}

	@Implementation
	protected void SetContactList(final String[] asContactNames, final String[] asPhoneNumbers, final int iCount)
	{
		Engine.post(() ->
		{
			for (int i = 0; i < iCount; i++)
			{
				if (Engine.VOIP_USERS.contains(Engine.clean(asPhoneNumbers[i])))
					Engine.sUserAccount.IUserAccountVoipClientContact(asContactNames[i], "", "", "", 1,
							new String[] { asPhoneNumbers[i] }, new int[] { UserAccount.PhoneNumberType.Mobile.getId() });
			}
		});
	}

	@Implementation
	protected int GetProviderList(int[] iSystemReference)
	{
		final int reference = Engine.newReference(iSystemReference);
		Engine.answer(reference, () -> Engine.sUserAccount.IUserAccountProviderListResult(reference, Engine.PROVIDER_WXX.length,
				Engine.PROVIDER_WXX, Engine.PROVIDER_PRODUCT, Engine.PROVIDER_BRAND, Engine.PROVIDER_NAME));
		return 0;
	}

	@Implementation
	protected void CancelGetProviderList(int iSystemReference)
	{
		Engine.CANCELLED.add(iSystemReference);
	}

	@Implementation
	protected int CreateMVUser(final int iWxxProduct, int iProduct, int iBrand, final String sUserName, final String sPassword,
			int iCountryIso, String sEmail)
	{
		Engine.post(() ->
		{
			sRegistering = new String[] { sUserName, sPassword };
			try
			{
				Engine.sUserAccount.IUserAccountCallRegistrationUrl(String.format(Locale.US, "%s/register?user=%s&password=%s&wxx=%d",
						RegistrationServer.address(), RegistrationServer.encode(sUserName), RegistrationServer.encode(sPassword), iWxxProduct));
			}
			catch (java.io.IOException e)
			{
				Engine.sUserAccount.IUserAccountRegistrationFailed(Engine.ERROR_REGISTRATION_FAILED, -1);
			}
		});
		return 0;
	}

	@Implementation
	protected int RegistrationResult(final int iHttpErrorCode, byte[] abData, int iDataSize)
	{
		final String[] registering = sRegistering;
		Engine.post(() ->
		{
			if (iHttpErrorCode != 200 || registering == null)
			{
				Engine.sUserAccount.IUserAccountRegistrationFailed((iHttpErrorCode == 409) ? Engine.ERROR_USERNAME_IN_USE
						: Engine.ERROR_REGISTRATION_FAILED, iHttpErrorCode);
				return;
			}
			Engine.sUserAccount.IUserAccountCreateAccountResult(Engine.CONNECTION, true, 0, 0);
			store(registering[0], registering[1]);
			Engine.logon(registering[0]);
		});
		return 0;
	}

	@Implementation
	protected int CheckVerificationCode(final String sVerificationCode)
	{
		Engine.post(() ->
		{
			boolean right = Engine.VERIFICATION_CODE.equals(sVerificationCode);
			Engine.sUserAccount.IUserAccountValidateVerificationCodeResult(Engine.CONNECTION, right, right ? 0 : Engine.ERROR_WRONG_CODE, 0);
		});
		return 0;
	}

	@Implementation
	protected int RequestNewVerificationCode()
	{
		Engine.post(() -> Engine.sUserAccount.IUserAccountNewVerificationCodeResult(0, 0, VERIFICATION_BY_SMS));
		return 0;
	}

	@Implementation
	protected int GetAutoLoginUrl(int[] iSystemReference)
	{
		final Engine.Account account = Engine.sLoggedOn;
		if (account == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		final int reference = Engine.newReference(iSystemReference);
		Engine.answer(reference, () ->
		{
			try
			{
				Engine.sUserAccount.IUserAccountGetAutoLoginUrlResult(reference, 0,
						RegistrationServer.address() + "/account?user=" + RegistrationServer.encode(account.name));
			}
			catch (java.io.IOException e)
			{
				Engine.sUserAccount.IUserAccountGetAutoLoginUrlResult(reference, Engine.ERROR_UNKNOWN_REFERENCE, "");
			}
		});
		return 0;
	}

	@Implementation
	protected int SetPhoneNrInfo(int iCount, int[] aiPhoneNrTypes, String[] asPhoneNrs)
	{
		List<UserAccount.PhoneInfo> numbers = new ArrayList<UserAccount.PhoneInfo>();
		for (int i = 0; i < iCount; i++)
			numbers.add(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(aiPhoneNrTypes[i]), asPhoneNrs[i]));
		sPhoneNumbers = numbers;
		return 0;
	}

	@Implementation
	protected int SetCli(String sPhoneNr, boolean bRestricted)
	{
		if (sPhoneNr == null || sPhoneNr.length() == 0)
		{
			sCallerId = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "");
			return 0;
		}
		for (UserAccount.PhoneInfo number : sPhoneNumbers)
		{
			if (number.phoneNr.equals(sPhoneNr) && sVerified.contains(Engine.clean(sPhoneNr)))
			{
				sCallerId = number;
				return 0;
			}
		}
		return Engine.ERROR_NOT_VERIFIED;
	}

	@Implementation
	protected UserAccount.PhoneInfo GetCallerId() throws VCCBException
	{
		if (Engine.sLoggedOn == null)
			throw new VCCBException(Engine.ERROR_NOT_LOGGED_ON);
		return sCallerId;
	}

	@Implementation
	protected UserAccount.PhoneNumberInfo GetPhoneNumberInfo()
	{
		UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
		for (UserAccount.PhoneInfo number : sPhoneNumbers)
			info.phoneVerifyInfoList.add(new UserAccount.PhoneVerifyInfo(number, sVerified.contains(Engine.clean(number.phoneNr))));
		return info;
	}

	@Implementation
	protected int VerifyPhoneNr(final int iPhoneNrType, final String sPhoneNr, int iVerificationType)
	{
		if (Engine.sLoggedOn == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		Engine.post(() ->
		{
			if (Engine.isDialable(sPhoneNr))
				Engine.sUserAccount.IUserAccountValidatePhoneNrVerificationCode(VERIFICATION_BY_SMS, iPhoneNrType, sPhoneNr);
			else
				Engine.sUserAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, Engine.ERROR_INVALID_NUMBER, "Invalid number");
		});
		return 0;
	}

	@Implementation
	protected int VerifyPhoneNrCode(final int iPhoneNrType, final String sPhoneNr, final String sCode)
	{
		Engine.post(() ->
		{
			boolean right = Engine.VERIFICATION_CODE.equals(sCode);
			if (right)
				sVerified.add(Engine.clean(sPhoneNr));
			Engine.sUserAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, right,
					right ? 0 : Engine.ERROR_WRONG_CODE, right ? "" : "Wrong code");
		});
		return 0;
	}

	@Implementation
	protected int SendInvitation(int iInvitationType, String sDestination, String sSender)
	{
		return (Engine.sLoggedOn == null) ? Engine.ERROR_NOT_LOGGED_ON : 0;
	}

	@Implementation
	protected int GetLocationResult(int iSystemReference, int iResult, double dLatitude, double dLongitude)
	{
		// The stand-in asks no location, so an answer has no request to go to.
		return Engine.ERROR_UNKNOWN_REFERENCE;
	}

	@Implementation
	protected int GetAllowedInAppProducts(int[] iSystemReference)
	{
		if (Engine.sLoggedOn == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		final int reference = Engine.newReference(iSystemReference);
		Engine.answer(reference, () -> Engine.sUserAccount.IUserAccountAllowedInAppProductsResult(reference, true,
				Engine.IN_APP_PRODUCTS.clone(), Engine.IN_APP_CENTS.clone()));
		return 0;
	}

	@Implementation
	protected void CancelGetAllowedInAppProducts(int iSystemReference)
	{
		Engine.CANCELLED.add(iSystemReference);
	}

	@Implementation
	protected int SendFeedBack(int[] iSystemReference, String sUserName, int iIssueType, final String sFeedbackText)
	{
		final int reference = Engine.newReference(iSystemReference);
		Engine.answer(reference, () ->
		{
			if (sFeedbackText != null && sFeedbackText.trim().length() > 0)
				Engine.sUserAccount.IUserAccountSendFeedbackOk(reference);
			else
				Engine.sUserAccount.IUserAccountSendFeedbackError(reference, Engine.ERROR_EMPTY_FEEDBACK);
		});
		return 0;
	}

	@Implementation
	protected void CancelSendFeedback(int iSystemReference)
	{
		Engine.CANCELLED.add(iSystemReference);
	}

	@Implementation
	protected int GetSIPProviderList(int[] iSystemReference)
	{
		final int reference = Engine.newReference(iSystemReference);
		Engine.answer(reference, () -> Engine.sUserAccount.IUserAccountSIPProviderListResult(reference, Engine.PROVIDER_NAME.clone()));
		return 0;
	}

	/**
	 * The Market's purchase notice: each purchased order's product is credited to the logged-on account, and every
	 * order's notification is confirmed.
	 */
	@Implementation
	protected void SendPurchaseStateChanged(final String sSignedData, String sSignature)
	{
		Engine.post(() ->
		{
			List<String> notificationIds = new ArrayList<String>();
			try
			{
				JSONArray orders = new JSONObject(sSignedData).optJSONArray("orders");
				for (int i = 0; orders != null && i < orders.length(); i++)
				{
					JSONObject order = orders.getJSONObject(i);
					notificationIds.add(order.optString("notificationId"));
					int product = Arrays.asList(Engine.IN_APP_PRODUCTS).indexOf(order.optString("productId"));
					if (order.optInt("purchaseState", -1) == 0 && product >= 0 && Engine.sLoggedOn != null)
					{
						Engine.sLoggedOn.balance += Engine.IN_APP_CENTS[product] * 10000L;
						Engine.reportBalance();
					}
				}
			}
			catch (org.json.JSONException e)
			{
				// Unreadable data confirms nothing.
			}
			Engine.sUserAccount.IUserAccountNotificationConfirmation(notificationIds.toArray(new String[0]));
		});
	}
}
