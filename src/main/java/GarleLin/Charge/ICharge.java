/*
 * Reports a charge request under its reference: the rates on success, only the reference on
 * failure.
 */
package GarleLin.Charge;

/**
 * Charge information of the engine. Amounts are in millionths of the currency unit.
 */
public interface ICharge
{
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
	public void IChargeInfoFailed(int iSystemReference);
}
