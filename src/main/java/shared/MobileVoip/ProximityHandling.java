/*
 * Turns a proximity sensor event into a decision to hide or show, or to ignore the event. Sensors
 * whose maximum range is about 1 are treated as two-state, while others are judged against the
 * smallest and largest readings seen so far, which are kept in static fields shared by every call.
 */
package shared.MobileVoip;

import android.hardware.SensorEvent;

public class ProximityHandling
{
    public enum EHideResult { Ignore, Hide, Show};
    
    /**
     * Shared by all sensors and callers; the minimum starts at infinity so the first reading
     * replaces it.
     */
    static float _fMinSeen = Float.POSITIVE_INFINITY;
    static float _fMaxSeen = 0;
       
    public static EHideResult HideMe(SensorEvent event) 
    {
        float fMaxConsideredValue = event.sensor.getMaximumRange() * 100;
        
        if(fMaxConsideredValue < 0 || fMaxConsideredValue > 10000)
            fMaxConsideredValue = 10000; 

        // Readings above 100 times the maximum range, capped at 10000, are dropped; a 5 cm range
        // drops readings over 500.
        if (event.values[0] > fMaxConsideredValue)
            return ProximityHandling.EHideResult.Ignore;

        if (!(event.sensor.getMaximumRange() <= 1.01 && event.sensor.getMaximumRange() >= 0.99)) 
        {
            // For readings 3 then 8, the threshold becomes (8+3)/2 = 5.5, so 8 shows and a later 4
            // hides.
            if (event.values[0] > _fMaxSeen)
                _fMaxSeen = event.values[0];
            
            if (event.values[0] < _fMinSeen)
                _fMinSeen = event.values[0];    

            // Show above the midpoint of the values seen; until two differ, above half the value
            if (event.values[0] > (_fMaxSeen + (_fMinSeen < _fMaxSeen ? _fMinSeen : 0)) / 2.0 )
                return ProximityHandling.EHideResult.Show;        
            else
                return ProximityHandling.EHideResult.Hide;        
        } 
        else 
        {
            // These sensors report the value inverted
            if (event.sensor.getName().matches("GP2AP") || event.sensor.getName().matches("APDS9900"))  
            {
                if( event.values[0] >= 0.99 )
                    return ProximityHandling.EHideResult.Hide;
                else
                    return ProximityHandling.EHideResult.Show; 
            } 
            else 
            {
                if( event.values[0] >= 0.99 )
                    return ProximityHandling.EHideResult.Show;
                else
                    return ProximityHandling.EHideResult.Hide; 
            }
        }        
    }
}
