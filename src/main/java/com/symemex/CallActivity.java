/*
 * Drives the in-call screen for both outgoing VoIP calls and app-to-app (P2P) calls, chosen by an
 * intent extra. onCreate wires two panels, the call controls and a DTMF numpad, and the show
 * methods make one visible and hide the other. onResume refreshes the number, audio icons, charges
 * and avatar, and takes a wake lock and a proximity listener that onPause gives back. Call state,
 * read through GetCallState or received in broadcasts, is funnelled into CallStateChanged. That
 * method starts the one-second duration tick on Connected and finishes the activity on Idle or
 * Ended, while other broadcasts update the charge, quality, balance and avatar views.
 */
package com.symemex;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import shared.Media.PhoneSpecific;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MediaControl;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.ProximityHandling;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

/**
 * Screen shown while a call is set up or running; it relies on its tab-group parent for back-key
 * routing and child navigation, and on the running app's control objects for call and media
 * actions.
 */
public class CallActivity extends MobileApplicationActivity {	
	/**
	 * Log tag used when opening the connection test fails.
	 */
	public static final String			sAppTag                                 = "MobileVoip";

	public static final int ACTIVITY_REQUEST_CALL_END = 1;

	private ImageButton					buttonMicrophone;
	private ImageButton					buttonDialer;
	private ImageButton					buttonSpeaker;
	private ImageButton					buttonEndCall;
	private Button						buttonAnswer;
	private Button						buttonRefuse;
	/**
	 * Set once in onCreate; decides whether state comes from the VoIP call (VoIPOut) or the P2P
	 * session, and whether ending stops the call or ends the session.
	 */
	private CommunicationControl.ECallType mCallType;
    private ImageButton                 buttonstop;
    private ImageButton                 button1;
    private ImageButton                 button2;
    private ImageButton                 button3;
    private ImageButton                 button4;
    private ImageButton                 button5;
    private ImageButton                 button6;
    private ImageButton                 button7;
    private ImageButton                 button8;
    private ImageButton                 button9;
    private ImageButton                 button0;
    private ImageButton                 buttonstar;
    private ImageButton                 buttonpound;
	private ImageView					imageviewCallingCallQuality;
	private LinearLayout          		linearLayoutCallActivity;
	private LinearLayout          		linearLayoutCallNumpadActivity;
	private LinearLayout				relativeLayoutQuality;
	private TextView					textviewPhoneNumber;
	private TextView					textviewDuration;
	private TextView					textviewPhoneNumberCallNumpad;
	private TextView					textviewNetworkQuality;
	private TextView					textviewCallQuality;
	private TextView					textviewSetupCharge;
	private TextView					textviewCharge;
    private ImageView                   imageViewHistoryDetailsCallsAvator;
	
    /**
     * Fetched in onResume and kept so onPause can unregister the proximity listener from the same
     * manager.
     */
    SensorManager m_cSensorManager = null;
    List<Sensor> m_cSensorList;
    /**
     * Reused by SecondTick for each duration string and cleared before every build.
     */
    StringBuilder m_cStrBuild = new StringBuilder();
    boolean m_bScreenIsHidden;
    
    /**
     * Set by a long press on star and cleared by the next long press on pound, which then opens
     * the connection test; other key presses in between leave it set.
     */
    private boolean mStarLongClicked;
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back is left to the tab group's key handling, which hands it to onBackKeyPressed: on the
    	// numpad it returns to the call panel, otherwise it ends the call once.
    	return false;
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_call);
        // When the extra is missing, the call is treated as an outgoing VoIP call.
        mCallType = CommunicationControl.ECallType.parse(getIntent().getIntExtra("com.symemex.Value.CURRENT_CALLTYPE", CommunicationControl.ECallType.VoIPOut.getId()));

        buttonMicrophone = (ImageButton)findViewById(R.id.imagebuttonmicrophone);
        buttonMicrophone.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getRunningApp().mMediaControl.ToggleMicrophoneMute();
				// The settings are read back after each toggle, so the icon shows what the media
				// control holds after the change.
				SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
			}
		});
        buttonDialer = (ImageButton)findViewById(R.id.imagebuttondialer);
        buttonDialer.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showCallNumpadActivity();
			}
		});
        buttonSpeaker = (ImageButton)findViewById(R.id.imagebuttonspeaker);
        // When the phone profile forbids speaker phone, no listener is attached and taps do
        // nothing; SetAudioSettings shows the disabled image in that case.
        if(PhoneSpecific.Instance().allowSpeakerPhone()) {
            buttonSpeaker.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getRunningApp().mMediaControl.ToggleSpeakerPhone();
                    SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
                }
            });
        }
        buttonEndCall = (ImageButton)findViewById(R.id.imagebuttondisconnect);
        buttonEndCall.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				EndCall();
			}
		});
        // An incoming app-to-app call is answered or refused here; answering leaves the end button.
        buttonAnswer = (Button)findViewById(R.id.buttonanswer);
        buttonAnswer.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getRunningApp().mCommunicationControl.AcceptSession("");
				buttonAnswer.setVisibility(View.GONE);
				buttonRefuse.setVisibility(View.GONE);
			}
		});
        buttonRefuse = (Button)findViewById(R.id.buttonrefuse);
        buttonRefuse.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getRunningApp().mCommunicationControl.RejectSession("");
			}
		});
        // Answer and refuse appear only for an incoming P2P call; refuse copies answer's
        // visibility, so the pair always match.
        buttonAnswer.setVisibility(mCallType == CommunicationControl.ECallType.P2PIncoming ? View.VISIBLE : View.GONE);
        buttonRefuse.setVisibility(buttonAnswer.getVisibility());
        
        m_bScreenIsHidden = false;
        
        imageviewCallingCallQuality = (ImageView)findViewById(R.id.imageviewCallingCallQuality);
        
        textviewPhoneNumber = (TextView)findViewById(R.id.textviewPhonenumber);

        textviewDuration = (TextView)findViewById(R.id.textviewduration);
        
        relativeLayoutQuality    = (LinearLayout)findViewById(R.id.RelativeLayoutQuality);
        // Quality and charge views start hidden; setQuality and setCharge show each one only when
        // it gets non-empty text.
        relativeLayoutQuality.setVisibility( View.GONE );

        textviewNetworkQuality = (TextView)findViewById(R.id.textviewCallingNetworkQuality);
        textviewNetworkQuality.setVisibility( View.GONE );

        textviewCallQuality = (TextView)findViewById(R.id.textviewCallingCallQuality);
        textviewCallQuality.setVisibility( View.GONE );

        textviewSetupCharge = (TextView)findViewById(R.id.textviewConnectionFee);
        textviewSetupCharge.setVisibility( View.GONE );

        textviewCharge = (TextView)findViewById(R.id.textviewCallingCharge);
        textviewCharge.setVisibility( View.GONE );

        imageViewHistoryDetailsCallsAvator = (ImageView)findViewById(R.id.ImageViewHistoryDetailsCallsAvator);

        button1 = (ImageButton)findViewById(R.id.imagebutton1);
        // Turns off the view's own click sound while the key sends a DTMF tone.
        button1.setSoundEffectsEnabled(false);
        // Digit keys send their tone on ACTION_DOWN, so it starts on touch rather than on release;
        // returning false leaves the event unconsumed, so the button still does its own press
        // handling, including the long-press detection used by star and pound.
        button1.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("1");
                    break;

                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        // Same pattern as key 1: the tone goes out on touch-down and the event is not consumed.
        button2 = (ImageButton)findViewById(R.id.imagebutton2);
        button2.setSoundEffectsEnabled(false);
        button2.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("2");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button3 = (ImageButton)findViewById(R.id.imagebutton3);
        button3.setSoundEffectsEnabled(false);
        button3.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("3");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button4 = (ImageButton)findViewById(R.id.imagebutton4);
        button4.setSoundEffectsEnabled(false);
        button4.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("4");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button5 = (ImageButton)findViewById(R.id.imagebutton5);
        button5.setSoundEffectsEnabled(false);
        button5.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("5");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button6 = (ImageButton)findViewById(R.id.imagebutton6);
        button6.setSoundEffectsEnabled(false);
        button6.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("6");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button7 = (ImageButton)findViewById(R.id.imagebutton7);
        button7.setSoundEffectsEnabled(false);
        button7.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("7");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button8 = (ImageButton)findViewById(R.id.imagebutton8);
        button8.setSoundEffectsEnabled(false);
        button8.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Key 8 has no ACTION_UP case, which behaves the same as the other keys,
                        // whose ACTION_UP branch does nothing.
                        getRunningApp().mCommunicationControl.SendDTMF("8");
                    break;
                }

                return false;
            }
        });

        button9 = (ImageButton)findViewById(R.id.imagebutton9);
        button9.setSoundEffectsEnabled(false);
        button9.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("9");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        button0 = (ImageButton)findViewById(R.id.imagebutton0);
        button0.setSoundEffectsEnabled(false);
        button0.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("0");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        buttonpound = (ImageButton)findViewById(R.id.imagebuttonpound);
        buttonpound.setSoundEffectsEnabled(false);
        buttonpound.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getRunningApp().mCommunicationControl.SendDTMF("#");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        // long press on '*' followed by long press on '#' opens the connection test
        buttonpound.setOnLongClickListener(new View.OnLongClickListener() 
        {
        	public boolean onLongClick(View v)
        	{
        		// Only a pound long press that follows a star long press opens the test; otherwise
        		// the long press is consumed and nothing else happens.
        		if( mStarLongClicked == true )
        		{
	    	        mStarLongClicked = false;
	    	        try
	    	        {
	    	            // The test screen is started as a child of the tab group, so it stays in
	    	            // the same tab; any throwable, including a parent that is not a
	    	            // TabGroupActivity, is logged instead of ending the call screen.
	    	            Intent intent = new Intent(getParent(), TestConnectionActivity.class);
	    	            ((TabGroupActivity)getParent()).startChildActivity("TestConnectionActivity", intent);
	    	        }
	    	        catch (final Throwable t)
	    	        {
	    	            Log.e(sAppTag, "", t);
	    	        }
        		}

        		return true;
        	}
        });
        
        buttonstar = (ImageButton)findViewById(R.id.imagebuttonstar);
        buttonstar.setSoundEffectsEnabled(false);
        buttonstar.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A long press on star also passes through here first, so it sends a star
                        // tone before the long-click listener sets the flag.
                        getRunningApp().mCommunicationControl.SendDTMF("*");
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                }

                return false;
            }
        });

        buttonstar.setOnLongClickListener(new View.OnLongClickListener() 
        {
        	public boolean onLongClick(View v)
        	{
        		mStarLongClicked = true;
        		
        		return true;
        	}
        });
        
        // The numpad's stop button ends the call the same way as the main end button.
        buttonstop = (ImageButton)findViewById(R.id.imagebuttonstop);
        buttonstop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EndCall();
			}
		});
        
        textviewPhoneNumberCallNumpad = (TextView)findViewById(R.id.textviewcallnumpadtelephonenumber);
        
        linearLayoutCallActivity = (LinearLayout)findViewById(R.id.linearlayoutcall);
        linearLayoutCallNumpadActivity = (LinearLayout)findViewById(R.id.linearlayoutcallnumpad);
        
		// Evaluates the state before the screen shows. This records mLastCallState, starts the
		// duration tick if the call is already connected, and finishes at once if it has already
		// ended.
		CallStateChanged(GetCallState());
	
	    // A new instance always starts on the call panel.
	    showCallActivity();
	}

	/**
	 * Brings back whichever panel was showing before a pause, using mInCallNumpadActivity.
	 */
	void showCurrentActivity() {
		if (mInCallNumpadActivity)
			showCallNumpadActivity();
		else
			showCallActivity();
	}
	
	/**
	 * The flag is kept in step with the visibility, because onBackKeyPressed and
	 * showCurrentActivity both decide from it.
	 */
	private void showCallActivity() {
		mInCallNumpadActivity = false;
		
		linearLayoutCallActivity.setVisibility(View.VISIBLE);
		linearLayoutCallNumpadActivity.setVisibility(View.GONE);
	}
	
	private void showCallNumpadActivity() {
		mInCallNumpadActivity = true;
		
		linearLayoutCallActivity.setVisibility(View.GONE);
		linearLayoutCallNumpadActivity.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Kept across pauses of the same instance; read by showCurrentActivity and onBackKeyPressed.
	 */
	private boolean mInCallNumpadActivity = false;
	
	@Override
	protected void onResume()
	{

		super.onResume();
		
		// CallStateChanged returns true only when it has just started finishing the activity, so
		// the setup below is skipped for a call that ended meanwhile. When the state is still
		// Connected, its else branch reposts the tick that onPause removed.
		if(!CallStateChanged(GetCallState()))
		{
			// The number shown comes from the intent on every resume; an avatar broadcast may
			// later replace it with the contact name.
			textviewPhoneNumber.setText(getIntent().getStringExtra("phonenumber"));
			textviewPhoneNumberCallNumpad.setText(getIntent().getStringExtra("phonenumber"));

			SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
			// Held while the screen is in front; released in onPause and in FinishRunnable.
			Wakelock_acquire();

            // proximity sensor
			m_cSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			
			// Registration and the flag change together under the listener's monitor, which
			// onSensorChanged also takes, so an event never sees the flag between the two steps.
			synchronized(ProximityEventListener)
			{
				// Only the first proximity sensor is used; with none, no listener is registered
				// and the screen is not hidden by proximity.
				if(m_cSensorList.size() > 0)
				{
					Debug.Trace(this, "onResume - REGISTER PROXIMITY LISTENER **************");

					m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
					
					eventListenerRegistered = true;
				}
			}

			// The charge and contact lookups run under CLock, which the finally block releases
			// even if a lookup throws.
			CLock.getInstance().myLock();
			try
			{
                // Opstartkosten
                // Minutenkosten
				setCharge(getApp().mCommunicationControl.getCurrentSetupCharge(), getApp().mCommunicationControl.getCurrentCharge());
			    // match zetten
				match = getApp().mPhoneDataControl.GetMatch(getIntent().getStringExtra("phonenumber"));
				// With both avatar permissions, the large picture is set after the small one and
				// so wins; with neither, or no match, the layout's image stays.
				if( this.match != null )
				{
					if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars) && this.match.Picture != null)
						this.imageViewHistoryDetailsCallsAvator.setImageBitmap(this.match.Picture);
					if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars) && this.match.LargePicture != null)
						this.imageViewHistoryDetailsCallsAvator.setImageBitmap(this.match.LargePicture);
				}   
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
            showCurrentActivity();
		}
		
	}
	
	/**
	 * True from registerListener in onResume to unregisterListener in onPause; read and written
	 * only under the listener's monitor.
	 */
	private boolean		eventListenerRegistered = false;
	
	SensorEventListener ProximityEventListener = new SensorEventListener() {
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}
		
		public void onSensorChanged(SensorEvent cSensorEvent) 
		{
			synchronized (ProximityEventListener)
			{
				// Events that arrive after onPause has cleared the flag are dropped.
				if(eventListenerRegistered)
				{
					// ProximityHandling decides from the reading; any result other than Hide or
					// Show leaves the screen as it is.
					switch(ProximityHandling.HideMe(cSensorEvent))
					{
					case Hide:    Debug.Trace(this, "ProximityEventListener - ************* HIDE SCREEN"); hideScreen(true);  break;
					case Show:    Debug.Trace(this, "ProximityEventListener - ************* SHOW SCREEN"); hideScreen(false); break;
					default:      break;
					}
				}
			}
		}
	};

	/**
	 * Null at first, so the first CallStateChanged call always counts as a change.
	 */
	CommunicationControl.ECallState 
						mLastCallState = null;
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		Wakelock_release();
		
		// Stops the duration tick; CallStateChanged posts it again on the next resume if the call
		// is still connected.
		synchronized (mHandler)
		{
			mHandler.removeCallbacks(SecondTick);
		}
		
		synchronized (ProximityEventListener)
		{
			if(eventListenerRegistered)
			{
				Debug.Trace(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
				
				m_cSensorManager.unregisterListener(ProximityEventListener);
				eventListenerRegistered = false;
			}
		}
	}

	@Override
    public void onStart() 
	{
		super.onStart();

		// While the activity is started, the volume keys adjust the in-call voice stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

	@Override
	public void onStop() 
	{
		super.onStop();

		// Gives the volume keys back to the default stream once the screen is no longer visible.
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * An app-to-app call follows its P2P session: it rings till the session is connected, and has ended once the
     * session is idle again.
     */
    private CommunicationControl.ECallState GetCallState()
    {
        // An outgoing VoIP call uses the call state as the communication control reports it.
        if (mCallType == CommunicationControl.ECallType.VoIPOut)
            return getRunningApp().mCommunicationControl.GetCallState();
        switch (getRunningApp().mCommunicationControl.GetP2PState())
        {
        case idle:      return CommunicationControl.ECallState.Ended;
        case connected: return CommunicationControl.ECallState.Connected;
        default:        return CommunicationControl.ECallState.Ringing;
        }
    }

    /**
     * Funnels every state report into one place and returns true only when the state has just
     * become Idle or Ended. Example: Ringing then Connected starts the tick. A second Connected
     * report only restarts it one second out, and Ended resets speaker and mute, returns to the
     * call panel and finishes.
     */
    public boolean CallStateChanged(CommunicationControl.ECallState eCallState)
    {
    	boolean bEnded = false;
    	
    	if( mLastCallState != eCallState )
    	{
    		mLastCallState = eCallState;
    		switch(eCallState)
    		{
    		case Connected:

                synchronized (mHandler)
    	    	{
                    mHandler.removeCallbacks(SecondTick);
                    // Removing before posting keeps at most one SecondTick pending on this
                    // handler.
                    mHandler.postDelayed(SecondTick, 1000);
    	    	}
    			
    			break;
    			
    		case Idle:
    		case Ended:
                // Speaker and mute are reset so they do not carry over past this call.
                getRunningApp().mMediaControl.setSpeakerPhone(false);
                getRunningApp().mMediaControl.setMicrophoneMute(false);

                showCallActivity();

    			Finish();
    			
    			bEnded = true;
    			break;

    		default:
    			break;
    		}
    	}
    	else if(eCallState == CommunicationControl.ECallState.Connected)
    	{
	    	synchronized (mHandler)
			{
		        mHandler.removeCallbacks(SecondTick);
		        mHandler.postDelayed(SecondTick, 1000);
			}
    	}
    	return bEnded;
    }
    
    /**
     * On Honeycomb and later, finishing is posted with zero delay, so it runs after the current
     * callback (onCreate, onResume or a broadcast) returns; older versions call finish directly.
     */
    private void Finish()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
	        mFinishHandler.postDelayed(FinishRunnable, 0);
        }
        else
        	finish();
    }
	/**
	 * Created while the activity is built on the main thread, so posted runnables run on that
	 * thread.
	 */
	private Handler mFinishHandler = new Handler();
	private Runnable FinishRunnable = new Runnable()
	{
		public void run() {
			Wakelock_release();
			finish();
		}
	};

	/**
	 * Schedules SecondTick; its callbacks are added and removed only while holding this handler's
	 * monitor.
	 */
	private Handler mHandler = new Handler();
    private Runnable SecondTick = new Runnable()
	{
		public void run()
		{
    		// Elapsed time is measured from the start time the communication control reports, so
    		// the display is right again after a pause.
    		long lElapsedms = System.currentTimeMillis() - getRunningApp().mCommunicationControl.GetCallStartTime().getTime();
			
			// Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5
			// seconds, shown as 1:02:05; minutes and seconds are padded to two digits, hours are
			// not.
			int iHours = (int)lElapsedms / (60 * 60 * 1000);
			int iMinutes = (int)lElapsedms / (60 * 1000) - (iHours *60);
			int iSeconds = (int)lElapsedms / 1000 - (iHours * 3600 ) - (iMinutes * 60);
		
			m_cStrBuild.setLength(0);
			m_cStrBuild.append(iHours);
			m_cStrBuild.append(':');
			if( iMinutes < 10 ) m_cStrBuild.append('0');
			m_cStrBuild.append(iMinutes);
			m_cStrBuild.append(':');
			if( iSeconds < 10 ) m_cStrBuild.append('0');
			m_cStrBuild.append(iSeconds);
			
			// The localized label is put in front of the formatted time.
			textviewDuration.setText(getResources().getString(R.string.CallActivity_TextTime) + m_cStrBuild.toString());
			
			synchronized (mHandler)
	    	{
		        // Reposts itself, so the display updates about once a second until onPause removes
		        // it.
		        mHandler.removeCallbacks(SecondTick);
		        mHandler.postDelayed(SecondTick, 1000);
	    	}
		}
	};
    
	/**
	 * Maps the mute and speaker flags to button images; when the phone profile forbids speaker
	 * phone, the disabled image is used whatever the flag says.
	 */
	public void SetAudioSettings(MediaControl.CAudioSettings cAudioSettings)
	{
		buttonMicrophone.setImageResource(cAudioSettings.bMicrophoneMuted ? R.drawable.toets_16_mute_act : R.drawable.toets_16_mute);

        if(!PhoneSpecific.Instance().allowSpeakerPhone())
            buttonSpeaker.setImageResource(R.drawable.toets_18_speaker_dis);
        else
		    buttonSpeaker.setImageResource(cAudioSettings.bSpeakerPhone ? R.drawable.toets_18_speaker_act : R.drawable.toets_18_speaker);
	}
    
    @Override
   	protected void onDestroy() 
    {
   		super.onDestroy();

   		// Makes the same hideScreen(false) call the proximity listener makes on a Show reading, so
   		// the screen is not left hidden.
   		hideScreen( false );
	}

    /**
     * Created lazily on the first acquire and reused after that.
     */
    private PowerManager.WakeLock m_PwrWakeLock = null;
    
    private void Wakelock_acquire(){
        PowerManager pwrMgr = null;
        
        if (m_PwrWakeLock == null) {
            pwrMgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            if (pwrMgr != null) {
                int pwr = 0;
                // Flags: keep the screen fully on, turn it on when acquired, and keep it on
                // briefly after release.
                pwr |= PowerManager.FULL_WAKE_LOCK;
                pwr |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
                pwr |= PowerManager.ON_AFTER_RELEASE;
                m_PwrWakeLock = pwrMgr.newWakeLock(pwr, "MobileVoip");
            }
        }
        
        // The isHeld check stops repeated resumes from acquiring this reference-counted lock more
        // than once, so a single release frees it.
        if ((m_PwrWakeLock != null) && (!m_PwrWakeLock.isHeld())) {
            m_PwrWakeLock.acquire();
        }
    }
    private void Wakelock_release(){
        // Does nothing when no lock was created or it is not held, so onPause and FinishRunnable
        // may both call it.
        if(m_PwrWakeLock != null && m_PwrWakeLock.isHeld()){
            m_PwrWakeLock.release();
        }
    }
    
	private void EndCall(){
		EchoCancelerSoundSave.getInstance().SaveOutput();

        // Outgoing VoIP calls are stopped and app-to-app calls end their session. EndCall does not
        // finish the activity; that is left to CallStateChanged.
        if (mCallType == CommunicationControl.ECallType.VoIPOut)
            getRunningApp().mCommunicationControl.StopCall();
        else
            getRunningApp().mCommunicationControl.EndSession("");

        getRunningApp().mMediaControl.setSpeakerPhone(false);
        getRunningApp().mMediaControl.setMicrophoneMute( false );
		
        showCallActivity();
	}
 
	/**
	 * Refreshes the balance in the title bar, but only while this screen is visible.
	 */
	private MobileApplicationBroadcastReceiver.IntentReceiver cUserBeltegoedIntentReceiver = new MobileApplicationBroadcastReceiver.IntentReceiver()
	{
		@Override
		public void receive(Intent intent) 
		{
			if( isVisible() )
			{
				updateTitleBar( getApp().mTabControl );
			}
		}
	};
		

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION", this.cUserBeltegoedIntentReceiver);
		broadcastSubscription.Add("com.symemex.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// -1 means the extra is missing, and such broadcasts are ignored, as they are by an app-to-app call.
				int iCurrentCallState = intent.getIntExtra("com.symemex.Value.CURRENT_CALLSTATE", -1);
				// State broadcasts apply only to outgoing VoIP calls; a P2P call takes its state
				// from the P2P broadcast below.
				if( iCurrentCallState != -1 && mCallType == CommunicationControl.ECallType.VoIPOut )
					CallStateChanged(CommunicationControl.ECallState.parse(iCurrentCallState));
			}
		});
		broadcastSubscription.Add("com.symemex.BroadCastId.P2P", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// Each P2P broadcast re-reads the session state; CallStateChanged ignores states
				// that have not changed, except that a repeated Connected reposts the tick.
				CallStateChanged(GetCallState());
			}
		});
		
		broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.CHARGE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// Missing or empty charge extras hide the matching view.
				setCharge(intent.getStringExtra("com.symemex.Value.SETUP_CHARGE"), intent.getStringExtra("com.symemex.Value.CHARGE"));
			}
		});
		
		broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.QUALITY", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// A missing quality number counts as 0, which selects the lowest band.
				setQuality(intent.getStringExtra("com.symemex.Value.NETWORK_QUALITY_STRING"), intent.getStringExtra("com.symemex.Value.CALL_QUALITY_STRING"), intent.getIntExtra("com.symemex.Value.QUALITY_INT", 0));
			}
		});

		broadcastSubscription.Add("com.symemex.BroadCastId.AVATAR_LOADED", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
            @Override
            public void receive(Intent dummy)
            {
				// Only the cached lookup runs under CLock; the view updates run after the lock is
				// released.
				CLock.getInstance().myLock();
				try
				{
					match = getApp().mPhoneDataControl.GetCachedMatch(getIntent().getStringExtra("phonenumber"));
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
				
				if( match != null )
				{
					if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars) && match.Picture != null)
						CallActivity.this.imageViewHistoryDetailsCallsAvator.setImageBitmap(match.Picture);
					if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars) && match.LargePicture != null)
						CallActivity.this.imageViewHistoryDetailsCallsAvator.setImageBitmap(match.LargePicture);
					// A known contact name replaces the number on both panels.
					if( match.Name != null ) 
					{
						textviewPhoneNumber.setText(match.Name);
						textviewPhoneNumberCallNumpad.setText(match.Name);
					}
				}
            }
		});
	}
	
	/**
	 * Written by onResume and the avatar broadcast.
	 */
	private ContactsControl.Match match;

    @Override
    public boolean onBackKeyPressed()
    {
        boolean bHandled = false;

        if( mInCallNumpadActivity == true )
        {
            showCallActivity();
            bHandled = true;
        }
        else
        {
        	EndCall();
            bHandled = false;
        }
        
        return bHandled;
    }
	
	@Override
	public boolean onVolumeUp()
	{
		// Volume keys are handed to the phone profile, and its result is returned as is.
		return PhoneSpecific.Instance().onVolumeUp( this );
	}
	
	@Override
	public boolean onVolumeDown()
	{
		return PhoneSpecific.Instance().onVolumeDown( this );
	}
	
	/**
	 * Nothing is saved or restored; the screen rebuilds from the intent and the current call
	 * state.
	 */
	@Override
	protected void saveVisibleState(Bundle extras) 
	{
	}
	
	@Override
	protected void restoreVisibleState(Bundle extras)
	{
	}
	
	@Override
	protected void updateTitleBar( TabControl tabControl )
	{
		CLock.getInstance().myLock();
		try
		{
			// A user blocked until sign-in sees a disabled log-out icon with no text. Otherwise
			// the icon is Message or None, depending on the sms permission, and the text is the
			// balance only when show_balance is allowed.
			if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.blocked_till_signed_in))
				tabControl.SetTitleBar(TabControl.ETitleBarIcon.LogOut, TabControl.BarElementState.Disabled, mDummyHandler, "", mDummyHandler);
			else
				tabControl.SetTitleBar(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms) ? TabControl.ETitleBarIcon.Message : TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, mDummyHandler, getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_balance) ? getApp().mUserControl.GetUserBalanceInformation() : "", null);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

    // click handler for dummytitlebar
    private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler()
    {
        // Reports the click as unhandled.
        public boolean onClicked()
        {
            return false;
        }
    };

    private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler()
    {
        public boolean onClicked()
        {
        	// Signs out only when the user may log out; the click is reported unhandled either
        	// way.
        	if(getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut)) {
			    getApp().mUserControl.SignOut();
        	}
        	
            return false;
        }
    };
	
	/**
	 * Each charge view is hidden when its text is null or empty, so an update that drops a charge
	 * also removes the old value from view.
	 */
	void setCharge(String sSetupCharge, String sCharge)
	{
        // Opstartkosten
		if(sSetupCharge != null && sSetupCharge.compareTo("") != 0)
		{
			textviewSetupCharge.setText(sSetupCharge);
			textviewSetupCharge.setVisibility(View.VISIBLE);
		}
		else
		{
			textviewSetupCharge.setVisibility(View.GONE);
		}
        // Minuutkosten
		if(sCharge != null && sCharge.compareTo("") != 0)
		{
			textviewCharge.setText(sCharge);
			textviewCharge.setVisibility(View.VISIBLE);
		}
		else
		{
			textviewCharge.setVisibility(View.GONE);
		}
	}
	
	void setQuality(String sNetworkQuality, String sCallQuality, int iQuality)
	{
		if(sNetworkQuality != null && sNetworkQuality.compareTo("") != 0)
		{
			textviewNetworkQuality.setText(sNetworkQuality);

			textviewNetworkQuality.setVisibility(View.VISIBLE);
		}
		else
		{
			textviewNetworkQuality.setVisibility(View.GONE);
		}
		if(sCallQuality != null && sCallQuality.compareTo("") != 0)
		{
			textviewCallQuality.setText(sCallQuality);
			textviewCallQuality.setVisibility(View.VISIBLE);
		}
		else
		{
			textviewCallQuality.setVisibility(View.GONE);
		}
		
		// The quality group is hidden only when both texts are hidden.
		if(textviewNetworkQuality.getVisibility() == View.GONE && textviewCallQuality.getVisibility() == View.GONE)
			relativeLayoutQuality.setVisibility(View.GONE);
		else
			relativeLayoutQuality.setVisibility(View.VISIBLE);

		// Maps a 0–10 score onto five images for the bands 0–1, 2–4, 5–6, 7–9 and 10; for example
		// 6 selects connectie_icon_3_geel. Values outside 0–10 leave the previous image.
		switch(iQuality)
		{
		case 0:
		case 1:     imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_5_rood);      break;
		case 2:
		case 3:
		case 4:     imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_4_oranje);    break;
		case 5:
		case 6:     imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_3_geel);      break;
		case 7:
		case 8:
		case 9:     imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_2_lime);      break;
		case 10:    imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_1_groen);     break;
		}
	}
}
