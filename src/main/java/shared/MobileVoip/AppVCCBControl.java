/*
 * Starts and stops the CGarleLin singleton, passing it the caller's interface implementations
 * through Init and calling Exit to stop. mJVCCBItfStarted makes a repeated Start or Stop return
 * false with no effect. Each lifecycle step is stored as an EVCCBState, recorded in EventDbs and
 * broadcast, so other components can follow Starting, Started, Stopping and Stopped.
 */
package shared.MobileVoip;

import GarleLin.CGarleLin;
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

import android.content.Context;
import android.content.Intent;

public class AppVCCBControl implements VCCBControl 
{
	private Context mContext;
	private boolean mJVCCBItfStarted;
	private EVCCBState mVCCBState;
	
	public AppVCCBControl(Context cContext)
	{
		mJVCCBItfStarted = false;
		mVCCBState = EVCCBState.Unstarted;
		mContext = cContext;
		// The singleton is obtained at construction, before Start.
		CGarleLin.getInstance();
	}
	
	
	@Override
	public boolean Start(ICallControl itfCallControl,
						 IConnections itfConnections,
						 IUserAlert itfUserAlert,
						 IConfigurationStorage itfConfigurationStorage,
						 IMedia itfMedia,
						 IUserAccount itfUserAccount,
						 IP2P itfP2P,
						 IChat itfChat,
						 IStorage itfStorage,
						 ICharge itfCharge,
						 IPhone2PhoneControl itfPhone2PhoneControl,
						 ISms itfSms,
						 ILocalAccess itfLocalAccess,
						 ITest itfTest)
	{
		boolean bReturn = false;
		if (mJVCCBItfStarted == false)
		{
			// Listeners get Starting before Init and Started after it returns; if Init throws, the
			// state stays Starting and the flag stays false, so Start may be called again.
			setVCCBState(EVCCBState.Starting);
			CGarleLin.getInstance().Init(itfCallControl, 
													      itfConnections,
													      itfUserAlert,
													      itfConfigurationStorage,
													      itfMedia,
													      itfUserAccount,
													      itfP2P,
													      itfChat,
													      itfStorage,
													      itfCharge,
													      itfPhone2PhoneControl,
													      itfSms,
													      itfLocalAccess,
													      itfTest);
			setVCCBState(EVCCBState.Started);
			bReturn = true;
			mJVCCBItfStarted = true;
		}
		return bReturn;
	}


	@Override
	public boolean Stop()
	{
		boolean bReturn = false;
		if (mJVCCBItfStarted == true)
		{
			setVCCBState(EVCCBState.Stopping);
			CGarleLin.getInstance().Exit();
			setVCCBState(EVCCBState.Stopped);
			bReturn = true;
			mJVCCBItfStarted = false;
		}
		return bReturn;
	}

	
	/**
	 * Synchronized with setVCCBState, so a reader on another thread sees the latest state.
	 */
	@Override
	synchronized public EVCCBState GetVCCBState()
	{
		return mVCCBState;
	}

	
	synchronized private void setVCCBState(EVCCBState eCurrent)
	{
		EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());
		mVCCBState = eCurrent;
    	/* Setting current state */
    	Intent iIntent = new Intent(BROADCASTID_VCCB_STATE);
    	// Receivers get the state as its id, not its name.
    	iIntent.putExtra(VALUE_CURRENT_VCCB_STATE, eCurrent.getId());
    	Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
    	mContext.sendBroadcast(iIntent);
	}
}
