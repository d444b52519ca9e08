/*
 * Holds the one handle to the native engine. The static block loads the native library the first
 * time the class is initialised, so it is loaded before any Init call can run. Init receives the
 * fourteen callback interfaces the engine calls back through and returns an int status. Exit is
 * its counterpart.
 */
package GarleLin;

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

/**
 * Entry of the native VoIP engine: loading this class loads the engine's library, Init hands the engine the
 * app's callback interfaces and starts it, Exit stops it.
 */
public class CGarleLin
{
	/**
	 * Created by getInstance on first use and kept for the life of the process.
	 */
	private static CGarleLin m_cInstance = null;

	static
	{
		// Runs once, during class initialisation; if the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("GarleLin");
	}

	//Private singleton constructor
	private CGarleLin()
	{
	}

	public static CGarleLin getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CGarleLin();
		}
		return m_cInstance;
	}

	//Native functions
	public native int Init(ICallControl itfCallControl,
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
			ITest itfTest);
	/**
	 * Counterpart of Init; returns the engine's int status.
	 */
	public native int Exit();
}
