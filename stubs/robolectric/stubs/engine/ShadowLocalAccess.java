// Stands in for the native side of GarleLin.LocalAccess.LocalAccess: the service has one local access number, for
// the country of LOCAL_ACCESS_MCC, and gives it for a dialable number while the balance lasts; the wizard flag, the
// own number (both anew at CGarleLin.Init) and the country codes are kept.
package stubs.engine;

import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocalAccess.class, isInAndroidSdk = false)
public class ShadowLocalAccess
{
	static final int RESULT_FAILED = 9000;
	static final int RESULT_NUMBER_NOT_SUPPORTED = 9001;

	static volatile boolean sWizardCompleted;
	static volatile String sOwnNumber = "";
	static volatile int sCallMcc = -1;
	static volatile int sSimMcc = -1;

	static void reset()
	{
		sWizardCompleted = false;
		sOwnNumber = "";
	}

	private static int iso(int mcc)
	{
		return (mcc == Engine.LOCAL_ACCESS_MCC) ? Engine.LOCAL_ACCESS_ISO : 0;
	}

	@Implementation
	protected int RequestLocalAccessNumber(int[] iSystemReference, String sToNumber, final int iMobileCountryCode, int iSimOperatorCode)
	{
		if (Engine.sLoggedOn == null)
			return RESULT_FAILED;
		if (!Engine.isDialable(sToNumber))
			return RESULT_NUMBER_NOT_SUPPORTED;
		final int reference = Engine.newReference(iSystemReference);
		Engine.answer(reference, () ->
		{
			if (iMobileCountryCode != Engine.LOCAL_ACCESS_MCC)
				Engine.sLocalAccess.ILocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea,
						"No local access number for country code " + iMobileCountryCode);
			else if (Engine.sLoggedOn.balance <= 0)
				Engine.sLocalAccess.ILocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.LowBalance, "Balance too low");
			else
				Engine.sLocalAccess.ILocalAccessResultOk(reference, Engine.LOCAL_ACCESS_NUMBER);
		});
		return 0;
	}

	@Implementation
	protected int CancelRequest(int iSystemReference)
	{
		Engine.CANCELLED.add(iSystemReference);
		return 0;
	}

	@Implementation
	protected boolean GetWizardCompleted()
	{
		return sWizardCompleted;
	}

	@Implementation
	protected void SetWizardCompleted()
	{
		sWizardCompleted = true;
	}

	@Implementation
	protected String GetOwnNumber()
	{
		return sOwnNumber;
	}

	@Implementation
	protected void SetOwnNumber(String sNumber)
	{
		sOwnNumber = sNumber;
	}

	@Implementation
	protected int GetSIMIsoCountryCode()
	{
		return iso(sSimMcc);
	}

	@Implementation
	protected int GetCallIsoCountryCode()
	{
		return iso(sCallMcc);
	}

	@Implementation
	protected void SetCallImsiCountryCode(int iMobileCountryCode)
	{
		sCallMcc = iMobileCountryCode;
	}

	@Implementation
	protected void SetSIMImsiCountryCode(int iMobileCountryCode)
	{
		sSimMcc = iMobileCountryCode;
	}

	@Implementation
	protected void SetSIMImsiOperatorCode(int iMobileOperatorCode)
	{
		// The service's one number does not depend on the operator.
	}

	@Implementation
	protected boolean IsLocalAccessAllowed()
	{
		return true;
	}
}
