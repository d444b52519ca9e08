package shared.MobileVoip;

import GarleLin.Connections.Connections;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-local: keeps the connection results that reach the engine, and points the test connection
 * server at a loopback port.
 */
@Implements(Connections.class)
public class ShadowConnections
{
	static final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	static int testServerPort;

	@Implementation
	protected void ConnectionResultTcpSslConnectionConnected(int iConnectionId) { results.add("connected " + iConnectionId); }

	@Implementation
	protected void ConnectionResultTcpSslConnectionData(int iConnectionId, byte[] data, int iLength) { results.add("data " + iConnectionId + " " + new String(data, 0, iLength)); }

	@Implementation
	protected void ConnectionResultTcpSslConnectionClosed(int iConnectionId, int iReason) { results.add("closed " + iConnectionId + " " + iReason); }

	@Implementation
	protected void DnsQueryResultOk(int iQueryId, String sDnsName, String sIpAddress) { results.add("dns " + iQueryId + " " + sDnsName + " " + sIpAddress); }

	@Implementation
	protected void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port,
			String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp)
	{
		address[0] = "127.0.0.1";
		port[0] = testServerPort;
	}
}
