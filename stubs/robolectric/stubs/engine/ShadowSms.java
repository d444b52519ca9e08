// Stands in for the native side of GarleLin.Sms.Sms: an SMS of the logged-on account is sent when the balance pays
// its parts; SmsInfo counts characters and parts (160 a part for plain GSM text, 153 when split; 70 and 67 otherwise,
// at most MAX_PARTS parts).
package stubs.engine;

import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Sms.class, isInAndroidSdk = false)
public class ShadowSms
{
	static final int MAX_PARTS = 3;
	private static final String GSM_CHARACTERS = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

	/**
	 * Characters in a single part and in each part of a split message.
	 */
	private static int[] partSizes(String sText)
	{
		for (char c : sText.toCharArray())
		{
			if (GSM_CHARACTERS.indexOf(c) < 0)
				return new int[] { 70, 67 };
		}
		return new int[] { 160, 153 };
	}

	private static int parts(String sText)
	{
		int[] sizes = partSizes(sText);
		return (sText.length() <= sizes[0]) ? 1 : (sText.length() + sizes[1] - 1) / sizes[1];
	}

	@Implementation
	protected int SendSms(int[] iSystemReference, final String sPhoneNumber, final String sText)
	{
		if (Engine.sLoggedOn == null)
			return Engine.ERROR_NOT_LOGGED_ON;
		final int reference = Engine.newReference(iSystemReference);
		Engine.post(() ->
		{
			long price = Engine.SMS_PRICE * parts(sText);
			if (!Engine.isDialable(sPhoneNumber))
			{
				Engine.sSms.ISmsResult(reference, ISms.SmsResult.Failed, "Invalid number");
			}
			else if (Engine.sLoggedOn.balance < price)
			{
				Engine.sSms.ISmsResult(reference, ISms.SmsResult.BalanceTooLow, "");
			}
			else
			{
				Engine.debit(price);
				Engine.sSms.ISmsResult(reference, ISms.SmsResult.Success, "");
			}
		});
		return 0;
	}

	@Implementation
	protected int SmsInfo(String sText, int[] iMaxCharacterCount, int[] iCurrentPartCount, int[] iCurrentCharacterCount,
			int[] iVirtualCharacterCountForCurrentPartCount)
	{
		int[] sizes = partSizes(sText);
		int parts = parts(sText);
		iMaxCharacterCount[0] = MAX_PARTS * sizes[1];
		iCurrentPartCount[0] = parts;
		iCurrentCharacterCount[0] = sText.length();
		iVirtualCharacterCountForCurrentPartCount[0] = (parts == 1) ? sizes[0] : parts * sizes[1];
		return 0;
	}

	@Implementation
	protected boolean IsSmsAllowed()
	{
		return true;
	}
}
