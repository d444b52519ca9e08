/*
 * StartCall takes the two numbers and writes a reference into its array. EndCall and
 * GetInformation act on that reference, and IsPhone2PhoneAllowed reports whether the feature may
 * be used.
 */
package GarleLin.Phone2PhoneControl;

/**
 * Callback calls between two phone numbers; their progress comes through IPhone2PhoneControl.
 */
public class Phone2PhoneControl
{
	private static Phone2PhoneControl m_cInstance = null;

	//Private singleton constructor
	private Phone2PhoneControl()
	{
	}

	public static Phone2PhoneControl getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new Phone2PhoneControl();
		}
		return m_cInstance;
	}

	//Native functions
	public native int StartCall(int[] iSystemReference, String sANummer, String sBNummer);
	/**
	 * Takes the reference that StartCall wrote into its array.
	 */
	public native int EndCall(int iSystemReference);
	/**
	 * Null for an unknown reference.
	 */
	public native IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference);
	public native boolean IsPhone2PhoneAllowed();
}
