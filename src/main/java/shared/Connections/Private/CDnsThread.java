/*
 * Looks up one hostname on its own thread and reports the address text or an error to IDns while
 * holding the global CLock. Cancel() only clears the listener, so the lookup still finishes but
 * its result is dropped.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IDns;

public class CDnsThread implements Runnable {
	private int m_iClientReference;
	private IDns m_itfDns;
	private String m_sHostname;

	public CDnsThread(int iClientReference, IDns itfDns, String sHostname) {
		m_iClientReference = iClientReference;
		m_itfDns = itfDns;
		m_sHostname = sHostname;
	}

	public void Cancel() {
		m_itfDns = null;
	}

	@Override
	public void run() {
		try {
			// A failed lookup arrives as UnknownHostException, handled below with its text.
			InetAddress cINetAddress = InetAddress.getByName(m_sHostname);
			CLock.getInstance().myLock();
			if(m_itfDns != null) {
				if(cINetAddress != null)
					m_itfDns.IDnsSucces(m_iClientReference, m_sHostname, cINetAddress.getHostAddress());
				else
					m_itfDns.IDnsError(m_iClientReference, m_sHostname, "Could not resolve address");
			}
			CLock.getInstance().myUnlock();
		} 
		catch (UnknownHostException e) {
			CLock.getInstance().myLock();
			if(m_itfDns != null)
				m_itfDns.IDnsError(m_iClientReference, m_sHostname, e.toString());
			CLock.getInstance().myUnlock();
		}
	}
}
