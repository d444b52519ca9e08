/*
 * Shows a phone-to-phone call between an A number and a B number and lets the user end it.
 * onCreate binds the views and hides the charge rows. It then starts the call through the
 * application's communication control, using the two numbers from the intent extras. onResume and
 * the UPDATE and END broadcasts all call updatePhone2PhoneState, which fetches the current call
 * information and fills both sides, or closes the screen when none is returned. The end button,
 * the back key and onBackKeyPressed each ask the control to end the call.
 */
package com.symemex;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class Phone2PhoneActivity extends MobileApplicationActivity				
							
{	private ImageButton buttonEndCall;

	private TextView textViewBSide;
	private TextView textviewPhoneNumberA;
	private TextView textviewCallStateA;
	private TextView textviewDurationA;
	private TextView textviewChargeA;
	private TextView textviewSetupA;
	private TextView textviewPhoneNumberB;
	private TextView textviewCallStateB;
	private TextView textviewDurationB;
	private TextView textviewChargeB;
	private TextView textviewSetupB;

	/**
	 * Created at construction, so it posts to the looper of the thread that built the activity;
	 * Finish uses it to run FinishRunnable.
	 */
	private Handler mFinishHandler = new Handler();
	private Runnable FinishRunnable = new Runnable(){
        public void run() {
        	Phone2PhoneActivity.this.finish();
        }
     };
    
	/**
	 * The builder is shared across calls to getDurationDescription, which clears it with
	 * setLength(0) before each use.
	 */
	private StringBuilder m_cStrBuild=new StringBuilder();

    
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		// Build gui
		this.setContentView(R.layout.phone2phone);

			buttonEndCall=(ImageButton)findViewById(R.id.imagebuttondisconnectPh2Ph);
			buttonEndCall.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					// The call is ended before the activity closes, so leaving through this button
					// never leaves the call running.
					getApp().mCommunicationControl.EndPhone2PhoneCall();
					Phone2PhoneActivity.this.finish();
				} 
			}); 
		
			// Phone to phone
			textViewBSide=(TextView)findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);

			// Phone to phone A
			textviewPhoneNumberA=(TextView)findViewById(R.id.textviewtelephonenumberPh2PhA);
			textviewCallStateA=(TextView)findViewById(R.id.textviewcallstatePh2PhA);
			textviewDurationA=(TextView)findViewById(R.id.textviewdurationPh2PhA);
			textviewChargeA=(TextView)findViewById(R.id.textviewCallingChargePh2PhA);
			// Charge and setup rows start hidden and become visible only when
			// updatePhone2PhoneState finds a Charge for that side.
			textviewChargeA.setVisibility(View.GONE);
			textviewSetupA=(TextView)findViewById(R.id.textviewCallingSetupPh2PhA);
			textviewSetupA.setVisibility(View.GONE);
	
			// Phone to phone B
			textviewPhoneNumberB=(TextView)findViewById(R.id.textviewtelephonenumberPh2PhB);
			textviewCallStateB=(TextView)findViewById(R.id.textviewcallstatePh2PhB);
			textviewDurationB=(TextView)findViewById(R.id.textviewdurationPh2PhB);
			textviewChargeB=(TextView)findViewById(R.id.textviewCallingChargePh2PhB);
			textviewChargeB.setVisibility(View.GONE);
			textviewSetupB=(TextView)findViewById(R.id.textviewCallingSetupPh2PhB);
			textviewSetupB.setVisibility(View.GONE);
			
			// The A and B numbers come from intent extras. getStringExtra yields null for an extra
			// that was not supplied, and that null is passed on as it is.
			getApp().mCommunicationControl.StartPhone2PhoneCall(getIntent().getStringExtra("com.symemex.Phone2Phone.ANR"), getIntent().getStringExtra("com.symemex.Phone2Phone.BNR"));

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Update phone to phone calling status
		updatePhone2PhoneState();
	}	

	private void updatePhone2PhoneState(){
		Debug.Trace(this,"GetPhone2PhoneInformation");
		// A null result means there is no call to show, and the activity is then closed instead of
		// updated.
		IPhone2PhoneControl.CallInformation callInformation=getApp().mCommunicationControl.GetPhone2PhoneInformation();
		Debug.Trace(this,"callInformation=%s",callInformation);


		if (callInformation!=null)
		{
			// The B number is written twice: to the top field here and to the B-side row below.
			textViewBSide.setText(callInformation.BSideInfo.Nr);
			
			// A side
			textviewPhoneNumberA.setText(callInformation.ASideInfo.Nr);
			textviewCallStateA.setText(getStateDescription(callInformation.ASideInfo.State));
			textviewDurationA.setText(getDurationDescription(callInformation.ASideInfo.ConnectedSecs));
			// With no Charge both rows are hidden. Otherwise the tariff and interval go through
			// FormatCharge, the setup charge goes through FormatSetupCharge, and both rows are
			// shown.
			if (callInformation.ASideInfo.Charge==null)
			{
				textviewChargeA.setVisibility(View.GONE);
				textviewSetupA.setVisibility(View.GONE);
			}
			else
			{
				textviewChargeA.setText(getApp().mCommunicationControl.FormatCharge(
						callInformation.ASideInfo.Charge.Tariff,
						callInformation.ASideInfo.Charge.Interval));
				textviewSetupA.setText(getApp().mCommunicationControl.FormatSetupCharge(callInformation.ASideInfo.Charge.SetupCharge));
				textviewChargeA.setVisibility(View.VISIBLE);
				textviewSetupA.setVisibility(View.VISIBLE);
			}
			
			// B side
			textviewPhoneNumberB.setText(callInformation.BSideInfo.Nr);
			textviewCallStateB.setText(getStateDescription(callInformation.BSideInfo.State));
			textviewDurationB.setText(getDurationDescription(callInformation.BSideInfo.ConnectedSecs));
					
			if (callInformation.BSideInfo.Charge==null)
			{
				textviewChargeB.setVisibility(View.GONE);
				textviewSetupB.setVisibility(View.GONE);
			}
			else
			{
				textviewChargeB.setText(getApp().mCommunicationControl.FormatCharge(
						callInformation.BSideInfo.Charge.Tariff,
						callInformation.BSideInfo.Charge.Interval));		
				textviewSetupB.setText(getApp().mCommunicationControl.FormatSetupCharge(callInformation.BSideInfo.Charge.SetupCharge));
				textviewChargeB.setVisibility(View.VISIBLE);
				textviewSetupB.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			 // Reached when the UPDATE or END broadcast, or a resume, finds no call information.
			 Finish();
		}
	}

	private void Finish()
	{
		// From HONEYCOMB on, finish is posted with zero delay, so it runs from the handler's queue
		// after the current callback returns. Earlier versions finish immediately.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				mFinishHandler.postDelayed(FinishRunnable,0);
	    } else {
	    	finish();
	    }
	}
	
	private String getStateDescription(IPhone2PhoneControl.CallInformation.PhoneState phoneState){
		// Any state not listed below leaves the empty string, so that side shows no state text.
		String strDescription="";
		switch(phoneState){
			case psDialing:
				strDescription=this.getResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
				break;
			case psRinging:
				strDescription=this.getResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
				break;
			case psConnected:
				strDescription=this.getResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
				break;
		}
		return strDescription;
	}
	
	/**
	 * Zero seconds gives an empty string. Otherwise the result is the label, a space, and then
	 * H:MM:SS. For example, 3725 s becomes 3725000 ms, giving hours 1, minutes 62-60=2 and seconds
	 * 3725-3600-120=5, so the time reads "1:02:05". Hours are not padded.
	 */
	private String getDurationDescription(int connectedSeconds){
		String strDescription="";
		if (connectedSeconds==0){}
		else
		{
			
	        int iHours = 0;
	        int iMinutes=0;
	        int iSeconds=0;
			long lElapsedms =  (connectedSeconds*1000);
			iHours = (int) lElapsedms / (60 * 60 * 1000);
			iMinutes = (int) lElapsedms / (60 * 1000) - iHours * 60;
			iSeconds = (int) lElapsedms / (1000) - iHours * 60 * 60 - iMinutes * 60;
			m_cStrBuild.setLength(0);
			m_cStrBuild.append(this.getResources().getString(R.string.Phone2PhoneActivity_DurationDescriptionTime)+" ");
			m_cStrBuild.append(iHours);
			m_cStrBuild.append(':');
			if (iMinutes < 10)
				m_cStrBuild.append('0');
			m_cStrBuild.append(iMinutes);
			m_cStrBuild.append(':');
			if (iSeconds < 10)
				m_cStrBuild.append('0');
			m_cStrBuild.append(iSeconds);

			strDescription =m_cStrBuild.toString();
		}
		return strDescription;
	}
	
	@Override
	protected void onSetupReceivers(BroadcastSubscription a_cSubscription)
	{
		// Both actions trigger the same refresh. After END the control would normally return no
		// information, which makes the refresh close the screen.
		a_cSubscription.Add("com.symemex.Phone2Phone.UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent){
				updatePhone2PhoneState();
			}
		});
		a_cSubscription.Add("com.symemex.Phone2Phone.END", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent){
				updatePhone2PhoneState();
			}
		});

	}



	/**
	 * Nothing is saved or restored, because onResume refills every view from the communication
	 * control.
	 */
	@Override
	protected void saveVisibleState(Bundle icicle)
	{
	}
	
	@Override
	protected void restoreVisibleState(Bundle icicle)
	{
	}	
	
	// Listen for keyboard input on this screen
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // The back key ends the call and closes the activity. Returning false tells Android the
	     // event was not consumed.
	     switch (keyCode) {
	         case KeyEvent.KEYCODE_BACK:{
					getApp().mCommunicationControl.EndPhone2PhoneCall();
					Phone2PhoneActivity.this.finish();
	        	 break;
	         }
	     }
	     return false;
	 }
	 
		@Override
		public boolean onBackKeyPressed() {
			// This ends the call but, unlike the back-key branch of onKeyDown, does not call
			// finish itself.
			getApp().mCommunicationControl.EndPhone2PhoneCall();
			return false;
		}

}
