// Stands in for the service's web site on this machine: a small HTTP server on loopback, started by the engine
// stand-in, whose /register address registers a user name unless it is taken (200, else 409), and whose /account
// address (the auto-login page) shows an account's balance.
package stubs.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class RegistrationServer
{
	private static String sAddress;

	/**
	 * The server's address, starting it on first use. The engine's thread starts it, so its own thread is a daemon
	 * too.
	 */
	static synchronized String address() throws IOException
	{
		if (sAddress == null)
		{
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", RegistrationServer::handle);
			server.start();
			sAddress = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		return sAddress;
	}

	static String encode(String value)
	{
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null) ? new String[0] : raw.split("&"))
		{
			String[] parts = pair.split("=", 2);
			query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
		}
		String user = query.getOrDefault("user", "");
		int status = 404;
		String body = "Not found";
		if (exchange.getRequestURI().getPath().equals("/register") && user.length() > 0)
		{
			Engine.Account account = new Engine.Account(user, query.get("password"), Integer.parseInt(query.getOrDefault("wxx", "-1")), 0);
			boolean free = Engine.ACCOUNTS.putIfAbsent(user.toLowerCase(Locale.US), account) == null;
			status = free ? 200 : 409;
			body = free ? "Registered " + user : "User name in use";
		}
		else if (exchange.getRequestURI().getPath().equals("/account") && Engine.ACCOUNTS.containsKey(user.toLowerCase(Locale.US)))
		{
			status = 200;
			body = String.format(Locale.US, "%s: %s %.2f", user, Engine.CURRENCY, Engine.ACCOUNTS.get(user.toLowerCase(Locale.US)).balance / 1E6);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
