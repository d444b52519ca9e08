/*
 * Reports how an accepted SMS ended. SmsResult maps the engine's int result to an enum and back.
 */
package GarleLin.Sms;

/**
 * Result of an SMS that Sms.SendSms accepted, under the reference it filled in.
 */
public interface ISms
{
	public enum SmsResult
	{
		Success(0),
		Failed(1),
		BalanceTooLow(2);

		private final int id;
		SmsResult(int itemId)
		{
			id = itemId;
		}
		public int getId()
		{
			return id;
		}

		/**
		 * An unknown id becomes Failed.
		 */
		static public SmsResult parse(int enumId)
		{
			// A linear scan of the three constants; for example, parse(2) gives BalanceTooLow.
			for (SmsResult result : values())
			{
				if (result.id == enumId)
					return result;
			}
			return Failed;
		}
	}

	public void ISmsResult(int iSystemReference, SmsResult smsResult, String sOptionsResultString);
}
