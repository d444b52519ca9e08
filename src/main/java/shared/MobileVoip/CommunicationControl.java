/*
 * Declares a single control contract for calls, peer-to-peer sessions, charging, phone-to-phone
 * calls, SMS and local access. It does so by extending six interfaces and adding methods of its
 * own. It also fixes a shared vocabulary: string constants that name broadcasts and the values
 * carried with them, three enums for peer-to-peer state, call state and call type, and small
 * public-field holders for SMS and contact data. Each enum stores an int id and offers getId plus
 * a static parse that turns the id back into a constant. That lets a state be kept or passed as a
 * plain int and rebuilt later.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

public interface CommunicationControl extends ICallControl, IP2P, ICharge, IPhone2PhoneControl, ISms, ILocalAccess {

	/**
	 * Constants prefixed VALUE_ are keys for single values, and those prefixed BROADCASTID_ or
	 * BROADCAST_ identify broadcasts. VALUE_NO_END_CAUSE and END_CAUSE_NO_CREDIT below are int
	 * values, not string keys.
	 */
	final public static String VALUE_CURRENT_CALLSTATE = "com.symemex.Value.CURRENT_CALLSTATE";
	final public static String VALUE_CHARGE = "com.symemex.Value.CHARGE";
	final public static String VALUE_CURRENT_CALLTYPE = "com.symemex.Value.CURRENT_CALLTYPE";
	final public static String VALUE_CURRENT_PHONENUMBER = "com.symemex.Value.CURRENT_PHONENUMBER";
	final public static String BROADCASTID_P2P_STATE = "com.symemex.BroadCastId.P2P";
	final public static String VALUE_P2P_EVENT_TYPE = "com.symemex.Value.P2P_EVENT_TYPE";
	final public static String VALUE_P2P_EVENT_SESSION_TYPE = "com.symemex.Value.P2P_SESSION_TYPE";
	final public static String VALUE_P2P_EVENT_OTHER_PARTY_NAME = "com.symemex.Value.P2P_OTHER_PARTY_NAME";
	final public static String VALUE_P2P_EVENT_OTHER_PARTY_NR = "com.symemex.Value.P2P_OTHER_PARTY_NR";
	final public static String VALUE_P2P_EVENT_BNR = "com.symemex.Value.P2P_EVENT_BNR";
	final public static String VALUE_P2P_EVENT_INFO = "com.symemex.Value.P2P_EVENT_INFO";
	final public static String VALUE_P2P_TO_STATE = "com.symemex.Value.P2P_TO_STATE";
	final public static String VALUE_P2P_FROM_STATE = "com.symemex.Value.P2P_FROM_STATE";
	final public static String BROADCASTID_CHARGE = "finerae.MobileVoip.BroadcastId.CHARGE";
	final public static String BROADCASTID_CURRENT_CALLSTATE = "com.symemex.BroadCastId.CURRENT_CALLSTATE";
	final public static String VALUE_CURRENT_END_CAUSE = "com.symemex.Value.CURRENT_END_CAUSE";
	/**
	 * An int, -1, which differs from END_CAUSE_NO_CREDIT (7).
	 */
	final public static int VALUE_NO_END_CAUSE = -1;
	final public static String VALUE_SETUP_CHARGE = "com.symemex.Value.SETUP_CHARGE";
	final public static String BROADCAST_START_CALL_REQUESTED = "com.symemex.BroadcastId.CALL_REQUESTED";
	final public static String BROADCAST_SMS_REQUESTED = "com.symemex.BroadcastId.SMS_REQUESTED";
	final public static String VALUE_SMS_BNR = "com.symemex.Sms.BNR";	
	final public static String VALUE_SMS_FULLNAME = "com.symemex.Sms.FULLNAME";
	final public static String BROADCASTID_SELECTED_PHONENUMBER = "com.symemex.BroadCastId.SELECTED_PHONENUMBER";
	final public static String VALUE_SELECTED_PHONENUMBER = "com.symemex.Value.SELECTED_PHONENUMBER";
	final public static int END_CAUSE_NO_CREDIT = 7;
	final public static String BROADCAST_PHONE2PHONE_END = "com.symemex.Phone2Phone.END";
	final public static String BROADCAST_PHONE2PHONE_UPDATE = "com.symemex.Phone2Phone.UPDATE";
	final public static String VALUE_PHONE2PHONE_ACHARGEVALID = "com.symemex.Phone2Phone.ACHARGEVALID";
	final public static String VALUE_PHONE2PHONE_ACONNECTEDSECS = "com.symemex.Phone2Phone.ACONNECTEDSECS";
	final public static String VALUE_PHONE2PHONE_AINTERVAL = "com.symemex.Phone2Phone.AINTERVAL";
	final public static String VALUE_PHONE2PHONE_ANR = "com.symemex.Phone2Phone.ANR";
	final public static String VALUE_PHONE2PHONE_ASETUP = "com.symemex.Phone2Phone.ASETUP";
	final public static String VALUE_PHONE2PHONE_ASTATE = "com.symemex.Phone2Phone.ASTATE";
	final public static String VALUE_PHONE2PHONE_ATARIF = "com.symemex.Phone2Phone.ATARIF";
	final public static String VALUE_PHONE2PHONE_BCHARGEVALID = "com.symemex.Phone2Phone.BCHARGEVALID";
	final public static String VALUE_PHONE2PHONE_BCONNECTEDSECS = "com.symemex.Phone2Phone.BCONNECTEDSECS";
	final public static String VALUE_PHONE2PHONE_BINTERVAL = "com.symemex.Phone2Phone.BINTERVAL";
	final public static String VALUE_PHONE2PHONE_BNR = "com.symemex.Phone2Phone.BNR";
	final public static String VALUE_PHONE2PHONE_BSETUP = "com.symemex.Phone2Phone.BSETUP";
	final public static String VALUE_PHONE2PHONE_BSTATE = "com.symemex.Phone2Phone.BSTATE";
	final public static String VALUE_PHONE2PHONE_BTARIF = "com.symemex.Phone2Phone.BTARIF";
	final public static String VALUE_PHONE2PHONE_ENDCAUSE = "com.symemex.Phone2Phone.ENDCAUSE";
	final public static String VALUE_PHONE2PHONE_ENDLOCATION = "com.symemex.Phone2Phone.ENDLOCATION";
	final public static String VALUE_PHONE_BUSY = "com.symemex.Value.PHONE_BUSY";
	/**
	 * Holds exactly the same string as VALUE_PHONE_BUSY, so this broadcast id and that value key
	 * compare equal.
	 */
	final public static String BROADCASTID_PHONE_BUSY = "com.symemex.Value.PHONE_BUSY";
	
	/**
	 * Ids run 0 to 5 in declaration order, so parse(e.getId()) returns e for every constant.
	 */
	public enum EP2PState {
		idle(0), incomming(1), connected(2), dialing(3), wakingupdevice(4), ringing(5);

		private final int id;
		EP2PState(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * Every case either assigns a constant or throws, so the initial null is never returned.
		 * For example, parse(5) gives ringing and parse(6) throws InvalidParameterException.
		 */
		public static EP2PState parse(int id) {
			EP2PState e = null;
			switch (id) {
			case 0: e = idle; break;
			case 1: e = incomming; break;
			case 2: e = connected; break;
			case 3: e = dialing; break;
			case 4: e = wakingupdevice; break;
			case 5: e = ringing; break;
			default: throw new java.security.InvalidParameterException();
			}
			return e;
		}
	};	
	
	/**
	 * Ids run 0 to 4 in declaration order, and getId and parse convert between ids and constants
	 * in both directions.
	 */
	public enum ECallState {
		Idle(0), Dialing(1), Ringing(2), Connected(3), Ended(4);
		
		private final int id;
		ECallState(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * Accepts only 0 to 4. For example, parse(3) yields Connected, while parse(-1) or parse(5)
		 * throws InvalidParameterException instead of returning null.
		 */
		public static ECallState parse(int id) {
			ECallState e = null;
			switch (id) {
			case 0: e = Idle; break;
			case 1: e = Dialing; break;
			case 2: e = Ringing; break;
			case 3: e = Connected; break;
			case 4: e = Ended; break;
			default: throw new InvalidParameterException();
			}
			return e;
		}
	}
	
	/**
	 * None has id 3, not 0, so an int id of 0 parses to P2PIncoming rather than to None.
	 */
	public enum ECallType {
		P2PIncoming(0), P2POutgoing(1), VoIPOut(2), None(3);
		
		private final int id;
		ECallType(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * parse accepts only 0 to 3 and throws InvalidParameterException for anything else.
		 */
		public static ECallType parse(int id) {
			ECallType e = null;
			switch (id) {
			case 0: e = P2PIncoming; break;
			case 1: e = P2POutgoing; break;
			case 2: e = VoIPOut; break;
			case 3: e = None; break;
			default: throw new java.security.InvalidParameterException();
			}
			return e;
		}		
	}
	
	public void StartCall(String phoneNumber, MobileApplicationActivity activity);	
	
	public void SetDefaultLocalAccessNumber(String phoneNumber);
	public String GetDefaultLocalAccessNumber();
	
	public ECallState GetCallState();
	public String GetIncommingPhoneNumber();
	public String GetIncommingName();	
	public boolean IsACallInProgress();	
	public void ResetCallStates();
	public void SetCallBlock(boolean on);
	public boolean CheckRequestCall();	
	public String GetRequestCallPhoneNumber();
	public void RequestSMS(RequestedSMS sms);
	public boolean CheckSMSRequested();
	public RequestedSMS GetRequestedSMS();

	public String GetSelectedPhoneNumber();
	public void SetSelectedPhoneNumber(String phoneNumber);
	
	public VCCBError SendSms(ArrayList<ContactNumber> contactNumbers, String smsMsg);
	/**
	 * Returns nothing, so any result reaches the caller only through the SmsInfo object passed in
	 * as info, or through side effects.
	 */
	public void SmsInfo(String text, int characterCount, SmsInfo info);	

	public void AbortAllCalls();
	
	/**
	 * The four session methods return int results whose encoding this interface does not define.
	 */
	public int StartCallSession(String otherPhoneNumber, String information);
	public int EndSession(String information);
	public int AcceptSession(String information);
	public int RejectSession(String information);
	
	public void StartLocalAccessCall(String phoneNumber);
	/**
	 * Overload of the method above that also takes an Android Context.
	 */
	public void StartLocalAccessCall(android.content.Context context, String phoneNumber);
	
	public EP2PState GetP2PState();
	public String GetOwnNumber();
	public void SetOwnNumber(String phoneNumber);
	public void EndPhone2PhoneCall();
	public IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation();
	public void StartPhone2PhoneCall(String anr, String bnr);
	/**
	 * Unlike the two-number overload above, this one takes a Context and a single other-party
	 * number.
	 */
	public void StartPhone2PhoneCall(android.content.Context context, String otherPhoneNumber);
	public boolean IsEndCauseNoBalance();
	public boolean GetPhoneBusy();
	public void SetLocalAccessWizardCompleted();
	public boolean GetLocalAccessWizardCompleted();
	public void SendDTMF(String buttonText);
	public void SetNewCallAndSimCountry();
	public void StartAnyTypeCall(String phoneNumber);
	public void StartSMS(String phoneNumber, String fullName, String message, MobileApplicationActivity activity);
	public Date GetCallStartTime();
	public String GetCallIsoCountryName();
	public String GetSIMCountryName();
	public boolean ShouldCallBeBlocked();
	public void StopCall();
	public ECallType GetCurrentCallType();

	/**
	 * A mutable holder of four public int fields that all start at zero. It performs no checks on
	 * the values written into it.
	 */
	public static class SmsInfo
	{
		public int CurrentCharacterCount;
		public int MaxCharacterCount;
		public int CurrentPartCount;
		public int VirtualCharacterCountForCurrentPartCount;
	}
	
	/**
	 * Plain holder handed to RequestSMS and returned by GetRequestedSMS. Its three fields stay
	 * null until assigned.
	 */
	public static class RequestedSMS
	{
		public String phoneNumber;
		public String message;
		public String fullName;
	}
	
	/**
	 * Element type of the list taken by SendSms. The constructor only stores both arguments, and
	 * the fields stay public and writable.
	 */
	public static class ContactNumber
	{
		public ContactNumber(String name, String nr) { Name = name; PhoneNumber = nr; }
		public String Name;
		public String PhoneNumber;
	}
}
