/*
 * Declares the lifecycle contract of a component: Start hands it fourteen service interfaces, Stop
 * ends it, and GetVCCBState reports its current phase as EVCCBState. The two String constants name
 * a broadcast and a value key related to that state.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import java.security.InvalidParameterException;

public interface VCCBControl 
{
	/**
	 * As compile-time constants on an interface, these are implicitly public static final and
	 * inlined into any class that uses them.
	 */
	public static final String BROADCASTID_VCCB_STATE = "com.symemex.Value.VCCB_STATE"; 
	public static final String VALUE_CURRENT_VCCB_STATE = "com.symemex.Value.CURRENT_STATE"; 

	public enum EVCCBState
	{  
        Unstarted(0),
        Starting(1),
        Started(2),
        Stopping(3),
        Stopped(4);
		
		private final int id;
		EVCCBState(int id) { this.id = id; }
		public int getId() { return id; }

	    /**
	     * Turns a state id back into the enum. For example, parse(4) gives Stopped, while parse(5)
	     * throws the unchecked InvalidParameterException.
	     */
	    public static EVCCBState parse(int id) 
	    {
	    	EVCCBState vccbState;

	        switch (id)
	        {
		        case 0: vccbState = Unstarted;break;
		        case 1: vccbState = Starting;break;
		        case 2: vccbState = Started;break;
		        case 3: vccbState = Stopping;break;
		        case 4: vccbState = Stopped;break;
		        default: throw new InvalidParameterException();
	        }

	        return vccbState;
	    }		
	}
	
	public VCCBControl.EVCCBState GetVCCBState();
	
	/**
	 * All dependencies arrive in a single call. Every parameter has a distinct interface type, so
	 * passing arguments in the wrong order fails to compile instead of binding the wrong service.
	 */
	public boolean Start(
			ICallControl iCallControl,
  	  		IConnections iConnections,
  	  		IUserAlert iUserAlert,
  	  		IConfigurationStorage iConfigurationStorage,
  	  		IMedia iMedia,
  	  		IUserAccount iUserAccount,
  	  		IP2P iP2P,
  	  		IChat iChat,
			IStorage iStorage,
			ICharge iCharge,
			IPhone2PhoneControl iPhone2PhoneControl,
			ISms iSms,
			ILocalAccess iLocalAccess,
			ITest iTest
			);
	public boolean Stop();
}
