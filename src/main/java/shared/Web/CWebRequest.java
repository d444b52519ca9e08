/*
 * Lazily creates one shared instance under a class lock. Get returns at once and starts a new
 * thread for each call, so requests run in parallel and answer in no fixed order.
 */
package shared.Web;

import shared.Web.Private.CWebRequestThread;

/**
 * Starts HTTP GETs, each on its own CWebRequestThread, which reports once to the given callback
 * under CLock.
 */
public class CWebRequest {
	private static CWebRequest m_cInstance = null;

	private CWebRequest() {
	}

	public static synchronized CWebRequest Instance() {
		if(m_cInstance == null)
			m_cInstance = new CWebRequest();
		return m_cInstance;
	}

	public void Get(int iClientReference, String sUrl, IWebRequest itfWebRequest) {
		new Thread(new CWebRequestThread(iClientReference, itfWebRequest, sUrl)).start();
	}
}
