/*
 * SendSms writes a reference into its array, and ISms.ISmsResult later reports under that same
 * reference. SmsInfo measures a text without sending it.
 */
package GarleLin.Sms;

/**
 * Text messages sent through the service.
 */
public class Sms
{
	private static Sms m_cInstance = null;

	//Private singleton constructor
	private Sms()
	{
	}

	public static Sms getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new Sms();
		}
		return m_cInstance;
	}

	//Native functions
	public native int SendSms(int[] iSystemReference, String sPhoneNumber, String sText);
	/**
	 * The counts come back in the int arrays, the same out-parameter form the reference arrays
	 * use.
	 */
	public native int SmsInfo(String sText, int[] iMaxCharacterCount, int[] iCurrentPartCount, int[] iCurrentCharacterCount, int[] iVirtualCharacterCountForCurrentPartCount);
	public native boolean IsSmsAllowed();
}
