/*
 * The UDP counterpart of IAsyncTcpClosed, keyed by the client's reference.
 */
package shared.Connections.Private;

/**
 * Tells the owner of a CSyncUdpThread that the thread is finished with its connection.
 */
public interface IAsyncUdpClosed {
	public void IAsyncUdpClosedConnectionClosed(int iClientReference);
}
