/*
 * Declares peer-to-peer session callbacks for calls and chats, covering incoming, alerting,
 * accepted, error and end events, plus statistics and server information. Three enums translate
 * integer ids to constants. Every parse method falls back to a default constant instead of
 * throwing on an unlisted id. Only SessionType logs that fallback; the other two fall back
 * silently.
 */
package GarleLin.P2P;

import android.util.Log;

/**
 * Peer2Peer calling interface.
 */
public interface IP2P {
	public enum SessionType
	{
		sessionTypeCall(1),
		sessionTypeChat(2);

		private final int id;
		SessionType(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}

		/**
		 * Any id other than 1 or 2 is logged and treated as a call, so parse(3) gives
		 * sessionTypeCall. The initial assignment is overwritten on every path.
		 */
		static public SessionType parse(int enumId)
		{
			SessionType type = SessionType.sessionTypeCall;

			switch (enumId)
			{
			case 1:
				type = SessionType.sessionTypeCall;
				break;
			case 2:
				type = SessionType.sessionTypeChat;
				break;
			default:
				Log.e("Scydo", String.format("Invalid SessionType id %d, defaulting to sessionTypeCall", enumId));
				type = SessionType.sessionTypeCall;
			}
			return type;
		}
	}
	public enum SessionResult
	{
		Unspecified(0),
		Busy(1),
		Reject(2),
		NoCodecFound(3),
		AcceptedOtherDevice(4),
		NoProxyData(5),
		ProxyReleased(6),
		UserNotFound(7),
		ConnectionLost(8),
		Missed(9),
		Accepted(10);

		private final int id;

		SessionResult(int itemId)
		{
			id = itemId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * The fallback is silent: parse(11) or parse(-1) gives Unspecified with no log entry.
		 */
		static public SessionResult parse(int enumId)
		{
			SessionResult result;
			switch (enumId)
			{
			case 0: result = Unspecified; break;
			case 1: result = Busy; break;
			case 2: result = Reject; break;
			case 3: result = NoCodecFound; break;
			case 4: result = AcceptedOtherDevice; break;
			case 5: result = NoProxyData; break;
			case 6: result = ProxyReleased; break;
			case 7: result = UserNotFound; break;
			case 8: result = ConnectionLost; break;
			case 9: result = Missed; break;
			case 10: result = Accepted; break;

			default:
				result = Unspecified;
				break;
			}

			return result;
		}

		/**
		 * Returns readable text keyed on id rather than the constant name, e.g. Reject prints
		 * "Rejected" and AcceptedOtherDevice prints "Accepted at another device". Every constant's
		 * id has its own case, so the default branch is not reached through a constant.
		 */
		@Override
		public String toString()
		{
			String sResult;
			switch (id)
			{
				case 0: sResult = "Unspecified"; break;
				case 1: sResult = "Busy"; break;
				case 2: sResult = "Rejected"; break;
				case 3: sResult = "No codec found"; break;
				case 4: sResult = "Accepted at another device"; break;
				case 5: sResult = "No proxy data"; break;
				case 6: sResult = "Proxy released"; break;
				case 7: sResult = "User not found"; break;
				case 8: sResult = "Connection lost"; break;
				case 9: sResult = "Missed"; break;
				case 10: sResult = "Accepted"; break;
				default:
					sResult = "Unspecified"; break;
			}

			return sResult;
		}
	}

	/**
	 * Uses its own numbering, separate from SessionResult: here 1 means answered and 5 means busy,
	 * whereas SessionResult uses 1 for Busy and 10 for Accepted.
	 */
	public enum CallResult
	{
		callResultUnknown(0),
		callResultAnswered(1),
		callResultRejected(2),
		callResultMissed(3),
		callResultAnsweredOtherDevice(4),
		callResultBusy(5);

		private final int id;

		CallResult(int itemId)
		{
			id = itemId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unlisted ids fall back silently to callResultUnknown, the constant with id 0.
		 */
		static public CallResult parse(int enumId)
		{
			CallResult result;

			switch (enumId)
			{
				case 0: result = CallResult.callResultUnknown; break;
				case 1: result = CallResult.callResultAnswered; break;
				case 2: result = CallResult.callResultRejected; break;
				case 3: result = CallResult.callResultMissed; break;
				case 4: result = CallResult.callResultAnsweredOtherDevice; break;
				case 5: result = CallResult.callResultBusy; break;

				default:
					result = CallResult.callResultUnknown;
					break;
			}

			return result;
		}
	}

	void IP2PIncommingSession(int iCallId, SessionType sessionType, String cNr, String cDisplayname, String cInformation);

	void IP2PSessionAlerting(int iCallId, SessionType sessionType, String cNr, String cInformation);
	void IP2PSessionAccepted(int iCallId, SessionType sessionType, String cNr, String cInformation);
	/**
	 * Reports errors as a raw integer class plus text rather than as a SessionResult.
	 */
	void IP2PSessionError(int iCallId, SessionType sessionType, String cNr, int iErrorclass, String cErrorString);
	void IP2PEndSession(int iCallId, SessionType sessionType, String cNr, SessionResult result, String cInformation);
	/**
	 * Unlike the other callbacks, this one carries no call id, only the type, number, display name
	 * and result.
	 */
	void IP2PCallStatistics(SessionType sessionType, String cNr, String cDisplayname, SessionResult result);
	void IP2PSessionServerInformation(int iCallId, SessionType sessionType, String cNr, String cInformation);
}
