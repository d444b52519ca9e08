/*
 * Combines connection, DNS and asynchronous TCP, UDP and SSL interfaces into one contract. It adds
 * start and stop, a connectivity check, a connection-type query and a Wi-Fi lock acquire/release
 * pair.
 */
package shared.MobileVoip;

import GarleLin.Connections.IConnections;

import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;

public interface ConnectivityControl extends 	IConnections, 
												IDns,
												IAsyncTcp,
												IAsyncUdp,
												IAsyncSsl 
{
	public void Start();
	public void CheckConnectivity();
	public EInternetConnectionType GetInternetConnectionType();
	public void GetWifiLock();
	public void ReleaseWifiLock();
	public void Stop();
}
