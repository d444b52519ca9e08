/*
 * The engine calls the IConfigurationStorage methods, and the app calls the ConfigurationControl
 * ones. The constructor opens two MobileSettings stores: the general one, read and written by
 * name, with booleans kept as 1 or 0, and the engine one, where every read and write takes the key
 * bKey. The proxy and well-known address lists are kept as indexed lists in cached group settings,
 * with one well-known group per host name. The country table is turned once into a list in table
 * order and into a map keyed by lower-cased name and code.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.symemex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's settings and the engine's configuration storage. General settings are kept as given; the
 * engine's account, address lists and settings are encrypted with the key the engine passes.
 */
public class AppConfigurationControl implements ConfigurationControl
{
	static final String GENERAL_SETTINGS = "GeneralSettings";
	static final String ENGINE_SETTINGS = "ConfigurationStorage";

	/**
	 * Two-letter ISO 3166 code, numeric ISO 3166 code, dial prefix and name, in name order.
	 */
	private static final String[][] COUNTRIES = {
		{ "AR", "32", "54", "Argentina" }, { "AW", "533", "297", "Aruba" }, { "AU", "36", "61", "Australia" },
		{ "AT", "40", "43", "Austria" }, { "BE", "56", "32", "Belgium" }, { "BR", "76", "55", "Brazil" },
		{ "BG", "100", "359", "Bulgaria" }, { "CA", "124", "1", "Canada" }, { "CL", "152", "56", "Chile" },
		{ "CN", "156", "86", "China" }, { "CO", "170", "57", "Colombia" }, { "HR", "191", "385", "Croatia" },
		{ "CW", "531", "599", "Curacao" }, { "CY", "196", "357", "Cyprus" }, { "CZ", "203", "420", "Czech Republic" },
		{ "DK", "208", "45", "Denmark" }, { "EG", "818", "20", "Egypt" }, { "EE", "233", "372", "Estonia" },
		{ "FI", "246", "358", "Finland" }, { "FR", "250", "33", "France" }, { "DE", "276", "49", "Germany" },
		{ "GR", "300", "30", "Greece" }, { "HK", "344", "852", "Hong Kong" }, { "HU", "348", "36", "Hungary" },
		{ "IS", "352", "354", "Iceland" }, { "IN", "356", "91", "India" }, { "ID", "360", "62", "Indonesia" },
		{ "IE", "372", "353", "Ireland" }, { "IL", "376", "972", "Israel" }, { "IT", "380", "39", "Italy" },
		{ "JP", "392", "81", "Japan" }, { "LV", "428", "371", "Latvia" }, { "LT", "440", "370", "Lithuania" },
		{ "LU", "442", "352", "Luxembourg" }, { "MY", "458", "60", "Malaysia" }, { "MT", "470", "356", "Malta" },
		{ "MX", "484", "52", "Mexico" }, { "MA", "504", "212", "Morocco" }, { "NL", "528", "31", "Netherlands" },
		{ "NZ", "554", "64", "New Zealand" }, { "NG", "566", "234", "Nigeria" }, { "NO", "578", "47", "Norway" },
		{ "PK", "586", "92", "Pakistan" }, { "PE", "604", "51", "Peru" }, { "PH", "608", "63", "Philippines" },
		{ "PL", "616", "48", "Poland" }, { "PT", "620", "351", "Portugal" }, { "RO", "642", "40", "Romania" },
		{ "RU", "643", "7", "Russia" }, { "SA", "682", "966", "Saudi Arabia" }, { "SG", "702", "65", "Singapore" },
		{ "SK", "703", "421", "Slovakia" }, { "SI", "705", "386", "Slovenia" }, { "ZA", "710", "27", "South Africa" },
		{ "KR", "410", "82", "South Korea" }, { "ES", "724", "34", "Spain" }, { "SR", "740", "597", "Suriname" },
		{ "SE", "752", "46", "Sweden" }, { "CH", "756", "41", "Switzerland" }, { "TH", "764", "66", "Thailand" },
		{ "TR", "792", "90", "Turkey" }, { "UA", "804", "380", "Ukraine" }, { "AE", "784", "971", "United Arab Emirates" },
		{ "GB", "826", "44", "United Kingdom" }, { "US", "840", "1", "United States" }, { "VN", "704", "84", "Vietnam" }
	};

	/**
	 * Used for the group settings, the package version and the string resources.
	 */
	private Context mContext;
	private ApplicationType mApplicationType;
	private Platform mPlatform;
	private String mApplicationDescription;
	private MobileSettings mGeneralSettings;
	private MobileSettings mEngineSettings;
	/**
	 * In COUNTRIES order; GetCountryList hands out this same list.
	 */
	private ArrayList<Country> mCountries = new ArrayList<Country>();
	// lower-case name and two-letter code of each country
	private HashMap<String, Country> mCountriesByName = new HashMap<String, Country>();

	public AppConfigurationControl(Context context, ApplicationType applicationType, Platform platform, String applicationDescription)
	{
		mContext = context;
		mApplicationType = applicationType;
		mPlatform = platform;
		mApplicationDescription = applicationDescription;
		mGeneralSettings = MobileSettingFactory.Create(GENERAL_SETTINGS, context);
		mEngineSettings = MobileSettingFactory.Create(ENGINE_SETTINGS, context);

		for (String[] entry : COUNTRIES)
		{
			// Example: {"NL", "528", "31", "Netherlands"} becomes Country("Netherlands", 528,
			// "31").
			Country country = new Country(entry[3], Integer.parseInt(entry[1]), entry[2]);
			mCountries.add(country);
			// Locale.US keeps the lower-casing independent of the phone's language; under a
			// Turkish locale "IT" would become "ıt" and miss. Names and codes never collide,
			// because every name in the table is longer than two letters.
			mCountriesByName.put(entry[0].toLowerCase(Locale.US), country);
			mCountriesByName.put(entry[3].toLowerCase(Locale.US), country);
		}
	}

	/**
	 * The writers store "" in place of null, so every stored field holds some value.
	 */
	private static String notNull(String value)
	{
		return (value == null) ? "" : value;
	}

	//
	// IConfigurationStorage
	//

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] bKey, CAccount oAccount)
	{
		// An account that was never stored gives false without reading the encrypted values.
		if (!mEngineSettings.Contains("UserName"))
		{
			return false;
		}
		oAccount.sUserName = mEngineSettings.GetString(bKey, "UserName");
		oAccount.sPassword = mEngineSettings.GetString(bKey, "Password");
		// True only when both reads give a value.
		return oAccount.sUserName != null && oAccount.sPassword != null;
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] bKey, CAccount oAccount)
	{
		Debug.Trace(this, "IConfigurationStorageStoreUserAccount");
		// A null name is stored as "", so a later GetUserAccount returns true with an empty name.
		mEngineSettings.Set(bKey, "UserName", notNull(oAccount.sUserName));
		mEngineSettings.Set(bKey, "Password", notNull(oAccount.sPassword));
		return true;
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] bKey, List<CProxyAddress> ppIpAddresses)
	{
		MobileSettings.List list = MobileSettingFactory.GetCachedGroupSettings("ProxyIpAddress", "", mContext).GetList();
		// Reads indexed entries until the first one without "IpAddress" and appends them to the
		// caller's list; the return value also counts entries the list already held.
		for (; list.Contains("IpAddress"); list.Next())
		{
			CProxyAddress address = new CProxyAddress();
			address.sIpAddress = list.GetString(bKey, "IpAddress");
			address.iPortNr = list.GetInt(bKey, "PortNr");
			address.sSslServiceName = list.GetString(bKey, "SslServiceName");
			ppIpAddresses.add(address);
		}
		return !ppIpAddresses.isEmpty();
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] bKey, CProxyAddress[] arrIpAddresses)
	{
		MobileSettings settings = MobileSettingFactory.GetCachedGroupSettings("ProxyIpAddress", "", mContext);
		// Cleared first, so entries left from a longer earlier array do not follow the new ones
		// when the load loop reads on.
		settings.Clear();
		MobileSettings.List list = settings.GetList();
		for (CProxyAddress address : arrIpAddresses)
		{
			list.Set(bKey, "IpAddress", notNull(address.sIpAddress));
			list.Set(bKey, "PortNr", address.iPortNr);
			list.Set(bKey, "SslServiceName", notNull(address.sSslServiceName));
			// Next moves to the following index, matching the order of the load loop.
			list.Next();
		}
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] bKey, String sHostName, List<CWellKnownAddress> pDsnAddresses)
	{
		// Each host name has its own group, so the lists for different hosts never mix.
		MobileSettings.List list = MobileSettingFactory.GetCachedGroupSettings("WellKnownIpAddress", sHostName, mContext).GetList();
		for (; list.Contains("IpAddress"); list.Next())
		{
			CWellKnownAddress address = new CWellKnownAddress();
			address.sIpAddress = list.GetString(bKey, "IpAddress");
			address.iPortNr = list.GetInt(bKey, "PortNr");
			pDsnAddresses.add(address);
		}
		return !pDsnAddresses.isEmpty();
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] bKey, String sHostName, CWellKnownAddress[] arrDnsAddresses)
	{
		MobileSettings settings = MobileSettingFactory.GetCachedGroupSettings("WellKnownIpAddress", sHostName, mContext);
		settings.Clear();
		MobileSettings.List list = settings.GetList();
		for (CWellKnownAddress address : arrDnsAddresses)
		{
			list.Set(bKey, "IpAddress", notNull(address.sIpAddress));
			list.Set(bKey, "PortNr", address.iPortNr);
			list.Next();
		}
	}

	/**
	 * A random number made on first use and kept in the general settings.
	 */
	@Override
	public boolean IConfigurationStorageGetUniqueNr(CUniqueNr oUniqueNr)
	{
		// A null default marks a number that has not been made yet.
		String uniqueNr = GetGeneralSetting("uniquenr", (String) null);
		if (uniqueNr == null)
		{
			uniqueNr = UUID.randomUUID().toString();
			SetGeneralSetting("uniquenr", uniqueNr);
		}
		oUniqueNr.sNumber = uniqueNr;
		return true;
	}

	@Override
	public int IConfigurationStorageGetMsTimestamp()
	{
		// The cast keeps the low 32 bits, so the value turns negative after 2^31 ms, about 24.8
		// days since boot, and then keeps wrapping.
		return (int) SystemClock.elapsedRealtime();
	}

	/**
	 * The version is read from the package: major and minor from versionName, build from
	 * versionCode.
	 */
	@Override
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo oAppInfoOut)
	{
		oAppInfoOut.eApplicationType = mApplicationType;
		oAppInfoOut.ePlatform = mPlatform;
		oAppInfoOut.sApplicationDescription = mApplicationDescription;
		try
		{
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// The appended ".0.0" fills in missing parts: "2.5" gives [2, 5, 0, 0], and "3" gives
			// [3, 0, 0], so major 3 and minor 0.
			String[] version = (info.versionName + ".0.0").split("\\.");
			oAppInfoOut.iMajor = Integer.parseInt(version[0]);
			oAppInfoOut.iMinor = Integer.parseInt(version[1]);
			oAppInfoOut.iBuild = info.versionCode;
		}
		catch (Exception e)
		{
			// Fields set before a failure stay set: "2.x" sets iMajor to 2, fails on "x", and
			// leaves iMinor and iBuild as they were. A null versionName becomes "null.0.0" and
			// sets none of them.
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}
	}

	@Override
	public Language IConfigurationStorageGetLanguage()
	{
		// Only the language "nl" gives NL; every other language, such as "de", gives EN.
		return Locale.getDefault().getLanguage().equals("nl") ? Language.NL : Language.EN;
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] bKey, CSetting oSetting)
	{
		// The "Setting." prefix keeps engine setting keys apart from UserName and Password in the
		// same store: key "x" is stored as "Setting.x".
		String key = "Setting." + oSetting.sKey;
		if (!mEngineSettings.Contains(key))
		{
			return false;
		}
		oSetting.sValue = mEngineSettings.GetString(bKey, key);
		return oSetting.sValue != null;
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] bKey, CSetting oSetting)
	{
		// A null value is stored as "", so the next SettingGet returns true with an empty value.
		mEngineSettings.Set(bKey, "Setting." + oSetting.sKey, notNull(oSetting.sValue));
	}

	//
	// ConfigurationControl
	//

	@Override
	public void SetSettingScydoOnly(boolean on)
	{
		// Kept as 1 or 0 through the boolean setter below.
		SetGeneralSetting("scydoonly", on);
	}

	@Override
	public boolean GetSettingScydoOnly()
	{
		return GetGeneralSetting("scydoonly", false);
	}

	@Override
	public List<Country> GetCountryList()
	{
		// The internal list itself, so a caller's changes also change what GetCountry(int) finds.
		return mCountries;
	}

	@Override
	public String GetPrefix(int iso)
	{
		Country country = GetCountry(iso);
		// Null when no country has this ISO number.
		return (country == null) ? null : country.Prefix;
	}

	@Override
	public String GetPrefix(String name)
	{
		Country country = GetCountry(name);
		return (country == null) ? null : country.Prefix;
	}

	@Override
	public int GetIsoCode(String countryName)
	{
		Country country = GetCountry(countryName);
		// -1 when the name or code is unknown, e.g. "Atlantis".
		return (country == null) ? -1 : country.Iso;
	}

	/**
	 * Takes a country's name or its two-letter ISO code (as the SIM gives it), in any case, and
	 * returns the instance held in the country list, or null.
	 */
	@Override
	public Country GetCountry(String countryName)
	{
		// Example: "NL", "nl" and "Netherlands" all find the same Country, with prefix "31".
		return mCountriesByName.get(countryName.toLowerCase(Locale.US));
	}

	@Override
	public Country GetCountry(int isocode)
	{
		// A linear scan in table order that returns the first match; Canada and the United States
		// share prefix "1" but have different ISO numbers.
		for (Country country : mCountries)
		{
			if (country.Iso == isocode)
			{
				return country;
			}
		}
		return null;
	}

	@Override
	public void SetGeneralSetting(String name, String value)
	{
		mGeneralSettings.Set(name, value);
	}

	@Override
	public void SetGeneralSetting(String name, int int32)
	{
		mGeneralSettings.Set(name, int32);
	}

	@Override
	public void SetGeneralSetting(String name, boolean value)
	{
		// Stored as an int, so the boolean getter and GetGeneralSetting(name, int) read the same
		// entry.
		mGeneralSettings.Set(name, value ? 1 : 0);
	}

	@Override
	public String GetGeneralSetting(String name, String defaultValue)
	{
		return mGeneralSettings.GetString(name, defaultValue);
	}

	@Override
	public int GetGeneralSetting(String name, int defaultValue)
	{
		return mGeneralSettings.GetInt(name, defaultValue);
	}

	@Override
	public boolean GetGeneralSetting(String name, boolean defaultValue)
	{
		// The default is turned into 1 or 0, so a missing entry yields it; any stored nonzero int,
		// such as 5, reads as true.
		return mGeneralSettings.GetInt(name, defaultValue ? 1 : 0) != 0;
	}

	@Override
	public String GetHelloName()
	{
		// Read from the app's string resources, so a localized variant applies when one exists.
		return mContext.getString(R.string.hello);
	}
}
