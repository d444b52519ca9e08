/*
 * Calls CDnsThread.run on the test thread, so each lookup has reported through IDns before the
 * next line runs. localhost must succeed and a malformed name must report an error, in that order.
 */
package shared.Connections.Private;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import shared.Connections.IDns;

public class CDnsThreadTest
{
	@Test
	public void reportsTheAddressOrTheError() throws Exception
	{
		final List<String> results = new ArrayList<String>();
		IDns listener = new IDns()
		{
			public void IDnsSucces(int iClientReference, String sHostname, String sIpAddress) { results.add(iClientReference + " " + sHostname + " " + sIpAddress); }
			public void IDnsError(int iClientReference, String sHostname, String sError) { results.add(iClientReference + " " + sHostname + " error"); }
		};
		new CDnsThread(1, listener, "localhost").run();
		// An unclosed IPv6 literal fails without asking any name server.
		new CDnsThread(2, listener, "[::1").run();

		assertEquals(2, results.size());
		String[] asFirst = results.get(0).split(" ");
		assertEquals("1 localhost", asFirst[0] + " " + asFirst[1]);
		assertTrue(InetAddress.getByName(asFirst[2]).isLoopbackAddress());
		assertEquals("2 [::1 error", results.get(1));
	}
}
