/*
 * Same contract as IAsyncTcp for a UDP connection: the reference tells connections apart, and only
 * the first iDataLength bytes count.
 */
package shared.Connections;

/**
 * Receives the events of one UDP connection, under CLock. The data buffer is reused by the next
 * receive.
 */
public interface IAsyncUdp {
	public void IAsyncUdpConnectionConnected(int iClientReference);
	public void IAsyncUdpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength);
	public void IAsyncUdpConnectionClosed(int iClientReference);
	public void IAsyncUdpConnectionError(int iClientReference, String sError);
}
