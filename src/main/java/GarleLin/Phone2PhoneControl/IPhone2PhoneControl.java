/*
 * Declares callbacks that report the progress and the end of a call between two phone sides, A and
 * B. CallInformation is built from flat primitive arguments, turned into one SideInfo per side.
 * Each side's state is parsed strictly, and its charge exists only when flagged valid. End reports
 * use EndCause and EndLocation, whose parse methods log and fall back to Unknown for unlisted ids.
 */
package GarleLin.Phone2PhoneControl;

import android.util.Log;

import java.security.InvalidParameterException;

public interface IPhone2PhoneControl
{
	/**
	 * A snapshot of both sides; all of its fields are public and can be reassigned.
	 */
	class CallInformation
	{
		/**
		 * Plain holder for the setup charge, tariff and interval that SideInfo's constructor
		 * passes in when the charge is valid.
		 */
		public static class Charge
		{
			public long	SetupCharge;
			public long Tariff;
			public int	Interval;

			public Charge(long ASetupCharge, long ATariff, int AInterval)
			{
				SetupCharge	= ASetupCharge;
				Tariff		= ATariff;
				Interval	= AInterval;
			}
		}

		public static enum PhoneState
		{
			psIdle(0),
			psDialing(1),
			psRinging(2),
			psConnected(3);

			private final int id;

			PhoneState(int itemId)
			{
				id = itemId;
			}

			public int getId()
			{
				return id;
			}


			/**
			 * Unlike the other parse methods here, an id outside 0–3 throws
			 * InvalidParameterException instead of defaulting. A bad state therefore aborts
			 * construction of SideInfo, and with it CallInformation.
			 */
			public static PhoneState parse(int enumId)
			{
				PhoneState state;

				switch (enumId)
				{
					case 0:
						state = PhoneState.psIdle;
						break;
					case 1:
						state = psDialing;
						break;
					case 2:
						state = psRinging;
						break;
					case 3:
						state = psConnected;
						break;
					default:
						throw new InvalidParameterException();
				}

				return state;
			}
		}

		public static class SideInfo
		{
			public String 	Nr;
			public PhoneState State;
			public int 		ConnectedSecs;

			/**
			 * Null when the charge-valid flag was false, so readers must check it before use.
			 */
			public Charge	Charge;

			/**
			 * Builds one side. AState goes through PhoneState.parse, so AState 4 throws.
			 * ASetupCharge, ATariff and AInterval are dropped when AChargeValid is false.
			 */
			public SideInfo(String ANr, int AState, int AConnectedSec, boolean AChargeValid, long ASetupCharge, long ATariff, int AInterval)
			{
				Nr				= ANr;
				State 			= PhoneState.parse(AState);
				ConnectedSecs	= AConnectedSec;
				if (AChargeValid)
					Charge = new Charge(ASetupCharge, ATariff, AInterval);
				else
					Charge = null;
			}
		}

		public SideInfo ASideInfo;
		public SideInfo BSideInfo;

		/**
		 * The first seven arguments build the A side and the last seven build the B side, in the
		 * same order. The A side is built first, so a bad AState throws before BState is parsed.
		 */
		public CallInformation(String ANr, int AState, int AConnectedSec, boolean AChargeValid, long ASetupCharge, long ATariff, int AInterval,
							   String BNr, int BState, int BConnectedSec, boolean BChargeValid, long BSetupCharge, long BTariff, int BInterval)
		{
			ASideInfo = new SideInfo(ANr, AState, AConnectedSec,	AChargeValid, ASetupCharge, ATariff, AInterval);
			BSideInfo = new SideInfo(BNr, BState, BConnectedSec, 	BChargeValid, BSetupCharge, BTariff, BInterval);
		}
	}

	/**
	 * Id 6 has no constant, so parse(6) logs and returns Unknown.
	 */
	public static enum EndCause
	{
		Unknown(0),
		Normal(1),
		Busy(2),
		NoAnswer(3),
		SystemFailure(4),
		ExternalProtocolCause(5),
		BalanceTooLow(7),
		InvalidNumber(8),
		NotFound(9),
		ServiceNotAllowdForThisLabel(10);

		private final int id;

		EndCause(int itemId)
		{
			id = itemId;
		}

		public int getId()
		{
			return id;
		}
		static public EndCause parse(int enumId)
		{
			EndCause cause;

			switch (enumId)
			{
			case 0:
				cause = Unknown;
				break;
			case 1:
				cause = Normal;
				break;
			case 2:
				cause = Busy;
				break;
			case 3:
				cause = NoAnswer;
				break;
			case 4:
				cause = SystemFailure;
				break;
			case 5:
				cause = ExternalProtocolCause;
				break;
			case 7:
				cause = BalanceTooLow;
				break;
			case 8:
				cause = InvalidNumber;
				break;
			case 9:
				cause = NotFound;
				break;
			case 10:
				cause = ServiceNotAllowdForThisLabel;
				break;

			default:
				Log.e("mobilevoip", String.format("Unknown endcause id=%d, defaulting to Unknown", enumId));
				cause = Unknown;
				break;
			}

			return cause;
		}

		/**
		 * Returns readable text keyed on id. Most ids give spaced phrases, but 9 and 10 return the
		 * constant names unchanged.
		 */
		@Override
		public String toString()
		{
			String sResult;
			switch (id)
			{
				case 0: sResult = "Unknown"; break;
				case 1: sResult = "Normal"; break;
				case 2: sResult = "Busy"; break;
				case 3: sResult = "No answer"; break;
				case 4: sResult = "System failure"; break;
				case 5: sResult = "External protocol cause"; break;
				case 7: sResult = "Balance too low"; break;
				case 8: sResult = "Invalid number"; break;
				case 9: sResult = "NotFound"; break;
				case 10: sResult = "ServiceNotAllowdForThisLabel"; break;
				default:
					sResult = "Unknown"; break;
			}

			return sResult;
		}
	}

	public static enum EndLocation
	{
		Unknown(0),
		ASideRemoteNetwork( 1),
		BSideRemoteNetwork(2),
		Initiator(3);

		private final int id;
		EndLocation(int itemId) {
			id = itemId;
		}
		public int getId() { return id; }
		/**
		 * Unlisted ids, e.g. 4, are logged and mapped to Unknown.
		 */
		static public EndLocation parse(int enumId) {
			EndLocation result;
			switch (enumId)
			{
			case 0: result = Unknown; break;
			case 1: result = ASideRemoteNetwork; break;
			case 2: result = BSideRemoteNetwork; break;
			case 3: result = Initiator; break;

			default:
				Log.e("mobilevoip", String.format("Uknown EndLocation id=%d, defaulting to Unknown", enumId));
				result = Unknown;
				break;
			}

			return result;
		}
	}

	/**
	 * Delivers the call id together with a fresh snapshot of both sides.
	 */
	public void IPhone2PhoneControlCallUpdate(int iCallId, CallInformation info);
	/**
	 * Reports the end of the call with its parsed cause and location.
	 */
	public void IPhone2PhoneControlCallEnd(int iCallId, EndCause endCause, EndLocation endLocation);
}
