/*
 * Each call carries the reference given to CAsyncSslThread, so one receiver can serve several
 * connections; copy the first iDataLength bytes to keep them.
 */
package shared.Connections;

/**
 * Receives the events of one CAsyncSslThread connection, under CLock. The data buffer is reused by
 * the next receive.
 */
public interface IAsyncSsl {
	public void IAsyncSslConnectionConnected(int iClientReference);
	public void IAsyncSslConnectionData(int iClientReference, byte[] abBuffer, int iDataLength);
	public void IAsyncSslConnectionClosed(int iClientReference);
	public void IAsyncSslConnectionError(int iClientReference, String sError);
}
