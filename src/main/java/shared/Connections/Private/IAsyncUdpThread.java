/*
 * The UDP counterpart of IAsyncTcpThread: data with its valid length, then closed.
 */
package shared.Connections.Private;

/**
 * What CAsyncUdpListenThread reports to the thread that owns the socket.
 */
public interface IAsyncUdpThread {
	public void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength);
	public void IAsyncUdpThreadClosed();
}
