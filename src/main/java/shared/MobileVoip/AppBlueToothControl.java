/*
 * Tracks Bluetooth SCO audio for calls. canBluetooth requires an enabled adapter, a bonded
 * audio-capable device and off-call SCO support. setBluetoothOn starts or stops SCO through
 * AudioManager. While at least one listener is registered, a receiver updates isBluetoothConnected
 * from SCO state broadcasts and passes each change to every listener. The connected state
 * therefore follows the broadcasts, not the requests.
 */
package shared.MobileVoip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppBlueToothControl implements BlueToothControl
{
	/**
	 * The first listener added registers the SCO receiver, and removing the last one unregisters
	 * it. Being a set, a listener added twice is kept only once.
	 */
	Set<BlueToothControlListener> listeners = new HashSet<BlueToothControlListener>();
	/**
	 * Null when there is no adapter or getDefaultAdapter threw. canBluetooth then always returns
	 * false.
	 */
	private BluetoothAdapter bluetoothAdapter;
	private AudioManager audioManager;
	/**
	 * Changed only by the SCO broadcast, so a call to setBluetoothOn shows up here later.
	 */
	private boolean isBluetoothConnected = false;
	private android.content.Context context;

	public AppBlueToothControl(android.content.Context context)
	{
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try
		{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch(RuntimeException ex)
		{
			//Log and continue without Bluetooth
			Log.e("mobilevoip", "", ex);
		}
	}
	

	private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	        String action = intent.getAction();

	        if(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action))
	        {
		        // Any state other than connected or disconnected, including a missing extra (-1),
		        // leaves the flag unchanged. Listeners are still notified with the current value.
		        int intExtra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
		        
		        if(intExtra == AudioManager.SCO_AUDIO_STATE_CONNECTED) 
		        {
		            isBluetoothConnected = true;
		        }
		        else if(intExtra == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) 
		        {
		            isBluetoothConnected = false;
		        }
		        updateListeners(isBluetoothConnected);
		        
	        }

		}
	};
	
	private void register()
	{
		// registerReceiver returns the last sticky broadcast, if any, and its action is logged.
		Intent i = context.registerReceiver(mediaStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
		if(i!=null)
			Log.d("mobilevoip", i.getAction());
	}
	
	private void unregister()
	{
		try
		{
			// The exception is caught because unregistering a receiver that is not registered
			// throws.
			context.unregisterReceiver(mediaStateReceiver);
		}
		catch(Exception ex)
		{
			Log.e("mobilevoip", "", ex);
		}
	}
	
	@Override
	public boolean canBluetooth() 
	{
		if (bluetoothAdapter != null) 
		{
			boolean deviceConnected = false;
			if (bluetoothAdapter.isEnabled())
			{
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
	
				for(BluetoothDevice device:pairedDevices) 
				{
					BluetoothClass bluetoothClass = device.getBluetoothClass();
					if (bluetoothClass != null) {
						int deviceClass = bluetoothClass.getDeviceClass();
						// The scan stops at the first bonded device that offers the RENDER service
						// or is a headset, car-audio or hands-free device. Bonded means paired,
						// not necessarily in range.
						if( (bluetoothClass.hasService(BluetoothClass.Service.RENDER)) 
							|| (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
							|| (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
							|| (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)) 
							{
							deviceConnected = true;
							break;
						}
					}
				}
			}
			return deviceConnected && audioManager.isBluetoothScoAvailableOffCall();
		}
		return false;
	}

	@Override
	public void setBluetoothOn(boolean on) 
	{
		if (canBluetooth()) 
		{
			// Compared with the last broadcast state, so asking for on while already connected
			// does nothing. While a start is still pending, the flag is false and another call
			// repeats the start.
			if (on != isBluetoothConnected) 
			{
				if (on) 
				{
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
				}
				else
				{
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
				}
			}
		}
	}

	@Override
	public boolean isBluetoothOn() 
	{
		return isBluetoothConnected;
	}

	@Override
	public void register(BlueToothControl.BlueToothControlListener listener) 
	{
        listeners.add(listener);
        if(listeners.size()==1) 
        {
        	register();
        }
	}


	@Override
	public void unregister(BlueToothControl.BlueToothControlListener listener) 
	{
    	listeners.remove(listener);
        // Removing from an empty set also calls unregister(), and the exception handling there
        // covers it.
        if (listeners.size() == 0) 
        {
        	unregister();
        }
	}
	
	private void updateListeners(boolean isBluetoothConnected) 
	{
        // Each listener gets the same value that was just stored in the field.
        for (BlueToothControl.BlueToothControlListener listener : listeners) 
        {
            listener.OnBlueToothStateChanged(isBluetoothConnected);
        }
    }

}
