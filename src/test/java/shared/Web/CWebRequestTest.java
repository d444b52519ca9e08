/*
 * Tests CWebRequest.Get against the JDK's built-in HTTP server on loopback. A request to /old must
 * follow the 302 to /new and deliver the status and the full body. A request made after the server
 * has stopped must report -1 with no data.
 */
package shared.Web;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CWebRequestTest
{
	@Test
	public void getFollowsARedirectAndReportsStatusAndBodyOrFailure() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final String sBase = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/old", exchange -> {
			exchange.getResponseHeaders().add("Location", sBase + "/new");
			// A length of -1 sends the headers with no body, so the client gets only the redirect
			// and its Location.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		// A body longer than one read, which arrives whole.
		final String sBody = "welcome".repeat(1000);
		server.createContext("/new", exchange -> {
			byte[] abBody = sBody.getBytes();
			exchange.sendResponseHeaders(200, abBody.length);
			exchange.getResponseBody().write(abBody);
			exchange.close();
		});
		final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		// Math.max keeps a negative length, as on failure, from making the String constructor
		// throw.
		IWebRequest callback = (iClientReference, iResultCode, abData, iDataLength) ->
				results.add(iClientReference + " " + iResultCode + " " + new String(abData, 0, Math.max(iDataLength, 0)));

		server.start();
		try
		{
			// Reference 0 must come back unchanged with the result, as 3 does below.
			CWebRequest.Instance().Get(0, sBase + "/old", callback);
			assertEquals("0 200 " + sBody, results.poll(10, SECONDS));
		}
		finally
		{
			// stop(0) closes the listener without waiting for exchanges still in progress.
			server.stop(0);
		}
		// Nothing listens there any more: the request fails and reports -1 with no data.
		CWebRequest.Instance().Get(3, sBase + "/new", callback);
		assertEquals("3 -1 ", results.poll(10, SECONDS));
	}
}
