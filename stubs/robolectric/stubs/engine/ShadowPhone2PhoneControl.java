// Stands in for the native side of GarleLin.Phone2PhoneControl.Phone2PhoneControl: the service rings the A number,
// then the B number, and connects them, and reports each side's state and connected time each second while the call
// runs; ending the call charges both legs' connected time off the balance.
package stubs.engine;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.CallInformation.PhoneState;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = Phone2PhoneControl.class, isInAndroidSdk = false)
public class ShadowPhone2PhoneControl
{
	static final long PROGRESS_PERIOD_MS = 1000;

	private static class Call
	{
		final String a;
		final String b;
		volatile PhoneState aState = PhoneState.psDialing;
		volatile PhoneState bState = PhoneState.psIdle;
		volatile long connected;

		Call(String a, String b)
		{
			this.a = a;
			this.b = b;
		}
	}

	private static final Map<Integer, Call> sCalls = new ConcurrentHashMap<Integer, Call>();

	private static IPhone2PhoneControl.CallInformation information(Call call)
	{
		int secs = (call.connected == 0) ? 0 : (int) ((System.currentTimeMillis() - call.connected) / 1000);
		boolean aCharged = call.aState == PhoneState.psConnected;
		boolean bCharged = call.bState == PhoneState.psConnected;
		return new IPhone2PhoneControl.CallInformation(
				call.a, call.aState.getId(), secs, aCharged, Engine.SETUP_CHARGE, Engine.TARIFF, Engine.TARIFF_INTERVAL,
				call.b, call.bState.getId(), bCharged ? secs : 0, bCharged, Engine.SETUP_CHARGE, Engine.TARIFF, Engine.TARIFF_INTERVAL);
	}

	private static void update(int reference, Call call, PhoneState aState, PhoneState bState)
	{
		call.aState = aState;
		call.bState = bState;
		Engine.sPhone2Phone.IPhone2PhoneControlCallUpdate(reference, information(call));
	}

	@Implementation
	protected int StartCall(int[] iSystemReference, String sANummer, String sBNummer)
	{
		if (Engine.sLoggedOn == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		final int reference = Engine.newReference(iSystemReference);
		final Call call = new Call(sANummer, sBNummer);
		sCalls.put(reference, call);
		Engine.post(() ->
		{
			if (sCalls.get(reference) != call)
				return;
			EndCause cause = (!Engine.isDialable(call.a) || !Engine.isDialable(call.b)) ? EndCause.InvalidNumber
					: (Engine.sLoggedOn.balance < 2 * (Engine.SETUP_CHARGE + Engine.TARIFF)) ? EndCause.BalanceTooLow : null;
			if (cause != null)
			{
				sCalls.remove(reference);
				EndLocation location = (cause == EndCause.BalanceTooLow) ? EndLocation.Initiator
						: Engine.isDialable(call.a) ? EndLocation.BSideRemoteNetwork : EndLocation.ASideRemoteNetwork;
				Engine.sPhone2Phone.IPhone2PhoneControlCallEnd(reference, cause, location);
				return;
			}
			update(reference, call, PhoneState.psRinging, PhoneState.psIdle);
			call.connected = System.currentTimeMillis();
			update(reference, call, PhoneState.psConnected, PhoneState.psRinging);
			update(reference, call, PhoneState.psConnected, PhoneState.psConnected);
			// the call's progress each period while it runs
			Engine.every(PROGRESS_PERIOD_MS, () ->
			{
				if (sCalls.get(reference) != call)
					return false;
				update(reference, call, call.aState, call.bState);
				return true;
			});
		});
		return 0;
	}

	@Implementation
	protected int EndCall(final int iSystemReference)
	{
		final Call call = sCalls.remove(iSystemReference);
		if (call == null)
			return Engine.ERROR_UNKNOWN_REFERENCE;
		final long endedAt = System.currentTimeMillis();
		Engine.post(() ->
		{
			if (call.connected != 0)
				Engine.debit(2 * Engine.callCharge(endedAt - call.connected));
			Engine.sPhone2Phone.IPhone2PhoneControlCallEnd(iSystemReference, EndCause.Normal, EndLocation.Initiator);
		});
		return 0;
	}

	@Implementation
	protected IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference)
	{
		Call call = sCalls.get(iSystemReference);
		return (call == null) ? null : information(call);
	}

	@Implementation
	protected boolean IsPhone2PhoneAllowed()
	{
		return true;
	}
}
