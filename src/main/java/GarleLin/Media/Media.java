package GarleLin.Media;

/**
 * Media handling for the phone.
 */
public class Media {
	private static Media m_cInstance = null;

	/**
	 * Class constructor. Singelton from getInstance function.
	 */
    private Media()
    {
    }

    /**
     * Get instance of class.
     * @return Instance of class.
     */
    public static Media getInstance()
    {
    	// Native Init runs only once, when the first instance is created. Later calls return that
    	// same object without calling Init again.
    	if (m_cInstance == null)
    	{
    		m_cInstance = new Media();
    		m_cInstance.Init();
    	}
    	
    	return m_cInstance;
    }
    
    /**
     * Native methods need their library loaded before the first call, or the JVM throws
     * UnsatisfiedLinkError.
     */
    public native int Init();

    public native int  MicrophoneData(short[] aiSamples, int iSamplesPerFrame);
    public native void MuteMicrophone(boolean bMute);
    public native void GetSamplesForPlayer(int iSamplesPerFrame, short[] aiSamples);
    public native void SpeakerBufferPlayedEmptyDetected();
    public native int  GetEchoCancellerSamplesPerFrame();
    public native void SetEchoCancellerTraceMaxBufferSize(int iSizeInBytes);
    public native boolean GetEchoCancellerTraceFrame(short[] aiInputSamples, short[] aiOutputSamples);
}
