/*
 * StartCallSession writes a reference into its array. AcceptSession, RejectSession and EndSession
 * then act on the session under that reference.
 */
package GarleLin.P2P;

/**
 * App-to-app sessions; their progress comes through IP2P.
 */
public class P2P
{
	private static P2P m_cInstance = null;

	//Private singleton constructor
	private P2P()
	{
	}

	public static P2P getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new P2P();
		}
		return m_cInstance;
	}

	//Public inline functions
	public int EndSession(int iSystemReference, IP2P.CallResult eCallResult, String sInformation)
	{
		// Turns the enum into its id for the native overload; a null eCallResult makes getId throw
		// NullPointerException.
		return EndSession(iSystemReference, eCallResult.getId(), sInformation);
	}

	//Native functions
	public native int StartCallSession(int[] iSystemReference, String sBNummer, String sInformation);
	/**
	 * The native overload with no call result; the Java one above always passes one.
	 */
	public native int EndSession(int iSystemReference, String sInformation);
	public native int EndSession(int iSystemReference, int iCallResult, String sInformation);
	public native int AcceptSession(int iSystemReference, String sInformation);
	public native int RejectSession(int iSystemReference, String sInformation);
}
