// Stands in for the native side of GarleLin.P2P.P2P: a session to one of the engine's VoIP users wakes their device,
// rings and is accepted; to any other number it ends with UserNotFound. Ending a session reports its statistics.
// incomingSession plays a VoIP user calling this phone.
package stubs.engine;

import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = P2P.class, isInAndroidSdk = false)
public class ShadowP2P
{
	private static final IP2P.SessionType CALL = IP2P.SessionType.sessionTypeCall;
	/**
	 * Running sessions by reference: the other party's number, and which of them were accepted.
	 */
	private static final Map<Integer, String> sSessions = new ConcurrentHashMap<Integer, String>();
	private static final Set<Integer> sAccepted = ConcurrentHashMap.newKeySet();

	@Implementation
	protected int StartCallSession(int[] iSystemReference, final String sBNummer, final String sInformation)
	{
		if (Engine.sLoggedOn == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		final int reference = Engine.newReference(iSystemReference);
		sSessions.put(reference, sBNummer);
		Engine.post(() ->
		{
			if (!sSessions.containsKey(reference))
				return;
			if (!Engine.VOIP_USERS.contains(Engine.clean(sBNummer)))
			{
				sSessions.remove(reference);
				IP2P.SessionResult result = IP2P.SessionResult.UserNotFound;
				Engine.sP2P.IP2PEndSession(reference, CALL, sBNummer, result, result.toString());
				Engine.sP2P.IP2PCallStatistics(CALL, sBNummer, "", result);
				return;
			}
			Engine.sP2P.IP2PSessionServerInformation(reference, CALL, sBNummer, "wakingupdevices");
			Engine.sP2P.IP2PSessionAlerting(reference, CALL, sBNummer, sInformation);
			sAccepted.add(reference);
			ShadowMedia.start();
			Engine.sP2P.IP2PSessionAccepted(reference, CALL, sBNummer, sInformation);
		});
		return 0;
	}

	/**
	 * A VoIP user calls this phone: the engine offers the logged-on app an incoming session from that number.
	 */
	public static void incomingSession(final String sOtherParty)
	{
		Engine.post(() ->
		{
			if (Engine.sLoggedOn == null || !Engine.VOIP_USERS.contains(Engine.clean(sOtherParty)))
				return;
			int reference = Engine.newReference(new int[1]);
			sSessions.put(reference, sOtherParty);
			Engine.sP2P.IP2PIncommingSession(reference, CALL, sOtherParty, "", "");
		});
	}

	private static int end(final int reference, final IP2P.SessionResult unaccepted)
	{
		final String number = sSessions.remove(reference);
		if (number == null)
			return Engine.ERROR_UNKNOWN_REFERENCE;
		Engine.post(() ->
		{
			boolean accepted = sAccepted.remove(reference);
			if (accepted)
				ShadowMedia.stop();
			Engine.sP2P.IP2PCallStatistics(CALL, number, "", accepted ? IP2P.SessionResult.Accepted : unaccepted);
		});
		return 0;
	}

	@Implementation
	protected int EndSession(int iSystemReference, String sInformation)
	{
		return end(iSystemReference, IP2P.SessionResult.Unspecified);
	}

	@Implementation
	protected int EndSession(int iSystemReference, int iCallResult, String sInformation)
	{
		boolean busy = IP2P.CallResult.parse(iCallResult) == IP2P.CallResult.callResultBusy;
		return end(iSystemReference, busy ? IP2P.SessionResult.Busy : IP2P.SessionResult.Unspecified);
	}

	@Implementation
	protected int AcceptSession(int iSystemReference, String sInformation)
	{
		if (!sSessions.containsKey(iSystemReference))
			return Engine.ERROR_UNKNOWN_REFERENCE;
		sAccepted.add(iSystemReference);
		Engine.post(ShadowMedia::start);
		return 0;
	}

	@Implementation
	protected int RejectSession(int iSystemReference, String sInformation)
	{
		return end(iSystemReference, IP2P.SessionResult.Reject);
	}
}
