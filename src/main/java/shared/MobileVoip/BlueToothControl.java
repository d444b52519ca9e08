/*
 * Declares how to check, switch and watch a Bluetooth on/off state; registered listeners are told
 * of changes through OnBlueToothStateChanged.
 */
package shared.MobileVoip;

public interface BlueToothControl
{
	public interface BlueToothControlListener
	{
		public void OnBlueToothStateChanged(boolean bEnabled);
	}
	public boolean canBluetooth();
	public void register(BlueToothControlListener pListener);
	public void unregister(BlueToothControlListener pListener);
	public boolean isBluetoothOn();
	public void setBluetoothOn(boolean bOn) ;
}
