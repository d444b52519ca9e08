/*
 * CAsyncSslThread implements it; data calls share one buffer, and closed comes after the last.
 */
package shared.Connections.Private;

/**
 * What CAsyncTcpListenThread reports to the thread that owns the socket.
 */
public interface IAsyncTcpThread {
	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength);
	public void IAsyncTcpThreadClosed();
}
