/*
 * Callbacks for one call, all keyed by the same reference: Ringing and Connected report progress,
 * Charge gives the rates, End gives the cause, and TotalCharge gives the final amount and
 * duration.
 */
package GarleLin.CallControl;

/**
 * Progress of a VoIP-out call that CallControl.StartCall started, under the reference it filled in.
 * Amounts are in millionths of the currency unit.
 */
public interface ICallControl
{
	public void Ringing(int iSystemReference);
	public void Connected(int iSystemReference);
	/**
	 * End causes: 1 normal, 2 busy, 3 no answer, 4 and 5 service unavailable, 7 no credit, 8 and 9 invalid
	 * number, 10 service unavailable, 11 SIP unauthorized, 12 SIP payment required, 13 SIP unspecified.
	 */
	public void End(int iSystemReference, int iEndCause);
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
	/**
	 * bValidTotalCharge comes alongside the amount, so a receiver can tell whether
	 * lChargeMicroCents holds a total.
	 */
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);
}
