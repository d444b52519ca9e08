/*
 * Declares a storage contract for user accounts, proxy and well-known address lists, settings, a
 * unique number, a millisecond timestamp, language and application info. Most getters fill an
 * object or list supplied by the caller instead of returning one, and most methods take a
 * byte-array key. The nested enums give each constant an explicit numeric id. The nested classes
 * are plain field holders passed through these calls.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

public interface IConfigurationStorage 
{
	enum Language 
	{
		NL( 0 ), EN( 1 );

		private final int id;

		Language( int id ) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
	
	enum Platform 
	{
		platformTest( 0 ), platformIphone( 1 ), platformAndroid( 2 );

		private final int id;

		Platform( int id ) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
	
	/**
	 * An id need not match ordinal(): ScydoTest has ordinal 5 but id 100. Code that stores or
	 * exchanges these values must therefore use getId.
	 */
	enum ApplicationType
	{
		MobileVoip( 1 ), Scydo( 2 ), SoftDialer( 3 ), SipGo(4 ), YourDialer(5), ScydoTest( 100 );
		
		private final int id;

		ApplicationType( int id ) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
 

	public boolean IConfigurationStorageGetUserAccount(byte[] bKey, CAccount oAccount);
	public boolean IConfigurationStorageStoreUserAccount(byte[] bKey, CAccount oAccount);
	public boolean IConfigurationStorageLoadProxyIpAddressArray (byte[] bKey, List<CProxyAddress> ppIpAddresses);
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] bKey, CProxyAddress[] arrIpAddresses);
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] bKey, String sHostName, List<CWellKnownAddress> pDsnAddresses );
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] bKey, String sHostName, CWellKnownAddress[] arrDnsAddresses );	
	
	public boolean IConfigurationStorageGetUniqueNr(CUniqueNr oUniqueNr);
	public int IConfigurationStorageGetMsTimestamp();
	
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo oAppInfoOut);
	public Language IConfigurationStorageGetLanguage();
	
	public boolean IConfigurationStorageSettingGet(byte[] bKey, CSetting oSetting);
	public void IConfigurationStorageSettingSet(byte[] bKey, CSetting oSetting);
	
	
	
	
	
	/**
	 * Member classes of an interface are implicitly public and static, so these holders can be
	 * created without any implementing object.
	 */
	public class CApplicationInfo 
	{
	    public ApplicationType eApplicationType;
	    public Platform ePlatform;
	    public int iMajor;
	    public int iMinor;
	    public int iBuild;
	    public String sApplicationDescription;
	    
	    /**
	     * Calls toString on both enum fields directly, so it throws NullPointerException if either
	     * field is null.
	     */
	    @Override public String toString() {
	        return String.format(
	            "eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationDescription{%s}", eApplicationType.toString(), ePlatform.toString(),
	            iMajor, iMinor, iBuild, sApplicationDescription);
	    }	
	}
	
	public class CProxyAddress 
	{
		public String sIpAddress;
		public int iPortNr;
		public String sSslServiceName;
	}	
	
	public class CWellKnownAddress 
	{
		public String sIpAddress;
		public int iPortNr;
	}
	
	public class CAccount 
	{
		public String sUserName;
		public String sPassword;
	}
	
	public class CUniqueNr 
	{
		public String sNumber;
	}
	
	public class CSetting 
	{
		public String sKey;
		public String sValue;
	}

	
}
