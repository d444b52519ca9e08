/*
 * Passes requests on to Apache HttpClient; unlike Android's client, it logs no leak when an
 * instance is never closed.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Stands in for Android's AndroidHttpClient, which Android removed from its SDK. It hands requests
 * on to Apache HttpClient 4.5 set up as Android's was: the given user agent, redirects not
 * followed, 60 second connect and read timeouts. Only the members the app calls.
 */
public final class AndroidHttpClient
{
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client)
	{
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent)
	{
		RequestConfig config = RequestConfig.custom().setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
				.setSocketTimeout(SOCKET_OPERATION_TIMEOUT).build();
		return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).disableRedirectHandling()
				.setDefaultRequestConfig(config).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return mClient.execute(request);
	}

	public void close()
	{
		try
		{
			mClient.close();
		}
		catch (IOException e)
		{
		}
	}
}
