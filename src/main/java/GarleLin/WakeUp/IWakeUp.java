/*
 * The app answers by setting sRegistrationId on the holder it is given and returning the boolean.
 */
package GarleLin.WakeUp;

/**
 * Gives the engine the push registration id by which the service wakes this device.
 */
public interface IWakeUp
{
	public static class WakeUpIdentifier
	{
		public String sRegistrationId;
	}

	/**
	 * False while no registration id is known.
	 */
	public boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpId);
}
