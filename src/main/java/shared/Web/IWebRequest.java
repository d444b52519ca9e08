/*
 * Callback a web request uses to return status and body.
 */
package shared.Web;

public interface IWebRequest {
	public void IWebRequestResult (int iClientReference, final int iResultCode, byte[] abData, final int iDataLength);
}
