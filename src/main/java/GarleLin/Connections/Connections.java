/*
 * Wraps a native connection layer in one lazily created Connections object, whose native Init runs
 * right after construction. Test connection server settings go to native code as ten separate
 * arguments and come back through ten one-element arrays; TestConnectionServer bundles them on the
 * Java side. The other native methods request reconnects or deliver results for TCP/SSL and UDP
 * connections, mails, web requests and DNS queries. Each of these results is keyed by an integer
 * id.
 */
package GarleLin.Connections;

public class Connections 
{
	private static Connections m_cInstance = null;
	
	//Private singleton constructor
	private Connections()
	{
	}
	
	public static Connections getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new Connections();
			// Init runs only on the call that creates the instance, so later getInstance calls do
			// not run it again; its int result is not kept here.
			m_cInstance.Init();
		}
		return m_cInstance;
	}
	
	public void SetTestConnectionServer(TestConnectionServer pTestConnectionServer)
	{
		// Unpacks the object field by field into the ten-argument overload. A null argument throws
		// NullPointerException on the first field access.
		SetTestConnectionServer(
	    		pTestConnectionServer.use_custom_settings,
	    		pTestConnectionServer.address,
	    		pTestConnectionServer.overrule_address,
	    		pTestConnectionServer.port,
	            pTestConnectionServer.overrule_port,
	            pTestConnectionServer.vtpProxy,
	            pTestConnectionServer.overrule_vtpProxy,
	            pTestConnectionServer.ssl,
	            pTestConnectionServer.vtp,
	            pTestConnectionServer.overrule_ssl_vtp);
	}
	
	public void SetTestConnectionServer(
	    		boolean use_custom_settings,
	    		String address,
	    		boolean overrule_address,
	    		int port,
	            boolean overrule_port,
	            String vtpProxy,
	            boolean overrule_vtpProxy,
	            boolean ssl,
	            boolean vtp,
	            boolean overrule_ssl_vtp)
	{
		// Forwards the values unchanged to the private native setter. The argument order must
		// match the native signature exactly, because several neighbouring parameters share a type
		// and a swap would still compile.
		setTestConnectionServer(use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy,overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp);
	}
	
	public TestConnectionServer GetTestConnectionServer()
	{
		// Java passes primitives and strings by value, so each value is wrapped in a one-element
		// array that the native getter can write into. After the call, index 0 holds the result.
		boolean use_custom_settings[] = new boolean[1];
	    String address[] = new String[1];
	    boolean overrule_address[] = new boolean[1];
	    int port[] = new int[1];
	    boolean overrule_port[] = new boolean[1];
	    String vtpProxy[] = new String[1]; 
	    boolean overrule_vtpProxy[] = new boolean[1];
	    boolean ssl[] = new boolean[1];
	    boolean vtp[] = new boolean[1];
	    boolean overrule_ssl_vtp[] = new boolean[1];
		
	    getTestConnectionServer(use_custom_settings,
	    		address,
	    		overrule_address,
	    		port,
	            overrule_port,
	            vtpProxy,
	            overrule_vtpProxy,
	            ssl,
	            vtp,
	            overrule_ssl_vtp);
	     
	    
	    // TestConnectionServer is a non-static inner class, so it is created here bound to this
	    // Connections instance.
	    TestConnectionServer oTest = new TestConnectionServer();
	    
	    oTest.use_custom_settings = use_custom_settings[0];
	    oTest.address = address[0];
	    oTest.overrule_address = overrule_address[0];
	    oTest.port = port[0];
	    oTest.overrule_port = overrule_port[0];
	    oTest.vtpProxy = vtpProxy[0];
	    oTest.overrule_vtpProxy = overrule_vtpProxy[0];
	    oTest.ssl = ssl[0];
	    oTest.vtp = vtp[0];
	    oTest.overrule_ssl_vtp = overrule_ssl_vtp[0];
	    
		return oTest;
	}
	
	/*Native functions*/
	public native int  Init ();
	public native void SetFastReconnect ();
	public native void ReconnectRequest ( );

	private native void getTestConnectionServer ( 
	               boolean[] use_custom_settings,
	               String[] address,
	               boolean[] overrule_address,
	                          int[] port,
	               boolean[] overrule_port,
	               String[] vtpProxy, 
	               boolean[] overrule_vtpProxy,
	                          boolean[] ssl,
	                          boolean[] vtp,
	               boolean[] overrule_ssl_vtp );
	
	private native void setTestConnectionServer ( 
			boolean bUseCustomSettings ,
			String sAddress,
			boolean bOverruleAddress,
            int iPort,
            boolean bOverrulePort,
            String sVtpProxy,
            boolean bOverruleVtpProxy,
            boolean bSsl,
            boolean bVtp,
            boolean bOverruleSslVtp
			);
	
/* Call In Functions */
    public native void ConnectionResultTcpSslConnectionConnected ( 
        int iConnectionId 
        );

    public native void ConnectionResultTcpSslConnectionData ( 
        int iConnectionId,
        byte[] data,
        int iLength
        );

    public native void ConnectionResultTcpSslConnectionClosed ( 
        int iConnectionId,
        int iReason
        );

    public native void ConnectionResultTcpSslConnectionError ( 
        int iConnectionId,
        int iSocketError,
        int iSecureError
        );

    public native void ConnectionResultUdpConnectionData ( 
        int iConnectionId,
        byte[] data,
        int iLength
        );

    public native void ConnectionMailResultOk ( 
        int iMailId 
        );

    public native void ConnectionMailResultError ( 
        int iMailId,
        String sErrorReason
        );

    public native void ConnectionResultWebResponseData ( 
        int iRequestId,
        int iBodyLength,
        byte[] data,
        int iDataLength
        );

    public native void DnsQueryResultOk ( 
        int iQueryId,
        String sDnsName,
        String sIpAddress
        );

    public native void DnsQueryResultError ( 
        int iQueryId,
        String sDnsName,
        String sError
        );

    /**
     * Holds the same ten values, in the same order, that setTestConnectionServer takes and
     * getTestConnectionServer fills.
     */
    public class TestConnectionServer
    {
    	public boolean use_custom_settings;
	    public String address;
	    public boolean overrule_address;
	    public int port;
	    public boolean overrule_port;
	    public String vtpProxy; 
	    public boolean overrule_vtpProxy;
	    public boolean ssl;
	    public boolean vtp;
	    public boolean overrule_ssl_vtp;    	
    }
}
