/*
 * Each call carries the client's reference; only abBuffer's first iDataLength bytes are valid, and
 * they must be copied to outlive the call.
 */
package shared.Connections;

/**
 * Receives the events of one TCP connection, under CLock. The data buffer is reused by the next
 * receive.
 */
public interface IAsyncTcp {
	public void IAsyncTcpConnectionConnected(int iClientReference);
	public void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength);
	public void IAsyncTcpConnectionClosed(int iClientReference);
	public void IAsyncTcpConnectionError(int iClientReference, String sError);
}
