/*
 * The answer carries the host name that was asked for and, on success, its address as text.
 */
package shared.Connections;

/**
 * Receives the outcome of one CDnsThread lookup, under CLock.
 */
public interface IDns {
	public void IDnsSucces(int iClientReference, String sHostname, String sIpAddress);
	public void IDnsError(int iClientReference, String sHostname, String sError);
}
