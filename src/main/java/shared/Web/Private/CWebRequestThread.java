/*
 * Fetches a URL with HTTP GET in a Runnable meant for its own thread, then hands the final status
 * code and body to an IWebRequest listener along with the caller's reference number. The run
 * method drives Get and turns any thrown error into a result code of -1 with zero data. Every
 * callback is made while holding the shared CLock lock, and only if Cancel has not cleared the
 * listener first.
 */
package shared.Web.Private;

import GarleLin.CLock;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import shared.Web.IWebRequest;

public class CWebRequestThread implements Runnable {
	private int			m_iClientReference;
	private IWebRequest	m_itfWebRequest;
	private String		m_sUrl;	
	/**
	 * This reused 4096-byte chunk holds each body read; the error callback passes it with a length
	 * of 0.
	 */
	byte[]				m_abBuffer;
	
	public CWebRequestThread (int iClientReference, final IWebRequest itfWebRequest, final String sUrl) {
		m_iClientReference	= iClientReference;
		m_itfWebRequest		= itfWebRequest;
		m_sUrl				= sUrl;
		m_abBuffer			= new byte[4096];
	}
	
	/**
	 * This only drops the listener, so later results are discarded; the request itself keeps
	 * running to its end.
	 */
	public void Cancel () {
		m_itfWebRequest	= null;
	}

	public void run () { try {
		Get ();
	} catch (Throwable e) {
		Log.e ("MobileVoip", "", e);
		
		// Failures reach the listener as code -1 under the same lock as successful results,
		// including a redirect that has no Location header.
		CLock.getInstance ().myLock ();
		try {
			if (m_itfWebRequest != null) {
				m_itfWebRequest.IWebRequestResult (m_iClientReference, -1, m_abBuffer, 0);
			}
		} finally {
			CLock.getInstance ().myUnlock ();
		}
	}}

	public void Get () throws URISyntaxException, ClientProtocolException, IOException {
        final AndroidHttpClient client          = AndroidHttpClient.newInstance ("Android");
        // The client is closed however the request ends.
        try {
        org.apache.http.client.methods.HttpGet hrqRequest   = new org.apache.http.client.methods.HttpGet (new URI (m_sUrl));     
        boolean                                bLoop;
        HttpResponse                           res;
        InputStream                            data;
        ByteArrayOutputStream                  cBody;
        String                                 sNewUrl;    
        int                                    iDataLen = 0;
        int                                    iResult  = 0;
            
        // follow 301, 302 and 303 redirects
        do { bLoop = false;
            res  = client.execute (hrqRequest);
            data = res.getEntity ().getContent ();
            
            // The body is read to its end, which also frees the connection for the next request.
            cBody = new ByteArrayOutputStream ();
            while ((iDataLen = data.read (m_abBuffer)) != -1)
                cBody.write (m_abBuffer, 0, iDataLen);
            iResult  = res.getStatusLine ().getStatusCode ();
            
            // The new Location replaces the request and the loop repeats, so only the last
            // response's status and body are reported.
            if ((iResult == 302) || (iResult == 301) || (iResult == 303)) {
                sNewUrl    = res.getHeaders ("Location") [0].getValue ();            
                hrqRequest = new org.apache.http.client.methods.HttpGet (new URI (sNewUrl));
                bLoop      = true;
            }
        } while (bLoop);
            
        CLock.getInstance ().myLock ();
        try {
            if (m_itfWebRequest != null) {
                m_itfWebRequest.IWebRequestResult (m_iClientReference, iResult, cBody.toByteArray (), cBody.size ());
            }					
        } finally {
            CLock.getInstance ().myUnlock ();
        }
        
        } finally {
        client.close ();
        }
	}
}
