/*
 * A singleton created on first use that forwards every call to the native engine.
 * RequestLocalAccessNumber writes a reference into its array, and CancelRequest takes that
 * reference. The getters and setters keep the wizard flag, the user's own number, and the SIM and
 * call country codes.
 */
package GarleLin.LocalAccess;

/**
 * Local access numbers: a call to a number abroad placed through a local number with the phone's own
 * dialer. The results of RequestLocalAccessNumber come through ILocalAccess.
 */
public class LocalAccess
{
	private static LocalAccess m_cInstance = null;

	//Private singleton constructor
	private LocalAccess()
	{
	}

	public static LocalAccess getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new LocalAccess();
		}
		return m_cInstance;
	}

	//Native functions
	/**
	 * 0 when the request is pending, 9001 when the number is not supported, another value when it failed.
	 */
	public native int RequestLocalAccessNumber(int[] iSystemReference, String sToNumber, int iMobileCountryCode, int iSimOperatorCode);
	/**
	 * Takes the reference that RequestLocalAccessNumber wrote into its array.
	 */
	public native int CancelRequest(int iSystemReference);
	public native boolean GetWizardCompleted();
	public native void SetWizardCompleted();
	public native String GetOwnNumber();
	public native void SetOwnNumber(String sNumber);
	public native int GetSIMIsoCountryCode();
	public native int GetCallIsoCountryCode();
	public native void SetCallImsiCountryCode(int iMobileCountryCode);
	public native void SetSIMImsiCountryCode(int iMobileCountryCode);
	public native void SetSIMImsiOperatorCode(int iMobileOperatorCode);
	public native boolean IsLocalAccessAllowed();
}
