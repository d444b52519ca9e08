/*
 * The reference says which of the owner's connections has ended.
 */
package shared.Connections.Private;

/**
 * Tells the owner of a CAsyncTcpThread that the thread is finished with its connection.
 */
public interface IAsyncTcpClosed {
	public void IAsyncTcpClosedConnectionClosed(int iClientReference);
}
