/*
 * Shows the progress of a diagnostic test run by the app's test control, and lets the user either
 * close the screen or mail a failure report. Both buttons start hidden. TEST_CHANGED broadcasts
 * drive the screen: each step copies the test info into the scrolling text, success reveals OK and
 * failure reveals Send. The mail button combines the test control's failure report with a recent
 * event log. Pausing the screen cancels the test.
 */
package com.symemex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.TestControl;

public class DiagnoseActivity extends MobileApplicationActivity
{
    private TextView	textViewDiagnose;
    private Button	buttonSendEmail;
    private Button	buttonOk;
    
    /**
     * Builds the event part of the report: a fixed header, then the Info of each event returned
     * for a request of 70, one per line, in the order the event store returns them.
     */
    private String getEvents() {
		ArrayList<EventDbs.Event> Events = EventDbs.instance.GetEvents(70);
    	StringBuilder events = new StringBuilder();
    	events.append("\nLAST 70 EVENTS:\n\n");
    	for (EventDbs.Event e : Events)
    	{
    		events.append(e.Info + "\n");
    	}
		return events.toString();
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_diagnose);
        
        // Get reference to layout resources
        textViewDiagnose = (TextView) 		    findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
        textViewDiagnose.setText("");
        // Scrolling movement lets long test info be scrolled inside the TextView instead of being
        // cut off at its bounds.
        textViewDiagnose.setMovementMethod(new ScrollingMovementMethod());
        buttonSendEmail = (Button) 		    findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
        buttonSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
		        TestControl.FailedInfo failed_info = getApp().mTestControl.getFailedInfo();
				
		        Intent i = new Intent(Intent.ACTION_SEND);
		        i.setType("plain/text");
		        // The report body and the event log use "\n" internally; both are converted to the
		        // system line separator before being joined into EXTRA_TEXT.
		        String body = failed_info.mReportDataBody.replace("\n", System.getProperty("line.separator"));
		        String events = getEvents();
		        events = events.replace("\n", System.getProperty("line.separator"));
		        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {failed_info.mEmailAddress});
		        i.putExtra(android.content.Intent.EXTRA_SUBJECT, failed_info.mReportDataSubject);
		        i.putExtra(android.content.Intent.EXTRA_TEXT, body+events);
		        try {
		            // A chooser lets the user pick the mail app; if no app can handle ACTION_SEND,
		            // the exception is caught and a toast is shown instead.
		            startActivity(Intent.createChooser(i, getResources().getString(com.symemex.R.string.DiagnoseActivity_TextSendMail)));
		        } catch (ActivityNotFoundException ex) {
		            Toast.makeText(DiagnoseActivity.this, com.symemex.R.string.DiagnoseActivity_NoMailClient, Toast.LENGTH_LONG).show();
		        }
		        // The screen closes whether or not a mail app was opened.
		        finish();
			}
		});
        buttonOk = (Button) 		    findViewById(R.id.LayoutDiagnoseButtonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{ 
				finish();
			}
		});
        // Both buttons stay hidden until a TEST_CHANGED broadcast reports a finished state.
        setButtons(false, false);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Cancelling here means the test does not keep running once this screen leaves the
        // foreground.
        getApp().mTestControl.Cancel();
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
    {
    	broadcastSubscription.Add("com.symemex.BroadCastId.TEST_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
        		// -1 is the default when the extra is absent, and such broadcasts are ignored
        		// rather than parsed.
        		int CurrentTestState = intent.getIntExtra("com.symemex.Value.TEST_STATE", -1);
        		if (CurrentTestState != -1)
        		{
        			TestControl.ETestState testState = TestControl.ETestState.parse(CurrentTestState);
            		switch (testState) 
            		{
    					case inStep:
    						textViewDiagnose.setText(getApp().mTestControl.getTestInfo());
    						break;
	    				case finished_success:
	    					// Success leaves only OK visible; failure leaves only Send, so a
	    					// failed run can be reported.
	    					buttonSendEmail.setVisibility(View.GONE);
	    					setButtons(true, false);
	    					break;
	    				case finished_failed:
	    					buttonSendEmail.setVisibility(View.VISIBLE);
	    					setButtons(false, true);
	    					break;
	    				default:
    						break;
    			}
        	}
        		
       
            }
        });
    }
    
    @Override
    protected void saveVisibleState(Bundle out)
    {
    	// Visibility flags are keyed by localized button-label strings; restoreVisibleState reads
    	// the same keys, and a missing key reads as false, which hides that button.
    	out.putBoolean(getResources().getString(R.string.Global_ButtonTextOk), getButtonOk());
    	out.putBoolean(getResources().getString(R.string.DiagnoseActivity_ButtonTextSendMail), getButtonSendEmail());
    }
	
    @Override
    protected void restoreVisibleState(Bundle saved)
    {
    	setButtons(saved.getBoolean(getResources().getString(R.string.Global_ButtonTextOk)), 
    			saved.getBoolean(getResources().getString(R.string.DiagnoseActivity_ButtonTextSendMail)));
    }
    
    /**
     * True shows a button; false removes it from the layout with GONE.
     */
    void setButtons  (boolean ok,
            		  boolean sendEmail)
    {
        // Set button visibility
        buttonSendEmail.setVisibility(sendEmail ? View.VISIBLE : View.GONE);
        buttonOk.setVisibility(!ok ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Reported as shown only when VISIBLE, so INVISIBLE and GONE both save as false.
     */
    boolean getButtonOk() 		  	
    { return buttonOk.getVisibility() == View.VISIBLE; }

    boolean getButtonSendEmail()	
    { return buttonSendEmail.getVisibility() == View.VISIBLE; }
}
