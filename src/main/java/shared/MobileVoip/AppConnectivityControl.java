/*
 * Bridges the engine's Connections singleton to Android. The engine starts TCP, UDP and SSL
 * connections, DNS queries and web requests by id, and each one gets a worker thread registered in
 * one of three Hashtables. The workers report back through the I* callbacks, which drop the id
 * from its table and forward the result to Connections. Start registers a connectivity receiver
 * that asks the engine for a fast reconnect when the network type changes. Stop unregisters it,
 * cancels every pending id and drops the Wi-Fi lock. Calls into Connections are made while holding
 * the CLock singleton.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Connections.Connections;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.Hashtable;

import shared.Connections.Private.CAsyncSslThread;
import shared.Connections.Private.CAsyncTcpThread;
import shared.Connections.Private.CDnsThread;
import shared.Connections.Private.CSyncUdpThread;
import shared.Web.IWebRequest;
import shared.Web.Private.CWebRequestThread;

/**
 * The engine's connections: each TCP, UDP and SSL connection, DNS query and web request runs on its
 * own thread, keyed by the engine's id, and every result is handed on to the engine's Connections.
 * Also follows the phone's connectivity and holds the Wi-Fi lock during calls.
 */
public class AppConnectivityControl implements ConnectivityControl, IWebRequest
{
	private Context mContext;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * The network type last seen; the receiver compares each broadcast against it so only real
	 * changes reach the engine.
	 */
	private EInternetConnectionType mConnectionType;
	/**
	 * Guards registerReceiver and unregisterReceiver so Start and Stop can each be called
	 * repeatedly; unregistering a receiver that is not registered would throw.
	 */
	private boolean mStarted = false;

	/**
	 * Maps a connection id to its worker, which is a CAsyncTcpThread, CSyncUdpThread or
	 * CAsyncSslThread, so Cancel and Write pick the class by instanceof. An entry lives from the
	 * start call until a cancel, close or error removes it.
	 */
	private Hashtable<Integer, Object> mConnections = new Hashtable<Integer, Object>();
	private Hashtable<Integer, CDnsThread> mDnsQueries = new Hashtable<Integer, CDnsThread>();
	private Hashtable<Integer, CWebRequestThread> mWebRequests = new Hashtable<Integer, CWebRequestThread>();

	public AppConnectivityControl(Context context)
	{
		mContext = context;
		WifiManager cWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiLock = cWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileVoip");
		// Calls release the lock more often than they take it, so it is not counted.
		mWifiLock.setReferenceCounted(false);
	}

	/**
	 * On a change it records the new type, marks a fast reconnect, and requests a reconnect only
	 * when a data connection is up; losing the network (type None) only sets the fast-reconnect
	 * flag.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			EInternetConnectionType eType = IConnectionsGetCurrentInternetConnectionType();
			// The sticky broadcast delivered at registration repeats the known state.
			if (eType != mConnectionType)
			{
				EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Connection changed: " + mConnectionType + " -> " + eType);
				mConnectionType = eType;
				CLock.getInstance().myLock();
				Connections.getInstance().SetFastReconnect();
				CLock.getInstance().myUnlock();
				CheckConnectivity();
			}
		}
	};

	@Override
	public void Start()
	{
		if (!mStarted)
		{
			mStarted = true;
			// Seeded here rather than in the constructor, so each Start compares against the
			// network as it is now.
			mConnectionType = IConnectionsGetCurrentInternetConnectionType();
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Connection: " + mConnectionType);
			mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	@Override
	public void Stop()
	{
		if (mStarted)
		{
			mStarted = false;
			mContext.unregisterReceiver(mConnectivityReceiver);
		}
		CLock.getInstance().myLock();
		// Ids are copied to an array first because each cancel removes its id from the Hashtable,
		// which would break an iteration over the live key set; all cancels run as one block under
		// CLock.
		for (Integer iId : mConnections.keySet().toArray(new Integer[0]))
			IConnectionsCancelConnection(iId);
		for (Integer iId : mDnsQueries.keySet().toArray(new Integer[0]))
			IConnectionsCancelDnsQuery(iId);
		for (Integer iId : mWebRequests.keySet().toArray(new Integer[0]))
			IConnectionsCancelWebRequest(iId);
		CLock.getInstance().myUnlock();
		ReleaseWifiLock();
	}

	/**
	 * Nudges the engine to connect again when the phone has a data connection.
	 */
	@Override
	public void CheckConnectivity()
	{
		Debug.Trace(this, "CheckConnectivity");
		if (IConnectionsIsDataConnectionAvailable())
		{
			CLock.getInstance().myLock();
			Connections.getInstance().ReconnectRequest();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public EInternetConnectionType GetInternetConnectionType()
	{
		return IConnectionsGetCurrentInternetConnectionType();
	}

	@Override
	public void GetWifiLock()
	{
		mWifiLock.acquire();
	}

	@Override
	public void ReleaseWifiLock()
	{
		// Stop calls this whether or not a call took the lock, so a lock that is not held is left
		// alone.
		if (mWifiLock.isHeld())
			mWifiLock.release();
	}

	private NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager cManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cManager.getActiveNetworkInfo();
	}

	@Override
	public EInternetConnectionType IConnectionsGetCurrentInternetConnectionType()
	{
		NetworkInfo cInfo = getActiveNetworkInfo();
		// A network that exists but is still connecting counts as None; any connected type other
		// than Wi-Fi is reported as Mobile.
		if (cInfo == null || !cInfo.isConnected())
			return EInternetConnectionType.None;
		return cInfo.getType() == ConnectivityManager.TYPE_WIFI ? EInternetConnectionType.Wifi : EInternetConnectionType.Mobile;
	}

	@Override
	public boolean IConnectionsIsDataConnectionAvailable()
	{
		NetworkInfo cInfo = getActiveNetworkInfo();
		return cInfo != null && cInfo.isConnected();
	}

	/**
	 * Empty when the phone is not on Wi-Fi.
	 */
	@Override
	public String IConnectionsGetCurrentWifiSsid()
	{
		if (IConnectionsGetCurrentInternetConnectionType() != EInternetConnectionType.Wifi)
			return "";
		WifiInfo cInfo = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return cInfo == null ? "" : cInfo.getSSID();
	}

	@Override
	public boolean IConnectionsStartUdpConnection(int iConnectionId, String sHost, int iPort)
	{
		Debug.Trace(this, "IConnectionsStartUdpConnection %d %s:%d", iConnectionId, sHost, iPort);
		CSyncUdpThread cThread = new CSyncUdpThread(iConnectionId, this, null, sHost, iPort);
		// Registered before the thread starts, so a close or error callback that arrives at once
		// removes this entry instead of running first and leaving it behind; the same holds for
		// TCP and SSL below.
		mConnections.put(iConnectionId, cThread);
		new Thread(cThread).start();
		return true;
	}

	@Override
	public boolean IConnectionsStartTcpConnection(int iConnectionId, String sHost, int iPort)
	{
		Debug.Trace(this, "IConnectionsStartTcpConnection %d %s:%d", iConnectionId, sHost, iPort);
		CAsyncTcpThread cThread = new CAsyncTcpThread(iConnectionId, this, null, sHost, iPort);
		mConnections.put(iConnectionId, cThread);
		new Thread(cThread).start();
		return true;
	}

	@Override
	public boolean IConnectionsStartSslConnection(int iConnectionId, String sHost, int iPort, String sServiceName)
	{
		Debug.Trace(this, "IConnectionsStartSslConnection %d %s:%d %s", iConnectionId, sHost, iPort, sServiceName);
		CAsyncSslThread cThread = new CAsyncSslThread(iConnectionId, this, sHost, iPort, sServiceName);
		mConnections.put(iConnectionId, cThread);
		new Thread(cThread).start();
		return true;
	}

	/**
	 * The connection ends without any further result.
	 */
	@Override
	public void IConnectionsCancelConnection(int iConnectionId)
	{
		// Removed before Cancel, so any callback the thread still makes finds no entry; an unknown
		// or finished id yields null and nothing happens.
		Object cThread = mConnections.remove(iConnectionId);
		if (cThread instanceof CAsyncTcpThread)
			((CAsyncTcpThread) cThread).Cancel();
		else if (cThread instanceof CSyncUdpThread)
			((CSyncUdpThread) cThread).Cancel();
		else if (cThread instanceof CAsyncSslThread)
			((CAsyncSslThread) cThread).Cancel();
	}

	@Override
	public void IConnectionsSendData(int iConnectionId, byte[] arrData, int iLength)
	{
		Object cThread = mConnections.get(iConnectionId);
		// Only the first iLength bytes are copied, so the caller may reuse arrData once this
		// returns: with a 1500-byte arrData and iLength 200 the thread gets a 200-byte array. Data
		// for an id with no thread is dropped.
		byte[] abData = Arrays.copyOf(arrData, iLength);
		if (cThread instanceof CAsyncTcpThread)
			((CAsyncTcpThread) cThread).Write(abData);
		else if (cThread instanceof CSyncUdpThread)
			((CSyncUdpThread) cThread).Write(abData);
		else if (cThread instanceof CAsyncSslThread)
			((CAsyncSslThread) cThread).Write(abData);
	}

	/**
	 * Hands the mail to the phone's mail app; the result says whether one took it.
	 */
	@Override
	public boolean IConnectionsStartMail(int iMailId, String sTo, String sSubject, String sText)
	{
		Intent iIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sTo));
		iIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
		iIntent.putExtra(Intent.EXTRA_TEXT, sText);
		iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The engine's result is delivered within this call, under CLock, before it returns; the
		// return value is true either way.
		CLock.getInstance().myLock();
		try
		{
			mContext.startActivity(iIntent);
			Connections.getInstance().ConnectionMailResultOk(iMailId);
		}
		catch (ActivityNotFoundException e)
		{
			// startActivity raises this when no app handles the mailto intent; its text becomes
			// the engine's error.
			Connections.getInstance().ConnectionMailResultError(iMailId, e.toString());
		}
		CLock.getInstance().myUnlock();
		return true;
	}

	/**
	 * A mail is handed over at once, so there is nothing left to cancel.
	 */
	@Override
	public void IConnectionsCancelMail(int iMailId)
	{
	}

	@Override
	public boolean IConnectionsStartWebRequest(int iRequestId, String sAddress)
	{
		CWebRequestThread cThread = new CWebRequestThread(iRequestId, this, sAddress);
		// Registered before the thread starts for the same reason as connections;
		// IWebRequestResult or a cancel removes the entry.
		mWebRequests.put(iRequestId, cThread);
		new Thread(cThread).start();
		return true;
	}

	@Override
	public void IConnectionsCancelWebRequest(int iRequestId)
	{
		// Cancel runs only for a request still in the table; a finished one was already removed by
		// its result.
		CWebRequestThread cThread = mWebRequests.remove(iRequestId);
		if (cThread != null)
			cThread.Cancel();
	}

	@Override
	public boolean IConnectionsDnsQuery(int iQueryId, String sDnsName)
	{
		CDnsThread cThread = new CDnsThread(iQueryId, this, sDnsName);
		mDnsQueries.put(iQueryId, cThread);
		new Thread(cThread).start();
		return true;
	}

	@Override
	public void IConnectionsCancelDnsQuery(int iQueryId)
	{
		CDnsThread cThread = mDnsQueries.remove(iQueryId);
		if (cThread != null)
			cThread.Cancel();
	}

	/**
	 * The whole body arrives; a failed request reaches the engine as body length -1.
	 */
	@Override
	public void IWebRequestResult(int iClientReference, int iResultCode, byte[] abData, int iDataLength)
	{
		mWebRequests.remove(iClientReference);
		// A negative length is clamped to 0, and result code -1 replaces the body length with -1:
		// code -1 with length -5 reaches the engine as (-1, data, 0), code 200 with 512 bytes as
		// (512, data, 512).
		int iLength = Math.max(iDataLength, 0);
		Connections.getInstance().ConnectionResultWebResponseData(iClientReference, iResultCode == -1 ? -1 : iLength, abData, iLength);
	}

	@Override
	public void IDnsSucces(int iClientReference, String sHostname, String sIpAddress)
	{
		// Both DNS outcomes remove the query first, so a later cancel of this id finds nothing.
		mDnsQueries.remove(iClientReference);
		Connections.getInstance().DnsQueryResultOk(iClientReference, sHostname, sIpAddress);
	}

	@Override
	public void IDnsError(int iClientReference, String sHostname, String sError)
	{
		mDnsQueries.remove(iClientReference);
		Connections.getInstance().DnsQueryResultError(iClientReference, sHostname, sError);
	}

	@Override
	public void IAsyncTcpConnectionConnected(int iClientReference)
	{
		Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iClientReference);
	}

	@Override
	public void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength)
	{
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iClientReference, abBuffer, iDataLength);
	}

	@Override
	public void IAsyncTcpConnectionClosed(int iClientReference)
	{
		mConnections.remove(iClientReference);
		// A normal close is passed as error code 0; TCP and SSL share these engine results, so the
		// SSL callbacks below just forward here.
		Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iClientReference, 0);
	}

	/**
	 * The thread reports only a text, so the engine gets -1 as the socket error and no secure
	 * error.
	 */
	@Override
	public void IAsyncTcpConnectionError(int iClientReference, String sError)
	{
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Connection " + iClientReference + " failed: " + sError);
		mConnections.remove(iClientReference);
		Connections.getInstance().ConnectionResultTcpSslConnectionError(iClientReference, -1, 0);
	}

	@Override
	public void IAsyncSslConnectionConnected(int iClientReference)
	{
		IAsyncTcpConnectionConnected(iClientReference);
	}

	@Override
	public void IAsyncSslConnectionData(int iClientReference, byte[] abBuffer, int iDataLength)
	{
		IAsyncTcpConnectionData(iClientReference, abBuffer, iDataLength);
	}

	@Override
	public void IAsyncSslConnectionClosed(int iClientReference)
	{
		IAsyncTcpConnectionClosed(iClientReference);
	}

	@Override
	public void IAsyncSslConnectionError(int iClientReference, String sError)
	{
		IAsyncTcpConnectionError(iClientReference, sError);
	}

	/**
	 * The engine takes no UDP result but data, so a UDP connection's start is only traced.
	 */
	@Override
	public void IAsyncUdpConnectionConnected(int iClientReference)
	{
		Debug.Trace(this, "IAsyncUdpConnectionConnected %d", iClientReference);
	}

	@Override
	public void IAsyncUdpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength)
	{
		Connections.getInstance().ConnectionResultUdpConnectionData(iClientReference, abBuffer, iDataLength);
	}

	@Override
	public void IAsyncUdpConnectionClosed(int iClientReference)
	{
		// The engine gets no close or error notice for UDP; only the table entry is dropped.
		mConnections.remove(iClientReference);
	}

	@Override
	public void IAsyncUdpConnectionError(int iClientReference, String sError)
	{
		EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Connection " + iClientReference + " failed: " + sError);
		mConnections.remove(iClientReference);
	}
}
