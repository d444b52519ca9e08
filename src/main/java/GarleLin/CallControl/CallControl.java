/*
 * Exposes one lazily created CallControl object whose native methods start calls, send DTMF, end
 * calls and report whether VoIP calls are allowed. The two-argument StartCall forwards to the
 * native three-argument one with a bitmask of -1.
 */
package GarleLin.CallControl;

public class CallControl
{
	private static CallControl m_cInstance = null;
	
	public final int Codec_G726 = 4;
	public final int Codec_iLBC = 7;
	public final int Codec_Silk_8khz = 9;
	public final int Codec_Silk_12khz = 10;
	public final int Codec_Silk_16khz = 11;
	public final int Codec_AMR_OA_12K2 = 12;
	public final int Codec_AMR_OA_10K2 = 13;
	public final int Codec_AMR_OA_7K95 = 14;
	public final int Codec_AMR_OA_7K4  = 15;
	public final int Codec_AMR_OA_6K7  = 16;
	public final int Codec_AMR_OA_5K9  = 17;
	public final int Codec_AMR_OA_5K15 = 18;
	public final int Codec_AMR_OA_4K75 = 19;
	
		
	/**
	 * In two's complement, -1 has every bit set, so passing it as the bitmask sets all bits
	 * instead of selecting one codec.
	 */
	private final int Codec_AllSupported = -1; 
	
	//Private singleton constructor
	private CallControl()
	{
	}
	
	public static CallControl getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CallControl();
		}
		return m_cInstance;
	}
	
	//Public inline functions
	public int StartCall(int[] iSystemReference,  String sBNummer)
	{
		return StartCall(iSystemReference, sBNummer, Codec_AllSupported);
	}
	
	//Native functions
	public native int StartCall(int[] iSystemReference,  String sBNummer, int iEnforcedBCodecBitMask);
	public native int SendDtmf(int iCallId, String sDtmf);
	public native int EndCall(int iCallId);
	public native boolean IsVoipCallAllowed();
}
