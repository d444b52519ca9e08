/*
 * Serves as the launch screen. On creation it starts the app's tab activity in a new task and
 * registers a receiver for VCCB state broadcasts. It closes itself when it is resumed a second
 * time, meaning the user has come back to it. It also closes when the VCCB state becomes Stopping
 * or Stopped. The receiver lives from onCreate to onDestroy.
 */
package com.symemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBControl;

///////////////////////////////////////////////////////////////////////////////////////////////
/**
 * This activity is the screen that is seen when the app is started from the beginning. It
 * launches the tab activity, listens to VCCB change events and finishes if VCCB stops.
 */
public class EntryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);

        IntentFilter intentFilter = new IntentFilter ("com.symemex.Value.VCCB_STATE");
        registerReceiver(mReceiver, intentFilter);
        Intent intent = new Intent (this, MobileApplication.mAppTabActivityClass);
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity (intent);
    }

    /**
     * Counts onResume calls. The first comes right after launch, so a value above 1 means the
     * screen was shown again, and it then finishes.
     */
    private int mResumed = 0; 
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	++ mResumed;
    	if (mResumed > 1)
    	{
    		Debug.Trace(this, "onResume - FINISH after mResumed > 1");
    		finish();
    	}
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    	// The counter is reset here, and the receiver registered in onCreate is removed to match.
    	mResumed = 0;
        unregisterReceiver(mReceiver);
    }
    
    BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Broadcasts without an action are ignored.
        	if (   intent == null
        		|| intent.getAction() == null)
        	{
        		return;
        	}
        	
        	if (intent.getAction().contentEquals("com.symemex.Value.VCCB_STATE"))
        	{
        		// A missing CURRENT_STATE extra is passed to parse as -1; only Stopping or Stopped
        		// close the screen.
        		VCCBControl.EVCCBState eCurrentState = VCCBControl.EVCCBState.parse(intent.getIntExtra("com.symemex.Value.CURRENT_STATE", -1));
        		
        		if (   eCurrentState == VCCBControl.EVCCBState.Stopping
    	    		|| eCurrentState == VCCBControl.EVCCBState.Stopped )
        		{
        			Debug.Trace(this, "onReceive - FINISH after VCCBState became stopping or idle");
        			EntryActivity.this.finish();
	    		}
        	}
        }
    };
}
