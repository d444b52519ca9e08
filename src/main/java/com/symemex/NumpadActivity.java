/*
 * Drives a phone dial pad screen. Touching a key appends its character to the number field and
 * plays a short DTMF tone, and the call button hands the number to CommunicationControl using one
 * of three call types. onCreate builds the views and listeners; onResume applies permissions,
 * restores the saved call type and serves any pending call or SMS request; broadcasts feed
 * balance, selected-number and request updates into the same field and title bar.
 * mLastCalledPhoneNumber links startCall to the keys: after a call, the next key press wipes the
 * field if it still shows that number. Tones start on the UI thread and a Timer task stops them 20
 * ms later, with both sides locking on the tone generator.
 */
package com.symemex;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.EventLog;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class NumpadActivity extends MobileApplicationActivity {
    /**
     * Static handle to the live instance. It is set in onCreate and cleared in onDestroy only if
     * it still points at this activity, so an older instance's teardown does not wipe a newer one.
     */
    public static NumpadActivity instance;
    /**
     * Number last passed to startCall, or null. While it equals the field text, the next key that
     * calls checkToClear empties the field before appending. Delete resets it so that editing
     * continues normally.
     */
    String mLastCalledPhoneNumber = null;

    /**
     * Empties the field when it still shows the last called number. Example: after calling 0123,
     * pressing 5 first clears the field and then the key appends, giving 5. If a broadcast
     * replaced the text first, the comparison fails and nothing is cleared.
     */
    private void checkToClear()
    {
        if (mLastCalledPhoneNumber != null)
        {
            if (mLastCalledPhoneNumber.compareTo(txtnumber.getText().toString())==0)
            {
                // Reset first so that only the first key after a call clears the field; later keys
                // append.
                mLastCalledPhoneNumber = null;
                txtnumber.setText("");
            }
        }
    }

    /**
     * Shared between the UI thread and the Timer thread; every start, stop and release happens
     * under a lock on this object.
     */
    ToneGenerator m_cToneGenerator;
    /**
     * Most recently scheduled stop task. StopDTMF stops the tone only when handed this exact task,
     * so an older timer firing late leaves a newer tone running.
     */
    private StopTone currentStopTone = null;
    /**
     * Single background timer that runs the StopTone tasks; it is cancelled in onDestroy.
     */
    Timer mPostponedTimer = new Timer();
    private TextView txtnumber;
    private ImageButton buttoncall, buttonplus, buttonpound, buttonstar,
            button1,button2,button3,button4,button5,button6,button7,button8,button9,button0;
    private ImageButton buttondelete;

    private RelativeLayout buttonCallTypeVoip, buttonCallTypeCallBack, buttonCallTypeLocalAccess;
    /**
     * Currently selected call type, written by setCallType and read by startCall to pick the dial
     * method.
     */
    private CallType mCallType;
    /**
     * Armed by a long press on star and consumed by a long press on pound, which then opens the
     * connection test screen.
     */
    private boolean mStarLongClicked;
    /**
     * Armed by a long press on plus and consumed by a long press on delete, which then opens the
     * event log instead of clearing the field.
     */
    private boolean mAddLongClicked;

    /**
     * Handler that does nothing; it fills the second handler slot in the signed-out title bar.
     */
    private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler() {
        @Override
        public boolean onClicked() {
            return false;
        }
    };

    private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler() {
        @Override
        public boolean onClicked() {

            // Signs out only when the user holds the LogOut permission; otherwise the tap has no
            // effect.
            if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut)) {
                getApp().mUserControl.SignOut();
            }

            return false;
        }
    };

    private TabControl.TitleBarHandler mTextHandler = new TabControl.TitleBarHandler() {
        @Override
        public boolean onClicked() {

            if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage)) {

                // Starts the SMS screen as a child of the parent TabGroupActivity.
                Intent myIntent = new Intent(getParent(), HistoryDetailsSmsActivity.class);
                // With a typed number, the screen gets new=false, that number and an empty name;
                // with an empty field, only new=true is passed.
                if (txtnumber.getText().length() > 0) {
                    myIntent.putExtra("new", false);
                    myIntent.putExtra("name", "");
                    myIntent.putExtra("number", txtnumber.getText().toString());
                }else {
                    myIntent.putExtra("new", true);
                }

                ((TabGroupActivity) getParent()).startChildActivity("HistoryDetailsSmsActivity", myIntent);
            }
            return false;
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.layout_numpad);

        txtnumber = (TextView) findViewById(R.id.number);
        // A saved nr value, written by saveVisibleState, takes precedence over the number
        // currently selected in CommunicationControl.
        if(savedInstanceState != null && savedInstanceState.getString("nr") != null){
            txtnumber.setText(savedInstanceState.getString("nr"));
        }else {
            txtnumber.setText(getRunningApp().mCommunicationControl.GetSelectedPhoneNumber());
        }

        // Tones go to the voice-call stream at volume 100, the top of ToneGenerator's 0 to 100
        // range.
        m_cToneGenerator=new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);

        button1 = (ImageButton) findViewById(R.id.imagebutton1);
        // System click sounds are turned off so that only the DTMF tone is heard for digit keys.
        button1.setSoundEffectsEnabled(false);
        // Digits act on ACTION_DOWN rather than on click, so the character and tone appear as soon
        // as the finger touches; all other touch actions are ignored.
        button1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Runs before appending, so a key pressed right after a call starts a
                        // fresh number.
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "1");
                        PlayDTMF(ToneGenerator.TONE_DTMF_1);
                        break;
                    }
                }

                // Returning false leaves the event unconsumed, so the button still gets its normal
                // press handling.
                return false;
            }
        });

        button2 = (ImageButton) findViewById(R.id.imagebutton2);
        button2.setSoundEffectsEnabled(false);
        button2.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "2");
                        PlayDTMF(ToneGenerator.TONE_DTMF_2);
                        break;
                    }
                }

                return false;
            }
        });

        button3 = (ImageButton) findViewById(R.id.imagebutton3);
        button3.setSoundEffectsEnabled(false);
        button3.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "3");
                        PlayDTMF(ToneGenerator.TONE_DTMF_3);
                        break;
                    }
                }

                return false;
            }
        });

        button4 = (ImageButton) findViewById(R.id.imagebutton4);
        button4.setSoundEffectsEnabled(false);
        button4.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "4");
                        PlayDTMF(ToneGenerator.TONE_DTMF_4);
                        break;
                    }
                }

                return false;
            }
        });

        button5 = (ImageButton) findViewById(R.id.imagebutton5);
        button5.setSoundEffectsEnabled(false);
        button5.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "5");
                        PlayDTMF(ToneGenerator.TONE_DTMF_5);
                        break;
                    }
                }

                return false;
            }
        });

        button6 = (ImageButton) findViewById(R.id.imagebutton6);
        button6.setSoundEffectsEnabled(false);
        button6.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "6");
                        PlayDTMF(ToneGenerator.TONE_DTMF_6);
                        break;
                    }
                }

                return false;
            }
        });

        button7 = (ImageButton) findViewById(R.id.imagebutton7);
        button7.setSoundEffectsEnabled(false);
        button7.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "7");
                        PlayDTMF(ToneGenerator.TONE_DTMF_7);
                        break;
                    }
                }

                return false;
            }
        });

        button8 = (ImageButton) findViewById(R.id.imagebutton8);
        button8.setSoundEffectsEnabled(false);
        button8.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "8");
                        PlayDTMF(ToneGenerator.TONE_DTMF_8);
                        break;
                    }
                }

                return false;
            }
        });

        button9 = (ImageButton) findViewById(R.id.imagebutton9);
        button9.setSoundEffectsEnabled(false);
        button9.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "9");
                        PlayDTMF(ToneGenerator.TONE_DTMF_9);
                        break;
                    }
                }

                return false;
            }
        });

        button0 = (ImageButton) findViewById(R.id.imagebutton0);
        button0.setSoundEffectsEnabled(false);
        // Long-press handling is enabled here because a held 0 becomes a plus sign.
        button0.setLongClickable(true);
        button0.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "0");
                        PlayDTMF(ToneGenerator.TONE_DTMF_0);
                        break;
                    }
                }

                // Not consuming the touch lets the view detect the long press handled below.
                return false;
            }
        });
        button0.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Touch-down already ran checkToClear and reset mLastCalledPhoneNumber, so this
                // call normally finds nothing to clear.
                checkToClear();

                // replace the "0" typed by the touch-down with a "+"
                String currentNr = txtnumber.getText().toString();
                // Example: touching 0 on 12 gives 120 at touch-down, and holding it turns that
                // into 12+. The DTMF tone for 0 has already played by then.
                txtnumber.setText(currentNr.substring(0,currentNr.length()-1) + "+");

                return true;
            }
        });

        buttonpound = (ImageButton) findViewById(R.id.imagebuttonpound);
        buttonpound.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "#");
                        // TONE_DTMF_P is ToneGenerator's tone for the pound key.
                        PlayDTMF(ToneGenerator.TONE_DTMF_P);
                        break;
                    }
                }

                return false;
            }
        });
        // A long press on pound acts only after a long press on star has set mStarLongClicked;
        // otherwise it just consumes the long click.
        buttonpound.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mStarLongClicked){
                    // Disarmed before starting, so one star long press opens the test screen at
                    // most once.
                    mStarLongClicked = false;

                    // Any failure while starting the test screen is logged under the MobileVoip
                    // tag and not rethrown.
                    try{
                        Intent myIntent = new Intent(getParent(), TestConnectionActivity.class);
                        ((TabGroupActivity) getParent()).startChildActivity("TestConnectionActivity", myIntent);
                    }
                    catch (Throwable e) {
                        Log.e("MobileVoip", "", e);
                    }
                }
                return true;
            }
        });

        buttonstar = (ImageButton) findViewById(R.id.imagebuttonstar);
        buttonstar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "*");
                        // TONE_DTMF_S is ToneGenerator's tone for the star key.
                        PlayDTMF(ToneGenerator.TONE_DTMF_S);
                        break;
                    }
                }

                return false;
            }
        });
        buttonstar.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only sets the flag; the star appended at touch-down stays in the field.
                mStarLongClicked = true;
                return true;
            }
        });

        buttoncall = (ImageButton) findViewById(R.id.imagebuttoncall);

        // The call button uses a click listener, so it fires on release, unlike the keys, which
        // fire on touch-down.
        buttoncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCall(txtnumber.getText().toString());
            }

        });

        buttonplus = (ImageButton) findViewById(R.id.imagebuttonplus);
        // Plus appends its sign at touch-down but plays no tone.
        buttonplus.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        checkToClear();
                        txtnumber.setText(txtnumber.getText() + "+");
                        break;
                    }
                }

                return false;
            }
        });
        buttonplus.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Arms the delete long press; the plus appended at touch-down remains in the
                // field.
                mAddLongClicked = true;
                return true;
            }
        });

        buttondelete = (ImageButton) findViewById(R.id.imagebuttondelete);
        buttondelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any delete ends the clear-after-call state, so digits typed afterwards append to
                // the edited number.
                mLastCalledPhoneNumber = null;

                String txt = txtnumber.getText().toString();
                // Removes one trailing character; on an empty field it just sets empty text again.
                if (txt.length() > 0) {
                    txt = txt.substring(0, txt.length() - 1);
                    txtnumber.setText(txt);
                } else {
                    txtnumber.setText("");
                }
            }
        });
        buttondelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With the plus flag set, the long press opens the event log and disarms the flag;
                // otherwise it wipes the whole field.
                if(mAddLongClicked){
                    mAddLongClicked = false;
                    try{

                        // Unlike the SMS and test screens, this one is started directly from this
                        // activity rather than through the parent tab group.
                        Intent myIntent = new Intent(NumpadActivity.this, EventLog.class);
                        NumpadActivity.this.startActivity(myIntent);
                    }
                    catch (Throwable e) {
                        Log.e("MobileVoip", "", e);
                    }
                }else{
                    txtnumber.setText("");
                }
                return true;
            }
        });


        // Each of the three selector panels only switches the call type; the typed number is left
        // unchanged.
        buttonCallTypeVoip = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_voipcall);
        buttonCallTypeVoip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCallType(CallType.voipCall);
            }
        });

        buttonCallTypeCallBack = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_callback);
        buttonCallTypeCallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCallType(CallType.callBack);
            }
        });

        buttonCallTypeLocalAccess = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_local);
        buttonCallTypeLocalAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCallType(CallType.localAccess);
            }
        });

        // Sets the title bar once at creation; the balance broadcast refreshes it later.
        updateTitleBar(getApp().mTabControl);
    }

    /**
     * Starts the given tone and schedules a StopTone 20 ms later, so each key gives a short beep.
     * This happens only in normal ringer mode; otherwise any tone still marked as running is
     * stopped and none is played. Example: keys 1 then 2 within 20 ms: the 1 tone is stopped, 2
     * starts, and the 1 task is replaced, so when it fires StopDTMF ignores it and only the 2 task
     * ends the tone.
     */
    void PlayDTMF(int iToneType)
    {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {
            synchronized(m_cToneGenerator)
            {
                if (currentStopTone != null)
                    m_cToneGenerator.stopTone();

                m_cToneGenerator.startTone(iToneType);
                currentStopTone = new StopTone();

                // The delay is in milliseconds, and the task runs on the Timer's own thread, which
                // is why the lock is needed.
                mPostponedTimer.schedule(currentStopTone,20);
            }
        }
        else
        {
            synchronized(m_cToneGenerator)
            {
                // The pending StopTone stays current here, so when it fires it stops the generator
                // again and clears currentStopTone.
                if (currentStopTone != null)
                    m_cToneGenerator.stopTone();
            }
        }
    }

    /**
     * Called from a StopTone on the Timer thread. It stops the tone and clears currentStopTone
     * only if that task is still the newest one.
     */
    void StopDTMF(StopTone stopTone)
    {
        synchronized(m_cToneGenerator)
        {
            if (currentStopTone == stopTone)
            {
                m_cToneGenerator.stopTone();
                currentStopTone = null;
            }
        }
    }


    /**
     * Reached from onResume and the CURRENT_CALLSTATE broadcast; the switch has only a default
     * branch, so no state changes anything here.
     */
    public void CallStateChanged(CommunicationControl.ECallState eCallState) {
        switch (eCallState) {
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback and local panels follow their permissions each time the screen resumes.
        buttonCallTypeCallBack.setVisibility(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.call_back) ? View.VISIBLE : View.GONE);
        buttonCallTypeLocalAccess.setVisibility(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.local_access) ? View.VISIBLE : View.GONE);
        // The VoIP panel shows only if another option is visible. With neither callback nor local
        // access allowed, the whole selector is hidden.
        buttonCallTypeVoip.setVisibility(buttonCallTypeCallBack.getVisibility() != View.GONE || buttonCallTypeLocalAccess.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);

        // Everything below runs between CLock's myLock and myUnlock, and the finally block
        // releases the lock even if a step throws, for example CallType.parse.
        CLock.getInstance().myLock();
        try
        {
            CallStateChanged(getRunningApp().mCommunicationControl.GetCallState());

            // Reads the stored id, defaulting to 0 for VoIP; an id other than 0, 1 or 2 makes
            // parse throw InvalidParameterException.
            mCallType = CallType.parse(getApp().mConfigurationControl.GetGeneralSetting("calltype", CallType.voipCall.getId()));
            // Reapplying the type refreshes the selector highlight and writes the same id back to
            // the setting.
            setCallType(mCallType);

            // A pending call starts after the call type is restored, so it uses the saved type.
            checkForRequestedCall();
            checkForRequestedSMS();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Asks CommunicationControl for a queued SMS request and, if one exists, starts it with this
     * activity as context; null means nothing is queued.
     */
    private void checkForRequestedSMS() {
        CommunicationControl.RequestedSMS requestedSms = getApp().mCommunicationControl.GetRequestedSMS();

        if (null != requestedSms)
        {
            getApp().mCommunicationControl.StartSMS(
                    requestedSms.phoneNumber,
                    requestedSms.fullName,
                    requestedSms.message,
                    NumpadActivity.this);
        }
    }

    /**
     * Starts a call for a number queued in CommunicationControl, if any; this is reached from
     * onResume and from the CALL_REQUESTED broadcast.
     */
    private void checkForRequestedCall() {
        String requestNr =
                getApp().mCommunicationControl.GetRequestCallPhoneNumber();
        if (null != requestNr)
        {
            startCall(requestNr);
        }
    }

    /**
     * Does nothing for an empty number. Otherwise it stores the number as selected, runs
     * EchoCancelerSoundSave.PrepareSave, and dispatches by mCallType: VoIP goes to StartCall with
     * this activity, while callback and local access go to their own methods with the parent
     * activity.
     */
    private void startCall(String number) {
        // This is set before the length check, so an empty number is also recorded. Since it
        // matches the empty field, the next key resets it with no visible effect.
        mLastCalledPhoneNumber = number;
        if (mLastCalledPhoneNumber.length() > 0) {
            getRunningApp().mCommunicationControl.SetSelectedPhoneNumber(mLastCalledPhoneNumber);
            EchoCancelerSoundSave.getInstance().PrepareSave();
            switch (mCallType)
            {
                case voipCall:
                    getRunningApp().mCommunicationControl.StartCall(mLastCalledPhoneNumber, NumpadActivity.this);
                    break;
                case callBack:
                    getRunningApp().mCommunicationControl.StartPhone2PhoneCall(getParent(), mLastCalledPhoneNumber);
                    break;
                case localAccess:
                    getRunningApp().mCommunicationControl.StartLocalAccessCall(getParent(), mLastCalledPhoneNumber);
                    break;
            }
        }
    }

    /**
     * Highlights the chosen panel's icon, text colour and background, and resets the other two
     * panels to unselected. It then stores the type in mCallType and in the calltype setting,
     * which onResume reads back.
     */
    private void setCallType(CallType callType) {
        switch (callType)
        {
            case voipCall:
                ImageView imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_voipcall );
                TextView textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_voipcall );
                imageViewType.setImageResource(R.drawable.call_type_option_voip_act);
                textViewType.setTextColor(getResources().getColor(R.color.selected_call_type));
                RelativeLayout relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_voipcall );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.selected_background_call_type));
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_callback );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_callback );
                imageViewType.setImageResource(R.drawable.call_type_option_callback);
                textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_callback );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_local );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_local );
                imageViewType.setImageResource(R.drawable.call_type_option_local);
                textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_local );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
                break;
            case callBack:
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_voipcall );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_voipcall );
                imageViewType.setImageResource(R.drawable.call_type_option_voip);
                textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_voipcall );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_callback );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_callback );
                imageViewType.setImageResource(R.drawable.call_type_option_callback_act);
                textViewType.setTextColor(getResources().getColor(R.color.selected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_callback );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.selected_background_call_type));
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_local );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_local );
                imageViewType.setImageResource(R.drawable.call_type_option_local);
                textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_local );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
                break;
            case localAccess:
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_voipcall );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_voipcall );
                imageViewType.setImageResource(R.drawable.call_type_option_voip);
                textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_voipcall );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_callback );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_callback );
                imageViewType.setImageResource(R.drawable.call_type_option_callback);
                textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_callback );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
                imageViewType = ( ImageView ) findViewById( R.id.layout_numpad_imageview_local );
                textViewType = ( TextView ) findViewById( R.id.layout_numpad_textview_local );
                imageViewType.setImageResource(R.drawable.call_type_option_local_act);
                textViewType.setTextColor(getResources().getColor(R.color.selected_call_type));
                relativelayout = ( RelativeLayout ) findViewById( R.id.layout_numpad_relativelayout_local );
                relativelayout.setBackgroundColor(getResources().getColor(R.color.selected_background_call_type));
                break;
            default:
        }
        mCallType = callType;
        // The setting is written on every call, including the reapply in onResume.
        getApp().mConfigurationControl.SetGeneralSetting("calltype", callType.getId());
    }

    /**
     * Call modes with the integer ids stored in the calltype setting; parse is the inverse of
     * getId.
     */
    enum CallType {
        voipCall(0),
        callBack(1),
        localAccess(2) ;

        private final int id;
        private CallType( int id ) {
            this.id = id;
        }
        public int getId() {
            return id;
        }

        /**
         * Maps 0, 1 and 2 back to their constants; any other id throws InvalidParameterException.
         * Example: parse(callBack.getId()) gives callBack.
         */
        public static CallType parse (int id){
            switch (id){
                case 0:
                    return voipCall;
                case 1:
                    return callBack;
                case 2:
                    return localAccess;
                default:
                    throw new InvalidParameterException();
            }
        }
    };

    /** Stops the DTMF tone it was scheduled for, unless a newer tone has started since. */
    private class StopTone extends TimerTask {
        @Override
        public void run()
        {
            // Runs on the Timer thread; the identity check inside StopDTMF decides whether this
            // task still owns the tone.
            StopDTMF(this);
        }
    }

    @Override
    protected void onPause() {
        // Only defers to the base class; tones are not stopped here and end through their timer
        // tasks.
        super.onPause();
    }

    @Override
    protected void updateTitleBar(final TabControl tabControl) {
        // Stays null; it is passed as the message handler when SMS is not permitted, so the bar
        // then has no message action.
        TabControl.TitleBarHandler handler = null;
        CLock.getInstance().myLock();
        try
        {

            // While blocked_till_signed_in is allowed, the bar shows only a log-out icon, with
            // empty text and the no-op handler.
            if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.blocked_till_signed_in)) {
                tabControl.SetTitleBar(
                        TabControl.ETitleBarIcon.LogOut, TabControl.BarElementState.Enabled,
                        mLogOutHandler,
                        "", mDummyHandler);
            } else {
                // Otherwise a message icon with mTextHandler appears only with the sms permission.
                // The text is the user balance only with show_balance, and empty otherwise.
                tabControl.SetTitleBar(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms) ? TabControl.ETitleBarIcon.Message : TabControl.ETitleBarIcon.None, TabControl.BarElementState.Enabled,
                        getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms) ? mTextHandler : handler,
                        getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_balance) ? getApp().mUserControl.GetUserBalanceInformation() : "", null);
            }

        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops StopTone tasks that have not yet run; a task already running still
        // competes for the lock below.
        mPostponedTimer.cancel();
        synchronized(m_cToneGenerator)
        {
            // No StopTone still running may stop the released generator.
            currentStopTone = null;
            m_cToneGenerator.release();
        }
        if (instance == this)
            instance = null;
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
        // Balance updates redraw the title bar only while this screen is visible.
        broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                if (isVisible())
                    updateTitleBar(getApp().mTabControl);
            }
        });
        broadcastSubscription.Add("com.symemex.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // A value of -1 marks a missing extra, which is ignored.
                int iCurrentCallState = intent.getIntExtra("com.symemex.Value.CURRENT_CALLSTATE", -1);
                if (iCurrentCallState != -1) {
                    CallStateChanged(CommunicationControl.ECallState.parse(iCurrentCallState));
                }
            }
        });
        broadcastSubscription.Add("com.symemex.BroadCastId.SELECTED_PHONENUMBER", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Replaces the field with the broadcast number and leaves mLastCalledPhoneNumber
                // unchanged.
                txtnumber.setText(intent.getStringExtra("com.symemex.Value.SELECTED_PHONENUMBER"));
            }
        });
        broadcastSubscription.Add("com.symemex.BroadcastId.CALL_REQUESTED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Same lock pairing as onResume, placed around the pending-request check.
                CLock.getInstance().myLock();
                try {
                    checkForRequestedCall();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
        broadcastSubscription.Add("com.symemex.BroadcastId.SMS_REQUESTED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                CLock.getInstance().myLock();
                try {
                    checkForRequestedSMS();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    @Override
    protected void saveVisibleState(Bundle bundle) {
        // Saved under nr, the key that onCreate and restoreVisibleState read back.
        bundle.putString("nr", txtnumber.getText().toString());
    }

    @Override
    protected void restoreVisibleState(Bundle bundle) {
        txtnumber.setText(bundle.getString("nr"));
    }


    /**
     * Paste
     */

    MenuItem mPasteMenuItem = null;
    /**
     * Validated clipboard number captured when the menu was last prepared; the paste action
     * inserts it.
     */
    String mClipboardText = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Paste entry is added only when the base class builds a menu. It starts disabled
        // until onPrepareOptionsMenu checks the clipboard.
        if (super.onCreateOptionsMenu(menu)) {

            mPasteMenuItem = menu.addSubMenu("Paste").getItem();
            mPasteMenuItem.setEnabled(false);
        }
        return true;
    }

    /**
     * Returns the clipboard text as a number, or null. The text must be under 30 characters and,
     * after spaces are removed, consist only of digits, star, pound and plus. Example: "+31 20
     * 555" gives "+3120555", while "call 555" gives null. Any exception is logged and also yields
     * null.
     */
    private String getClippedPhoneNumber() {

        String res = null;
        try {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                CharSequence text = clipboard.getText();
                if (text != null && text.length() < 30) {

                    String str = text.toString();
                    str = str.replace(" ", "");
                    if (str != null && str.matches("([0-9\\*#\\+]+)")) // On-the-fly check if the clipboard's content contains a phone-number
                        res = str;
                }
            }
        } catch (Throwable e) {
            Log.e("MobileVoip", "", e);
        }
        return res;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The clipboard is re-read every time the menu opens, so the paste entry follows its
        // current content.
        String clippedNr = getClippedPhoneNumber();
        if (clippedNr != null) {
            mPasteMenuItem.setEnabled(true);
            mClipboardText = clippedNr;
        } else {
            mPasteMenuItem.setEnabled(false);
            mClipboardText = null;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;
        // Paste replaces the whole field with the cached number rather than appending, and leaves
        // mLastCalledPhoneNumber unchanged.
        if (item == mPasteMenuItem) {
            txtnumber.setText(mClipboardText);
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

}
