/*
 * Defines the callbacks through which a local access request reports its outcome, keyed by the
 * request id: a number string on success, or a typed error with extra text. The nested result enum
 * pairs each error kind with an integer code. Its parse method turns a raw code back into a
 * constant, and logs and falls back to Unknown for any code it does not list.
 */
package GarleLin.LocalAccess;

import android.util.Log;

/**
 * Definition of the interface "LocalAccess".
 */
public interface ILocalAccess {
	/**
	 * Codes are not contiguous: 8–19, 30 and 37–49 have no constant. Unknown carries -1, but parse
	 * never matches -1 directly and reaches Unknown only through its default branch.
	 */
	public enum ELocalAccessResult {
		DecodeError(1),
		UnsupportedMessageType(2),
		MissingMessageType(3),
		MissingIE(4),
		NoQueryServerAvailable(5),
		EncodeErrorToQs(6),
		DecodeErrorFromQs(7),
		LowBalance(20),
		NotFree(21),
		Blocked(22),
		InvalidNumber(23),
		ConditionRed(24),
		MaxFreeCallsReached(25),
		DestinationNotSupported(26),
		LoginFailed(27),
		MaxTariffReached(28),
		QueryServerTimeout(29),
		GeoCallServerNotAvailable(31),
		NoGeoNumberForThisArea(32),
		GeoCallServerRespTimeout(33),
		GeoNumberNotRecognized(34),
		ServiceNotAllowdForThisLabel(35),
		AllGeoNumbersInUseForThisSource(36),
		Unspecified(50),
		Unknown(-1);

		private final int m_iId;
		
		ELocalAccessResult(int iId)
		{
			m_iId = iId;
		}
		
		public int getId()
		{
			return m_iId;
		}
		
		/**
		 * Maps a raw code to its constant with an explicit switch rather than a lookup over
		 * values(). For example, parse(29) gives QueryServerTimeout, and parse(30) logs an error
		 * and gives Unknown. parse(-1) also goes through the default branch and logs, even though
		 * Unknown's own id is -1.
		 */
		static public ELocalAccessResult parse(int iId)
		{
			ELocalAccessResult result;
			switch (iId)
			{
				case 1: result = DecodeError; break;
				case 2: result = UnsupportedMessageType; break;
				case 3: result = MissingMessageType; break;
				case 4: result = MissingIE; break;
				case 5: result = NoQueryServerAvailable; break;
				case 6: result = EncodeErrorToQs; break;
				case 7: result = DecodeErrorFromQs; break;
				case 20: result = LowBalance; break;
				case 21: result = NotFree; break;
				case 22: result = Blocked; break;
				case 23: result = InvalidNumber; break;
				case 24: result = ConditionRed; break;
				case 25: result = MaxFreeCallsReached; break;
				case 26: result = DestinationNotSupported; break;
				case 27: result = LoginFailed; break;
				case 28: result = MaxTariffReached; break;
				case 29: result = QueryServerTimeout; break;
				
				case 31: result = GeoCallServerNotAvailable; break;
				case 32: result = NoGeoNumberForThisArea; break;
				case 33: result = GeoCallServerRespTimeout; break;
				case 34: result = GeoNumberNotRecognized; break;
				case 35: result = ServiceNotAllowdForThisLabel; break;
				case 36: result = AllGeoNumbersInUseForThisSource; break;
				
				case 50: result = Unspecified; break;
				
				default:
				{
					Log.e("mobilevoip", String.format("Unknown ELocalAccessResult id=%d, defaulting to Unknown", iId));
					result = Unknown;
					break;
				}
			}
			
			return result;
		}
	}
		
	/**
	 * Success callback, carrying the request id and the local access number string.
	 */
	public void ILocalAccessResultOk(int iRequestId, String cLocalAccessNr);
	/**
	 * Failure callback; cInfo travels alongside the parsed result as free text.
	 */
	public void ILocalAccessResultError(int iRequestId, ELocalAccessResult eResult, String cInfo);
}
