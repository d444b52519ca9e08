// Stands in for the native side of GarleLin.CallControl.CallControl: a VoIP-out call of the logged-on account rings,
// connects and is charged at once; ending it charges the connected time off the balance. The DTMF tones a running
// call is sent are kept in DTMF for a run to read back.
package stubs.engine;

import GarleLin.CallControl.CallControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = CallControl.class, isInAndroidSdk = false)
public class ShadowCallControl
{
	static final int END_NORMAL = 1;
	static final int END_NO_CREDIT = 7;
	static final int END_INVALID_NUMBER = 8;

	/**
	 * Running calls: the time each connected, 0 before.
	 */
	private static final Map<Integer, Long> sCalls = new ConcurrentHashMap<Integer, Long>();

	public static final StringBuffer DTMF = new StringBuffer();

	@Implementation
	protected int StartCall(int[] iSystemReference, final String sBNummer, int iEnforcedBCodecBitMask)
	{
		if (Engine.sLoggedOn == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		final int reference = Engine.newReference(iSystemReference);
		sCalls.put(reference, 0L);
		Engine.post(() ->
		{
			if (!sCalls.containsKey(reference))
				return;
			int cause = !Engine.isDialable(sBNummer) ? END_INVALID_NUMBER
					: (Engine.sLoggedOn.balance < Engine.SETUP_CHARGE + Engine.TARIFF) ? END_NO_CREDIT : 0;
			if (cause != 0)
			{
				sCalls.remove(reference);
				Engine.sCallControl.End(reference, cause);
				return;
			}
			Engine.sCallControl.Ringing(reference);
			sCalls.put(reference, System.currentTimeMillis());
			ShadowMedia.start();
			Engine.sCallControl.Connected(reference);
			Engine.sCallControl.Charge(reference, Engine.SETUP_CHARGE, Engine.TARIFF, Engine.TARIFF_INTERVAL);
		});
		return 0;
	}

	@Implementation
	protected int SendDtmf(int iCallId, String sDtmf)
	{
		if (!sCalls.containsKey(iCallId))
			return Engine.ERROR_UNKNOWN_REFERENCE;
		DTMF.append(sDtmf);
		return 0;
	}

	@Implementation
	protected int EndCall(final int iCallId)
	{
		final Long connected = sCalls.remove(iCallId);
		if (connected == null)
			return Engine.ERROR_UNKNOWN_REFERENCE;
		final long endedAt = System.currentTimeMillis();
		Engine.post(() ->
		{
			Engine.sCallControl.End(iCallId, END_NORMAL);
			if (connected != 0)
			{
				ShadowMedia.stop();
				long charge = Engine.debit(Engine.callCharge(endedAt - connected));
				Engine.sCallControl.TotalCharge(iCallId, true, charge, (int) (endedAt - connected));
			}
		});
		return 0;
	}

	@Implementation
	protected boolean IsVoipCallAllowed()
	{
		return true;
	}
}
