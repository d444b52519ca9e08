// Stands in for the native VoIP engine behind the GarleLin classes and for the service it talks to: the shadows in
// this package answer the app's requests through the interfaces handed to CGarleLin.Init, from the engine's own
// thread, a round trip after the request returned, holding CLock as the engine's callbacks do. CGarleLin.Init starts
// the service afresh with the values named here.
package stubs.engine;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.UserAccount.IUserAccount;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class Engine
{
	// The service's values. Amounts are in millionths of the currency unit, as the engine reports them.
	public static final String KNOWN_USER = "demo";
	public static final String KNOWN_PASSWORD = "demo1234";
	public static final String CURRENCY = "EUR";
	public static final long START_BALANCE = 5000000;
	public static final long SETUP_CHARGE = 0;
	public static final long TARIFF = 20000;
	public static final int TARIFF_INTERVAL = 60;
	public static final long SMS_PRICE = 70000;
	public static final String VERIFICATION_CODE = "1234";
	// Providers (labels) a new account can be created under; the known account belongs to the first.
	public static final int[] PROVIDER_WXX = { 1, 2, 3 };
	public static final int[] PROVIDER_PRODUCT = { 10, 20, 30 };
	public static final int[] PROVIDER_BRAND = { 100, 200, 300 };
	public static final String[] PROVIDER_NAME = { "Dialer Basic", "Dialer Plus", "Dialer World" };
	public static final String[] IN_APP_PRODUCTS = { "credit_5", "credit_10" };
	public static final int[] IN_APP_CENTS = { 500, 1000 };
	public static final int LOCAL_ACCESS_MCC = 204;
	public static final int LOCAL_ACCESS_ISO = 528;
	public static final String LOCAL_ACCESS_NUMBER = "+31201234567";
	// Numbers (digits only, with country code) whose owners use the app, so calls to them go app to app.
	public static final Set<String> VOIP_USERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("31612345678", "31687654321")));

	// Results the engine gives: 0 accepted, these otherwise.
	public static final int ERROR_NOT_LOGGED_ON = 1;
	public static final int ERROR_UNKNOWN_REFERENCE = 2;
	public static final int ERROR_LOGON_FAILED = 2001;
	public static final int ERROR_USERNAME_IN_USE = 2002;
	public static final int ERROR_REGISTRATION_FAILED = 2003;
	public static final int ERROR_WRONG_CODE = 2009;
	public static final int ERROR_INVALID_NUMBER = 2011;
	public static final int ERROR_NOT_VERIFIED = 2012;
	public static final int ERROR_EMPTY_FEEDBACK = 2013;

	static final long ROUND_TRIP_MS = 20;
	static final byte[] ACCOUNT_KEY = "account".getBytes();
	static final IUserAccount.ConnectionType CONNECTION = IUserAccount.ConnectionType.connectionTypeSsl;

	static class Account
	{
		final String name;
		final String password;
		final int wxx;
		long balance;

		Account(String name, String password, int wxx, long balance)
		{
			this.name = name;
			this.password = password;
			this.wxx = wxx;
			this.balance = balance;
		}
	}

	static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<String, Account>();
	static final Set<Integer> CANCELLED = ConcurrentHashMap.newKeySet();
	static final AtomicInteger REFERENCE = new AtomicInteger();
	static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r ->
	{
		Thread thread = new Thread(r, "GarleLin engine");
		thread.setDaemon(true);
		return thread;
	});

	static volatile int sGeneration;
	static volatile Account sLoggedOn;
	// The user whose logon ran into NoInternet, whom a reconnect request with a data connection logs on again.
	static volatile String sNoInternet;
	static ICallControl sCallControl;
	static IConnections sConnections;
	static IConfigurationStorage sStorage;
	static IMedia sMedia;
	static IUserAccount sUserAccount;
	static IP2P sP2P;
	static IPhone2PhoneControl sPhone2Phone;
	static ISms sSms;
	static ILocalAccess sLocalAccess;

	static void start(ICallControl callControl, IConnections connections, IConfigurationStorage storage, IMedia media,
			IUserAccount userAccount, IP2P p2p, IPhone2PhoneControl phone2Phone, ISms sms, ILocalAccess localAccess)
	{
		sGeneration++;
		sCallControl = callControl;
		sConnections = connections;
		sStorage = storage;
		sMedia = media;
		sUserAccount = userAccount;
		sP2P = p2p;
		sPhone2Phone = phone2Phone;
		sSms = sms;
		sLocalAccess = localAccess;
		sLoggedOn = null;
		sNoInternet = null;
		ACCOUNTS.clear();
		ACCOUNTS.put(KNOWN_USER, new Account(KNOWN_USER, KNOWN_PASSWORD, PROVIDER_WXX[0], START_BALANCE));
		ShadowConnections.RECEIVED.clear();
		ShadowCallControl.DTMF.setLength(0);
		ShadowUserAccount.reset();
		ShadowLocalAccess.reset();
	}

	static void stop()
	{
		sGeneration++;
		sUserAccount = null;
		sLoggedOn = null;
	}

	static boolean started()
	{
		return sUserAccount != null;
	}

	/**
	 * Runs answer on the engine's thread, a round trip from now, under CLock, unless the engine restarted or
	 * stopped in between.
	 */
	static void post(final Runnable answer)
	{
		final int generation = sGeneration;
		THREAD.schedule(() ->
		{
			CLock.getInstance().myLock();
			try
			{
				if (generation == sGeneration)
					answer.run();
			}
			catch (Throwable t)
			{
				Log.e("GarleLin", "engine callback failed", t);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs step as post does, each periodMs, as long as it returns true and the engine did not restart.
	 */
	static void every(final long periodMs, final BooleanSupplier step)
	{
		final int generation = sGeneration;
		THREAD.schedule(() -> post(() ->
		{
			if (generation == sGeneration && step.getAsBoolean())
				every(periodMs, step);
		}), periodMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Like post, for the answer to the request under reference, which a cancel of that reference drops.
	 */
	static void answer(final int reference, final Runnable answer)
	{
		post(() ->
		{
			if (!CANCELLED.remove(reference))
				answer.run();
		});
	}

	static int newReference(int[] reference)
	{
		reference[0] = REFERENCE.incrementAndGet();
		return reference[0];
	}

	/**
	 * Logs the stored account on when it is the service's and named userName; reports each state on the way.
	 */
	static void logon(String userName)
	{
		sLoggedOn = null;
		sNoInternet = null;
		if (!sConnections.IConnectionsIsDataConnectionAvailable())
		{
			sNoInternet = userName;
			sUserAccount.IUserAccountUserLogonResult(CONNECTION, IUserAccount.UserState.NoInternet, 0, "");
			return;
		}
		sUserAccount.IUserAccountUserLogonResult(CONNECTION, IUserAccount.UserState.Connecting, 0, "");
		sUserAccount.IUserAccountUserLogonResult(CONNECTION, IUserAccount.UserState.LoggingOn, 0, "");
		IConfigurationStorage.CAccount stored = new IConfigurationStorage.CAccount();
		Account account = null;
		if (sStorage.IConfigurationStorageGetUserAccount(ACCOUNT_KEY, stored) && stored.sUserName != null && stored.sUserName.equalsIgnoreCase(userName))
			account = ACCOUNTS.get(stored.sUserName.toLowerCase(Locale.US));
		if (account == null || !account.password.equals(stored.sPassword))
		{
			sUserAccount.IUserAccountUserLogonResult(CONNECTION, IUserAccount.UserState.LoggedOnFailed, ERROR_LOGON_FAILED, "Invalid username or password");
			return;
		}
		sLoggedOn = account;
		sUserAccount.IUserAccountUserLogonResult(CONNECTION, IUserAccount.UserState.LoggedOn, 0, "");
		reportBalance();
		sUserAccount.IUserAccountGetContactList();
	}

	static void reportBalance()
	{
		float saldo = sLoggedOn.balance / 1E6f;
		sUserAccount.IUserAccountUserBalanceInformationString(saldo, CURRENCY, String.format(Locale.US, "%s %.2f", CURRENCY, saldo));
	}

	/**
	 * Takes amount off the balance, or what is left of it, and reports the new balance; returns what it took.
	 */
	static long debit(long amount)
	{
		long taken = Math.min(amount, sLoggedOn.balance);
		sLoggedOn.balance -= taken;
		reportBalance();
		return taken;
	}

	/**
	 * The setup charge plus the tariff for each started interval of connectedMs.
	 */
	static long callCharge(long connectedMs)
	{
		long intervals = (connectedMs + TARIFF_INTERVAL * 1000L - 1) / (TARIFF_INTERVAL * 1000L);
		return SETUP_CHARGE + intervals * TARIFF;
	}

	/**
	 * A number the service can dial: digits with an optional leading +, spaces, dashes, dots and brackets apart.
	 */
	static boolean isDialable(String number)
	{
		return number != null && number.replaceAll("[ ()./-]", "").matches("\\+?[0-9]{3,15}");
	}

	/**
	 * The number as the service keeps it: digits only, without the international + or 00.
	 */
	static String clean(String number)
	{
		String digits = (number == null) ? "" : number.replaceAll("[^0-9+]", "");
		return digits.replaceFirst("^(\\+|00)", "").replace("+", "");
	}
}
