/*
 * Stores settings in one named SharedPreferences file, chosen in the constructor, behind the
 * MobileSettings methods. Each read and write is traced with the inherited preferenceName. Every
 * write, removal or clear opens a fresh editor and commits it before returning, so a value that
 * has been set is seen by the next read.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 
 * Provides a simple key-value pair setting storage built on top of android's SharedPreferences.
 * 
 * It boxes SharedPreferences into the MobileSettings interface so consuming entities can mock the storage sub-system.
 * 
 */
public class SharedPreferenceSettings extends MobileSettings
{
    private SharedPreferences sharedPreferences;
    
    public SharedPreferenceSettings(String preferenceName, Context context)
    {
        super(preferenceName, context);
        
        // Mode 0 is MODE_PRIVATE.
        this.sharedPreferences = context.getSharedPreferences(preferenceName, 0); //NOTE: if called with MODE_WORLD_READABLE, other apps can access our sharedPreferences
    }
    
 
    @Override
    public Boolean Contains(String key)
    {
        // Boxed to Boolean so the trace can call toString on it.
        Boolean result = this.sharedPreferences.contains(key);
        
        Debug.Trace(this, "(%s).Contains - key=%s, result=%s\n", this.preferenceName, key, result.toString());        
        
        return result;
    }    
    
    @Override
    public String GetString(String key, String def)
    {        
        // Returns def when the key is absent; a key stored with another type makes
        // SharedPreferences throw ClassCastException.
        String result = this.sharedPreferences.getString(key, def);
        
        Debug.Trace(this, "(%s).GetString - key=%s, result=%s\n", this.preferenceName, key, result);        
        
        return result;
    }
    
    @Override
    public int GetInt(String key, int def)
    {
        // Returns def, for example 0, when the key is absent.
        int result = this.sharedPreferences.getInt(key, def);
        
        Debug.Trace(this, "(%s).GetInt - key=%s, result=%d\n", this.preferenceName, key, result);        
        
        return result;
    }
    
    
    @Override
    public void Set(String key, int value)
    {
    	Debug.Trace(this, "(%s).Set - key=%s, value=%d\n", this.preferenceName, key, value);        

        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        
        editor.putInt(key, value);
        
        // commit writes to disk before returning, so each Set blocks the calling thread for the
        // write.
        editor.commit();
    }
    
    @Override
    public void Set(String key, String value)
    {
        Debug.Trace(this, "(%s).Set - key=%s, value=%s\n", this.preferenceName, key, value);        

        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        
        editor.putString(key, value);
        
        editor.commit();
    }
    
    @Override
    public Map<String, ?> GetAll()
    {
        Map<String, ?> result = this.sharedPreferences.getAll();
    
        Debug.Trace(this, "(%s).GetAll - result=%s\n", this.preferenceName, result.toString());        
        
        return result;
    }
    
    @Override
    public void Clear()
    {
        Debug.Trace(this, "(%s).Clear\n", this.preferenceName);        
        
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        
        // Removes every key in this preference file, including keys written by other code using
        // the same name.
        editor.clear();
        
        editor.commit();
    }
    
    @Override
    public void Remove(String key)
    {
    	Debug.Trace(this, "(%s).Remove - key=%s\n", this.preferenceName, key);        

        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        
        editor.remove(key);
        
        editor.commit();
    }
}
