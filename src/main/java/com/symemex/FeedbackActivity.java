/*
 * Collects a feedback report (username, issue type and text) and submits it through the app's
 * UserControl, then follows the submission's progress. The submit button checks the three fields
 * and calls SubmitFeedback under the global CLock. SUBMIT_FEEDBACK_UPDATE broadcasts and every
 * resume run update, which acts only on a request state not yet shown to the user. Depending on
 * that state, it shows a progress dialog, a thank-you toast or a retry alert. Tabs are hidden
 * while the screen is in the foreground and shown again on pause.
 */
package com.symemex;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Random;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.UserControl;

public class FeedbackActivity extends MobileApplicationActivity
{
    Spinner mSpinnerIssueType;
    EditText mInputUsername;
    EditText mInputFeedback;
    TextView mTextViewFeedbackCounter;
    Button mButtonSubmitFeedback;
    Array[] IssueTypes;
    /**
     * Null while no progress dialog is held; showProgress creates it and clearProgress resets it
     * to null.
     */
    ProgressDialog progressBarWait;
    
    /**
     * A spinner entry that pairs an issue type with a string resource. The adapter displays
     * toString, so the label is looked up in resources when drawn. The placeholder entry carries a
     * null issue type.
     */
    public class SpinnerItem 
    {
    	private int ResourceID;
    	private UserAccount.EIssueType IssueType;
    	
    	public SpinnerItem(UserAccount.EIssueType eIssueType, int id)
    	{
    		ResourceID = id;
    		IssueType = eIssueType;
    	}    	
    	
    	public UserAccount.EIssueType getIssuetype() 
    	{
			return IssueType;
		}

		@Override
    	public String toString() 
    	{
    		return getResources().getString(ResourceID);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Get Parent
        Activity parent = getParent();
        
        // Set View from XML	
        View view = LayoutInflater.from(parent).inflate(R.layout.layout_feedback, null);
        setContentView(view);
        
        // Get IssueTypes Strings
        mSpinnerIssueType = (Spinner) findViewById(R.id.Spinner_IssueType);
        mSpinnerIssueType.setPrompt(getResources().getString(R.string.FeedbackActivity_IssueType));
        
        // Randomize Spinner List
        int Size = UserAccount.EIssueType.values().length;
        int[] arrRandomized = new int[Size];
        for (int i = 0;i<UserAccount.EIssueType.values().length;i++)
        	arrRandomized[i] = i;
        
        shuffleArray(arrRandomized);
        
        ArrayList<SpinnerItem> issueTypeItems = new ArrayList<SpinnerItem>();
        // Always the zero position for not selected
        issueTypeItems.add(new SpinnerItem(null, R.string.FeedbackActivity_Spinner_NotSelected));
        
        // Each label comes from a string resource named FeedbackActivity_Enum_ plus the enum
        // constant name, found by name at run time, so every constant needs such a string.
        for (int x: arrRandomized)
        {
        	issueTypeItems.add(new SpinnerItem(UserAccount.EIssueType.parse(x), 
                    getResources().getIdentifier("FeedbackActivity_Enum_" + UserAccount.EIssueType.parse(x).name(), 
                            "string", getPackageName()))); 
        }
        // Set Spinner Adapter
        ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<SpinnerItem>(this, R.drawable.dropdown_item, issueTypeItems);
        spinnerArrayAdapter.setDropDownViewResource(R.drawable.dropdown_item_selected);
        mSpinnerIssueType.setAdapter(spinnerArrayAdapter);
        
        // Get Username text view
        mInputUsername = (EditText) findViewById(R.id.Input_Username);
        // Gaining focus opens the soft keyboard for this field; losing it hides the keyboard using
        // the field's window token.
        mInputUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputUsername, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputUsername.getWindowToken(), 0);
                }
            }
        });
        
        // The login state and account name are read under the global lock. When logged on, the
        // field is filled with the account name and disabled; otherwise the user types a name.
        CLock.getInstance().myLock();
        try
        {
	        // Load username and disable editing
	        if (getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
	        {
	    		mInputUsername.setText( getApp().mUserControl.GetCurrentAccountInfo().sUserName);
	    		mInputUsername.setEnabled(false);
	        }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        
        // Create Length Input Filter
        int maxLengthUsername = 40; 
        InputFilter[] FilterArray = new InputFilter[1]; 
        FilterArray[0] = new InputFilter.LengthFilter(maxLengthUsername);
        // Caps the username at 40 characters; setFilters replaces any filters the layout set.
        mInputUsername.setFilters(FilterArray);

        
        // Get InputFeedback 
        mInputFeedback = (EditText) findViewById(R.id.Input_Feedback);
        // Same keyboard handling as the username field.
        mInputFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputFeedback, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputFeedback.getWindowToken(), 0);
                }
            }
        });
        
        // Create Length Input Filter
        int maxLengthFeedback = 250; 
        // Feedback is capped at 250 characters, the same limit the counter counts down from.
        FilterArray = new InputFilter[] { new InputFilter.LengthFilter(maxLengthFeedback) };
        mInputFeedback.setFilters(FilterArray);
        
        // Create counter text for feedback
        mInputFeedback.addTextChangedListener(new TextWatcher() {
                    
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    
                    // After each edit the counter shows the characters remaining; the limit is
                    // repeated here and must match the filter above.
                    public void afterTextChanged(Editable s) {
                    	int maxLengthFeedback = 250; 
                        UpdateCounter(maxLengthFeedback);

                    }
                });

        mButtonSubmitFeedback = (Button) findViewById(R.id.Button_SubmitFeedback);
        mButtonSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Submission needs a non-empty username, non-empty feedback and a real issue type,
                // since position 0 is the placeholder entry.
                if (    !mInputUsername.getText().toString().equals("")
                    &&  !mInputFeedback.getText().toString().equals("")                     
                    &&  mSpinnerIssueType.getSelectedItemPosition() != 0)
                {
                    
                    CLock.getInstance().myLock();
                    try
                    {
                    	// The selected item is a SpinnerItem from the adapter and is not the
                    	// placeholder, because position 0 was excluded above.
                    	SpinnerItem SelectedSpinner = (SpinnerItem)mSpinnerIssueType.getSelectedItem();
                        getApp().mUserControl.SubmitFeedback(mInputUsername.getText().toString(),
                                SelectedSpinner.getIssuetype(),
                                mInputFeedback.getText().toString());
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }
                }
                else
                {
                    Context context = getApplicationContext();
                    int duration = Toast.LENGTH_LONG;
                    // Missing fields are reported in order: the username first, then the feedback.
                    // Only when both are filled is the issue type named as missing. Focus moves to
                    // the first empty field.
                    if (mInputUsername.getText().toString().equals(""))
                    {
                    	mInputUsername.requestFocus();
                        Toast.makeText(context, FeedbackActivity.this.getResources().getString(R.string.FeedbackActivity_MissingFields), duration).show();

                    } else if (mInputFeedback.getText().toString().equals(""))
                    {
                    	mInputFeedback.requestFocus();
                        Toast.makeText(context, FeedbackActivity.this.getResources().getString(R.string.FeedbackActivity_MissingFields), duration).show();
                    } else
                    {
                        Toast.makeText(context, FeedbackActivity.this.getResources().getString(R.string.FeedbackActivity_Spinner_notSelected), duration).show();
               
                    }
                }
            }
        });
        
        // Set Counter TextView
        mTextViewFeedbackCounter = (TextView) findViewById(R.id.Feedback_counter);
    }
    
    private void UpdateCounter(int maxLength)
    {
        // Remaining equals the limit minus the current length; for example, 250 with 37 characters
        // typed shows 213.
        mTextViewFeedbackCounter.setText(String.format("%d",(maxLength-mInputFeedback.getText().toString().length())));
    }

    /**
     * Builds display names for an enum array. Slot 0 holds a fixed "Not Selected" label, and each
     * constant's resource string follows, so the result is one longer than the input: 3 constants
     * give 4 names.
     */
    public <T extends Enum<T>> String[] enumNameToStringArray(T[] v) {

        // Enum name, one per line
        String [] names = new String[v.length + 1];
        names[0] = "Not Selected";
        int i = 1;
        for (T val : v) {
            int id = getResources().getIdentifier("FeedbackActivity_Enum_" + val.name(), "string", getPackageName());
            names[i++] = getResources().getString(id);
        }
        return names;
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
    {
        // Each submission update broadcast re-runs update, which reads the request state from
        // UserControl.
        broadcastSubscription.Add("com.symemex.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent)
            {
                update();
            }
        });
    }
    
    /**
     * Reads the single feedback request from UserControl under the lock, and reacts only if the
     * user has not yet been told its current state. Afterwards it marks the request as notified,
     * so repeated broadcasts or resumes do not repeat the toast, the alert or the finish.
     */
    private void update() 
    {
        try
        {
            CLock.getInstance().myLock();
            UserControl cUserControl = getApp().mUserControl;
        
            UserControl.SubmitFeedbackRequest cSubmitFeedbackRequest = cUserControl.GetFeedback();
	
	        // Wait for Respond
	        if (cSubmitFeedbackRequest.WasUserNotified() == false)
	        {
	            switch (cSubmitFeedbackRequest.GetState())
	            {
	                case WaitResponse:
	                    // Turn on the hourglass and show waiting message
	                    showProgress();
	                    break;
	                case Submitted:
	                    // Turn off hour glass and show Good!
	                    clearProgress();
	                    final Context context = getApplicationContext();
	                    Toast.makeText(context, getResources().getString(R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG).show();
	                    // The screen closes after success; the notified flag keeps a later update
	                    // from acting on Submitted again.
	                    finish();
	                    break;
	                case Error:
	                    // Failure!
	                    // Turn off waiting and ask the user to retry
	                    clearProgress();
	                    // On error, the alert offers Retry, which resubmits the current field
	                    // values under the lock, and Back, which has no listener.
	                    cUserControl.ShowAlertDialog(
                            getResources().getString(R.string.FeedbackActivity_ProgressTitle),
                            getResources().getString(R.string.FeedbackActivity_ProgressError),
                            new UserControl.Alert.Button(
                                    getResources().getString(R.string.FeedbackActivity_ProgressRetry),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            CLock.getInstance().myLock();
                                            try
                                            {
                                                SpinnerItem SelectedSpinner = (SpinnerItem)mSpinnerIssueType.getSelectedItem();
                                                getApp().mUserControl.SubmitFeedback(mInputUsername.getText().toString(),
                                                        SelectedSpinner.getIssuetype(),
                                                        mInputFeedback.getText().toString());
                                            }
                                            finally
                                            {
                                                CLock.getInstance().myUnlock();
                                            }
                                        }
                                    }),
                            new UserControl.Alert.Button(
                                    getResources().getString(R.string.FeedbackActivity_ProgressBack),
                                    null));
	                    break;
	                // Idle only removes any progress dialog still shown.
	                case Idle:
	                    clearProgress();
	                    break;
	                default:
	                    break;
	            }
	            // Because the flag is set after the switch, each state is acted on once, by
	            // whichever caller of update sees it first.
	            cSubmitFeedbackRequest.SetUserNotified();
	        }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Will Disable the tabs untill we exit 
        getApp().mTabControl.SetTabsVisibility(false);

        // Running update on resume shows a request state that changed before the screen returned,
        // subject to the notified flag.
        update();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // This will enable back the tabs
        getApp().mTabControl.SetTabsVisibility(true);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void saveVisibleState(Bundle cBundle)
    {
    }

    @Override
    protected void restoreVisibleState(Bundle cBundle)
    {
    }
    
    private void clearProgress()
    {
        // Dismisses the dialog only if it is still showing, then drops the reference so the next
        // showProgress builds a new one.
        if (progressBarWait != null)
        {
            if (progressBarWait.isShowing())
            {
            	progressBarWait.dismiss();
            }
            progressBarWait = null;
        }
    }
    
    private void showProgress()
    {
        if (progressBarWait == null)
        {
            // Created once per wait, attached to the parent activity, indeterminate and
            // cancelable; cancelling it cancels the pending feedback request under the lock.
            progressBarWait = ProgressDialog.show(getParent(), getResources().getString(R.string.FeedbackActivity_ProgressTitle), getResources().getString(R.string.FeedbackActivity_ProgressMessage), true, true, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    CLock.getInstance().myLock();
                        try
                        {
                            getApp().mUserControl.GetFeedback().Cancel();
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                }
            });
        }
        // A reused dialog is shown again if it was hidden, and its message is set again on each
        // call.
        if (!progressBarWait.isShowing())
        {
            progressBarWait.show();
        }
        progressBarWait.setMessage(getResources().getString(R.string.FeedbackActivity_ProgressMessage));
    }
    
    /**
     * Shuffles in place. Walking i down from the end, each slot swaps with a random index in 0..i,
     * so every order is equally likely. For example, [0,1,2] with i=2 and index 0 becomes [2,1,0].
     */
    private void shuffleArray(int[] ar) 
    {
        Random rnd = new Random();
        for (int i = ar.length - 1; i >= 0; i--) {
            int index = rnd.nextInt(i + 1);
            int temp = ar[index];
            ar[index] = ar[i];
            ar[i] = temp;
        }
    }

}
