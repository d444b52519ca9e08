// Stands in for the native side of GarleLin.Connections.Connections: what the app's connections hand the engine
// (results of connections, mails, web requests and DNS queries, reconnect requests) is kept in RECEIVED, one line
// each, for a run to read back; the test connection server's settings are kept and given back. A reconnect request
// with a data connection logs on again the user whose logon ran into NoInternet.
package stubs.engine;

import GarleLin.Connections.Connections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(value = Connections.class, isInAndroidSdk = false)
public class ShadowConnections
{
	public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

	private static Object[] sTestServer = { false, "", false, 0, false, "", false, false, false, false };

	private static void keep(Object... values)
	{
		StringBuilder line = new StringBuilder();
		for (Object value : values)
			line.append(line.length() == 0 ? "" : " ").append(value);
		RECEIVED.add(line.toString());
	}

	private static String text(byte[] data, int iLength)
	{
		return new String(data, 0, Math.max(iLength, 0), StandardCharsets.ISO_8859_1);
	}

	@Implementation
	protected int Init()
	{
		return 0;
	}

	@Implementation
	protected void SetFastReconnect()
	{
		keep("SetFastReconnect");
	}

	@Implementation
	protected void ReconnectRequest()
	{
		keep("ReconnectRequest");
		final String userName = Engine.sNoInternet;
		if (userName != null && Engine.sConnections.IConnectionsIsDataConnectionAvailable())
		{
			Engine.sNoInternet = null;
			Engine.post(() -> Engine.logon(userName));
		}
	}

	@Implementation
	protected void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address,
			int[] port, boolean[] overrule_port, String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl,
			boolean[] vtp, boolean[] overrule_ssl_vtp)
	{
		Object[] s = sTestServer;
		use_custom_settings[0] = (Boolean) s[0];
		address[0] = (String) s[1];
		overrule_address[0] = (Boolean) s[2];
		port[0] = (Integer) s[3];
		overrule_port[0] = (Boolean) s[4];
		vtpProxy[0] = (String) s[5];
		overrule_vtpProxy[0] = (Boolean) s[6];
		ssl[0] = (Boolean) s[7];
		vtp[0] = (Boolean) s[8];
		overrule_ssl_vtp[0] = (Boolean) s[9];
	}

	@Implementation
	protected void setTestConnectionServer(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress,
			int iPort, boolean bOverrulePort, String sVtpProxy, boolean bOverruleVtpProxy, boolean bSsl, boolean bVtp,
			boolean bOverruleSslVtp)
	{
		sTestServer = new Object[] { bUseCustomSettings, sAddress, bOverruleAddress, iPort, bOverrulePort, sVtpProxy,
				bOverruleVtpProxy, bSsl, bVtp, bOverruleSslVtp };
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionConnected(int iConnectionId)
	{
		keep("TcpSslConnectionConnected", iConnectionId);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionData(int iConnectionId, byte[] data, int iLength)
	{
		keep("TcpSslConnectionData", iConnectionId, text(data, iLength));
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionClosed(int iConnectionId, int iReason)
	{
		keep("TcpSslConnectionClosed", iConnectionId, iReason);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionError(int iConnectionId, int iSocketError, int iSecureError)
	{
		keep("TcpSslConnectionError", iConnectionId, iSocketError, iSecureError);
	}

	@Implementation
	protected void ConnectionResultUdpConnectionData(int iConnectionId, byte[] data, int iLength)
	{
		keep("UdpConnectionData", iConnectionId, text(data, iLength));
	}

	@Implementation
	protected void ConnectionMailResultOk(int iMailId)
	{
		keep("MailResultOk", iMailId);
	}

	@Implementation
	protected void ConnectionMailResultError(int iMailId, String sErrorReason)
	{
		keep("MailResultError", iMailId, sErrorReason);
	}

	@Implementation
	protected void ConnectionResultWebResponseData(int iRequestId, int iBodyLength, byte[] data, int iDataLength)
	{
		keep("WebResponseData", iRequestId, iBodyLength, text(data, iDataLength));
	}

	@Implementation
	protected void DnsQueryResultOk(int iQueryId, String sDnsName, String sIpAddress)
	{
		keep("DnsQueryResultOk", iQueryId, sDnsName, sIpAddress);
	}

	@Implementation
	protected void DnsQueryResultError(int iQueryId, String sDnsName, String sError)
	{
		keep("DnsQueryResultError", iQueryId, sDnsName, sError);
	}
}
