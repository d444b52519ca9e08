/*
 * Hands out one shared BlueToothControl chosen by the device's API level, and reports that level.
 * GetBlueToothControl builds the control lazily on first use. On Froyo or later it loads
 * AppBlueToothControl by name and passes the context given earlier to SetDependency; otherwise it
 * uses a stub that reports no Bluetooth. SetDependency must therefore be called before the first
 * GetBlueToothControl.
 */
package shared.MobileVoip;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Provides instances of optional system services whose availability depends on the
 * device API level.
 */
public class ServiceLocator
{
    private static Context _context = null;
    private static BlueToothControl _blueToothControl = null;
    
    public static void SetDependency(Context context)
    {
        _context = context;
    }
    
    public static BlueToothControl GetBlueToothControl()
    {
        if( _blueToothControl == null )
        {
            if(supportsApiLevel(Build.VERSION_CODES.FROYO))
            {
                try
                {
                    _blueToothControl = (BlueToothControl) Class.forName("shared.MobileVoip.AppBlueToothControl").getConstructor(Context.class).newInstance(_context);
                }
                catch (Throwable t)
                {
                    Log.e("mobilevoip", "", t);
                }
            }
            else
            {
                _blueToothControl = new DummyBlueToothControl();
            }
        }
        
        return _blueToothControl;
    }
    
    /**
    * This method determines whether the device OS is capable of running a specific API
    * Level
    */
    public static boolean supportsApiLevel(int supLevel) 
    {
        return getApiLevel() >= supLevel;
    }
   
    private static int currentApi = 0;
    
    /**
    * This method determines the device OS API Level.
    * 
    * @return int containing the API Level (as defined in "android.os.Build.VERSION_CODES")
    */
    public static int getApiLevel()
    {
        // A level found by the lookup is cached; a result of 0 is not, so that lookup repeats on
        // every call.
        if( currentApi > 0 )
        {
            return currentApi;
        }

        // On the oldest releases only the SDK string exists. "3" maps to Cupcake; any other value
        // reads the SDK_INT field by reflection, and a missing field gives 0.
        if (android.os.Build.VERSION.SDK.equalsIgnoreCase("3")) 
        { 
            currentApi = android.os.Build.VERSION_CODES.CUPCAKE; 
        }
        else 
        {
            try 
            {
                Field f = android.os.Build.VERSION.class.getDeclaredField("SDK_INT");
                currentApi = (Integer) f.get(null);
            } 
            catch (Exception e) 
            {
                // api < 4
                return 0;
            }
        }

        return currentApi;
    }
    
    /**
     * Used below Froyo: reports no Bluetooth and ignores every request.
     */
    private static class DummyBlueToothControl implements BlueToothControl
    {
        @Override
        public boolean canBluetooth()
        {
            return false;
        }

        @Override
        public void setBluetoothOn(boolean enable)
        {
        }

        @Override
        public boolean isBluetoothOn()
        {
            return false;
        }

        @Override
        public void register(BlueToothControlListener listener)
        {
        }

        @Override
        public void unregister(BlueToothControlListener listener)
        {
        }        
    }
}
