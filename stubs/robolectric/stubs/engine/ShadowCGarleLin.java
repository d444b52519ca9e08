// Stands in for the native side of GarleLin.CGarleLin: loading the class loads no library, Init starts the engine
// stand-in (Engine) with the app's interfaces, Exit stops it.
package stubs.engine;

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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CGarleLin.class, isInAndroidSdk = false)
public class ShadowCGarleLin
{
	/**
	 * Robolectric runs this empty method in place of CGarleLin's static initializer, so loading
	 * the class here runs none of that initializer's code.
	 */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected int Init(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert,
			IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P,
			IChat itfChat, IStorage itfStorage, ICharge itfCharge, IPhone2PhoneControl itfPhone2PhoneControl, ISms itfSms,
			ILocalAccess itfLocalAccess, ITest itfTest)
	{
		Engine.start(itfCallControl, itfConnections, itfConfigurationStorage, itfMedia, itfUserAccount, itfP2P,
				itfPhone2PhoneControl, itfSms, itfLocalAccess);
		return 0;
	}

	@Implementation
	protected int Exit()
	{
		Engine.stop();
		return 0;
	}
}
