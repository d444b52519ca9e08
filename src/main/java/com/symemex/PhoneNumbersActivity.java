/*
 * Shows the account's phone numbers as a selectable list for the outgoing caller ID, lets the user
 * add, edit, delete and verify numbers, and reflects the user control's phone-verification state
 * as a progress dialog or a code-entry dialog. updateInformation is the hub: it reads verification
 * state, caller ID and number info, rebuilds mPhoneNumbers with two marker rows at the end, and
 * installs a fresh PhoneAdapter. It runs on resume, on each verification-update broadcast and
 * after every change. Row clicks go through onClickRadio, onClickNumberInfo and onClickVerify, and
 * edits return through onActivityResult, which writes the list back with savePhoneNumbers. Most
 * calls into mUserControl sit between CLock myLock and myUnlock in try/finally blocks.
 */
package com.symemex;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;
import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class PhoneNumbersActivity extends MobileApplicationActivity {
	/**
	 * Marker rows, told apart from real numbers only by reference (==), so the two must stay
	 * distinct instances even though they are built with the same arguments. Their phoneInfo is
	 * null, which is why list scans check phoneInfo for null.
	 */
	private static final UserAccount.PhoneVerifyInfo mNoCallerId = new UserAccount.PhoneVerifyInfo(null, false);
	private static final UserAccount.PhoneVerifyInfo mAddCallerId = new UserAccount.PhoneVerifyInfo(null, false);
	
	/**
	 * Looked up again in updateInformation before each new adapter is set.
	 */
	private ListView mListViewPhones;
	/**
	 * Replaced on every updateInformation and fixed to the verifying flag at that moment.
	 */
	PhoneAdapter mPhoneAdapter;	
	
	/**
	 * Created lazily by showProgress and set back to null by clearProgress, so at most one
	 * progress dialog exists at a time.
	 */
	private ProgressDialog progressBarVerification;

	AlertDialog.Builder mCodePrompterBuilder = null;
	AlertDialog mCodePromptDialog = null;
	/**
	 * Verification type whose message the open prompt shows; -1 means none, so the first
	 * showCodePrompt after a clear always sets a message.
	 */
	int mPromptedVerificationType = -1;

	/**
	 * Backing rows: the VOIPIn number first when present, then the stored numbers, then
	 * mNoCallerId, then mAddCallerId when fewer than five are stored. Adapter positions, the
	 * delete action and the "pos" extra all index this list.
	 */
	private ArrayList<UserAccount.PhoneVerifyInfo> mPhoneNumbers = new ArrayList<UserAccount.PhoneVerifyInfo>();
	/**
	 * Entry of mPhoneNumbers whose number equals the current caller ID, or null; decides which
	 * radio icon is active.
	 */
	private UserAccount.PhoneVerifyInfo mCallerId = null;
	
	/**
	 * Does nothing when no dialog exists; dropping the reference makes showProgress build a new
	 * dialog next time.
	 */
	private void clearProgress() {
		if(progressBarVerification!=null) {
			if(progressBarVerification.isShowing()) {
				progressBarVerification.dismiss();
			}
			progressBarVerification = null;
		}
	}
	
	/**
	 * Reuses an existing dialog and only updates its message, so repeated state broadcasts do not
	 * stack dialogs. The dialog is indeterminate and cancelable, and cancelling it cancels the
	 * running verification.
	 */
	private void showProgress(String info, String suggestoin) {
		if(progressBarVerification==null) {
			progressBarVerification = ProgressDialog.show(getParent(),
				getResources().getString(R.string.Global_DialogTitleVerification), info + "\n" + suggestoin,
				true,
				true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancelVerification();
						}
					}
			);
		}
		if (!progressBarVerification.isShowing()) {
			progressBarVerification.show();
		}
		progressBarVerification.setMessage(info + "\n" + suggestoin);
	}
	
	/**
	 * Builds the prompt once and caches it; later calls only change its message. After any invalid
	 * code the "incorrect" text with the last code wins; otherwise the message changes only when
	 * the type differs from the one shown. Example: type 1 already shown and a new update with
	 * type 1 and zero invalid codes leaves the message as is.
	 */
	private void showCodePrompt(int verificationType, String phoneNr, int totalInvalidCodesProvided, String lastUsedCode) {
		if(mCodePromptDialog==null) {
			mCodePrompterBuilder = new AlertDialog.Builder(getParent());
			mCodePrompterBuilder.setOnCancelListener(new AlertDialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onCodePromptCancelled();
				}
			});
			mCodePrompterBuilder.setCancelable(true);
            mCodePrompterBuilder.setTitle(getResources().getString(R.string.Global_DialogTitleVerification));
            mCodePrompterBuilder.setMessage(getResources().getString(R.string.PhoneNumbersActivity_showCodePromptMessage));

            // Set an EditText view to get user input 
            final EditText input = new EditText(getParent());
            // Requests a numeric keyboard for the code.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            mCodePrompterBuilder.setView(input);

            mCodePrompterBuilder.setPositiveButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Reads the field at click time and passes even an empty string on unchanged.
            	onCodeProvided(input.getText().toString());
              }
            });

            mCodePrompterBuilder.setNegativeButton(getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  onCodePromptCancelled();
              }
            });
            // Back-key cancel and the negative button both end in cancelVerification.
            mCodePromptDialog = mCodePrompterBuilder.create();
		}
		
		if(totalInvalidCodesProvided>0) {
			mCodePromptDialog.setMessage(String.format(getResources().getString(R.string.PhoneNumbersActivity_showCodePromptMessageIncorrect), lastUsedCode));
		} else if(mPromptedVerificationType!=verificationType) {
			switch(verificationType) {
				// Any value other than 1 gets the call message.
				case 1: { // text message
					mCodePromptDialog.setMessage(String.format(getResources().getString(R.string.PhoneNumbersActivity_showCodePromptVerificationTypeTextMessage), phoneNr));
					break;
				}
				default: {
					mCodePromptDialog.setMessage(String.format(getResources().getString(R.string.PhoneNumbersActivity_showCodePromptVerificationTypeCallMessage), phoneNr));
					break;
				}
			}
			mPromptedVerificationType = verificationType;
		}
		if(!mCodePromptDialog.isShowing()) {
			mCodePromptDialog.show();
		}
	}
	
	/**
	 * Dismisses and discards the dialog, so the next prompt is rebuilt with an empty input and a
	 * freshly chosen message.
	 */
	private void clearCodePrompt() {
		if(mCodePromptDialog!=null) {
			mCodePromptDialog.dismiss();
			mCodePromptDialog = null;
			mPromptedVerificationType = -1;
		}		
	}
	
	/**
	 * Hands the code to the user control under the lock; this method itself changes no dialog.
	 */
	private void onCodeProvided(String code) {
		CLock.getInstance().myLock();
		try {
			getApp().mUserControl.VerifyPhoneNrCode(code);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	private void onCodePromptCancelled() {
		cancelVerification();
	}
	
	/**
	 * Shared end point for cancelling the progress dialog and the code prompt.
	 */
	private void cancelVerification() {
		CLock.getInstance().myLock();
		try {
			getApp().mUserControl.CancelVerification();
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonenumbers);

		mListViewPhones = (ListView) findViewById(R.id.pnListViewPhoneList);

		// mAddCallerId is in the list only while fewer than five numbers are stored, so its
		// absence shows the limit alert instead of opening the add screen.
		addRedirectionListener("com.symemex.REDIRECT.CALLER_ID", new MobileApplicationActivity.OnRedirectListener() {
			public void onRedirect() {
				Debug.Trace(this, "redirectionlistener - REDIRECT_TO_CALLER_ID");
				CLock.getInstance().myLock();
				try {
					if(!mPhoneNumbers.contains(mAddCallerId)) {
						getApp().mUserControl.ShowAlertDialog(
								getResources().getString(R.string.PhoneNumbersActivity_showCodePromptToManyCallerIdTitle), 
								getResources().getString(R.string.PhoneNumbersActivity_showCodePromptToManyCallerIdMessage),
								new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null
						);
					} else {
						onAddCallerId();
					}
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
		
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Numbers and verification state live in the user control, so the list and dialogs are
        // rebuilt whenever the screen comes back.
        updateInformation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		CLock.getInstance().myLock();
		try {
			// A verification still running when the screen is destroyed is cancelled.
			getApp().mUserControl.CancelVerification();
		}
		finally {
			CLock.getInstance().myUnlock();
		}
    }    
    
    /**
     * Syncs the dialogs with the verification state, then rebuilds the rows and adapter, all under
     * the lock.
     */
    private void updateInformation() {
		CLock.getInstance().myLock();
		try {
			
			// Set only for the three in-progress states and handed to the adapter so verify
			// buttons stay hidden meanwhile.
			boolean verifying = false;
			
			UserControl.PhoneVerification phoneVerification = getApp().mUserControl.GetPhoneVerification();
			
			if(phoneVerification!=null) {
				switch(phoneVerification.GetState()) {
					// Request sent: any code prompt is closed and progress shows the number being
					// verified.
					case VerificationRequested: {
						verifying = true;
						clearCodePrompt();
						showProgress(
							String.format(getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerificationRequestedInfo), phoneVerification.GetPhoneInfo().phoneNr),
							getResources().getString(R.string.Global_DialogTextPleaseWait)
						);
						break;
					}
					// Progress is closed first so only the code prompt is visible.
					case PromptingForCode: {
						verifying = true;
						clearProgress();
						showCodePrompt(phoneVerification.GetVerificationType(), phoneVerification.GetPhoneInfo().phoneNr, phoneVerification.GetTotalInvalidCodesProvided(), phoneVerification.GetProvidedCode());
						break;
					}
					case VerifyingCode: {
						verifying = true;
						clearCodePrompt();
						showProgress(
							getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo),
							getResources().getString(R.string.Global_DialogTextPleaseWait)
						);
						break;
					}
					// Both end states close every dialog and leave verifying false.
					case Finished:
					case Unspecified: {
						clearCodePrompt();
						clearProgress();
						break;
					}
					default:
						break;
				}
			} else {
				clearProgress();
				clearCodePrompt();
			}
			
			String callerId = getApp().mUserControl.GetCallerId();
			
	    	// mCallerId is recomputed from scratch by exact string match against callerId.
	    	mCallerId = null;
	    	
			mPhoneNumbers.clear();
			
	        //force VOIPIn and add it to mPhoneNumbers. Look if this is the callerid number.
	        UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().mUserControl.GetPhoneNumberInfo();
	        // The VOIPIn entry is built fresh on each refresh, always marked verified, and added
	        // only when the number is non-empty.
	        if(phoneNumberInfo.VoipInNr!=null&&phoneNumberInfo.VoipInNr.compareTo("")!=0) {
		        UserAccount.PhoneVerifyInfo phoneVerifyInfo = new UserAccount.PhoneVerifyInfo(
		        			new UserAccount.PhoneInfo(
		        					UserAccount.PhoneNumberType.VOIPIn, phoneNumberInfo.VoipInNr),
		        					true
		        );
	            if(callerId!=null&&callerId.compareTo(phoneVerifyInfo.phoneInfo.phoneNr)==0) {
	            	mCallerId = phoneVerifyInfo;
	            }	        	
	        	mPhoneNumbers.add(phoneVerifyInfo);
	        }	        	        

			//look for callerid			
			for(UserAccount.PhoneVerifyInfo phoneVerifyInfo: phoneNumberInfo.phoneVerifyInfoList) {
	            if(callerId!=null&&callerId.compareTo(phoneVerifyInfo.phoneInfo.phoneNr)==0) {
	            	mCallerId = phoneVerifyInfo;
	            }
			}
			
	        mPhoneNumbers.addAll(phoneNumberInfo.phoneVerifyInfoList);        
	        // Example: VOIPIn plus three stored numbers gives six rows: VOIPIn, the three numbers,
	        // no caller ID, then add; with five stored the add row is left out.
	        mPhoneNumbers.add(mNoCallerId);
	        if(phoneNumberInfo.phoneVerifyInfoList.size()<5) {
	        	mPhoneNumbers.add(mAddCallerId);
	        }
	        
			mListViewPhones = (ListView) findViewById(R.id.pnListViewPhoneList);
			
			// A new adapter on each refresh is how the verifying flag reaches the rows.
			mPhoneAdapter = new PhoneAdapter(this, R.layout.phonerow, mPhoneNumbers, verifying);
			mListViewPhones.setAdapter(mPhoneAdapter);

		}
		finally {
			CLock.getInstance().myUnlock();
		}
    }
    
    @Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		// Every verification update from the user control refreshes the screen.
		broadcastSubscription.Add("com.symemex.BroadCastId.PHONE_VERIFICATION_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent intent) {
				updateInformation();
				}
		});
    }
	
	/**
	 * Nothing is saved; updateInformation rebuilds everything from the user control.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
	}    
    
    /**
     * The result returns to onActivityResult with PHONE_ADD.
     */
    private void onAddCallerId() {
		Intent myIntent = new Intent(getParent(), CruPhoneActivity.class);
		((TabGroupActivity)getParent()).startChildActivityForResult("CruPhoneActivity", myIntent, CruPhoneActivity.PHONE_ADD);
    }
    
    private void onNoCallerId() {
    	mCallerId = null;
		getApp().mUserControl.SetCallerId("", true);
		updateInformation();
    }
    
    /**
     * Radio icon click: marker rows add or clear; any other row tries to become the caller ID.
     */
    private void onClickRadio(View view, int position, UserAccount.PhoneVerifyInfo phoneNumber) {
    	if(phoneNumber==mAddCallerId) {
    		onAddCallerId();
    	} else if(phoneNumber==mNoCallerId) {
    		onNoCallerId();
    	} else {
	    	setCallerId(phoneNumber);
    	}
    }
    
    /**
     * Only verified numbers can be chosen; unverified ones are ignored with no message. An error
     * code of 0 means success; any other is shown in a toast. The refresh runs after the unlock
     * whatever the result.
     */
    private void setCallerId(UserAccount.PhoneVerifyInfo phoneNumber) {
		if(phoneNumber.verified) {
			CLock.getInstance().myLock();
			try {
				int err = getApp().mUserControl.SetCallerId(
						phoneNumber.phoneInfo.phoneNr, false);
				if(err==0) {
					mCallerId = phoneNumber;
				} else {
					getApp().mUserControl.PopupToast(String.format(getResources().
							getString(R.string.PhoneNumbersActivity_SetCallerIdFailed), err), 3000);
				}
			}
			finally {
				CLock.getInstance().myUnlock();
			}
			updateInformation();
		}    	
    }
        
    /**
     * VOIPIn rows get no menu, so the forwarded number cannot be edited or deleted here.
     */
    private void onClickNumberInfo(View view, final int position, final UserAccount.PhoneVerifyInfo phoneNumber) {
    	if(phoneNumber==mAddCallerId) {
    		onAddCallerId();
    	} else if(phoneNumber==mNoCallerId) {
    		onNoCallerId();
    	} else if(phoneNumber!=null&&phoneNumber.phoneInfo.phoneNrType!=UserAccount.PhoneNumberType.VOIPIn) {

    		ActionItem deleteAction = new ActionItem();    
        	deleteAction.setIcon(getResources().getDrawable(R.drawable.android_extra_menu_icons_delete));
        	deleteAction.setTitle(getResources().getString(R.string.PhoneNumbersActivity_CallerIdQuickBarDelete));
        	
    		ActionItem editAction = new ActionItem();    
        	editAction.setIcon(getResources().getDrawable(R.drawable.android_extra_menu_icons_edit));
        	editAction.setTitle(getResources().getString(R.string.PhoneNumbersActivity_CallerIdQuickBarEdit));

	        final QuickAction quickAction 	= new QuickAction(view);
        	
        	deleteAction.setOnClickListener(new View.OnClickListener() {			
        		@Override
        		public void onClick(View v) {
        			CLock.getInstance().myLock();
        			try {
        				// Clears the local selection when the row being deleted is the caller ID.
        				if(phoneNumber==mCallerId) {
        					mCallerId = null;
        				}
        				// Removes by the list index bound to the row; savePhoneNumbers then clears
        				// the stored caller ID if it belonged to the removed number.
        				mPhoneNumbers.remove(position);
        				savePhoneNumbers();
        			}
        			finally {
        				CLock.getInstance().myUnlock();
        			}
        			updateInformation();
        			quickAction.dismiss();
        		}
        	});
	        		      
	        quickAction.addActionItem(deleteAction);
    		
        	editAction.setOnClickListener(new View.OnClickListener() {			
        		@Override
        		public void onClick(View v) {
        			Intent myIntent = new Intent(getParent(), CruPhoneActivity.class);
        			// These extras match what the PHONE_UPDATE branch reads back; "pos" lets it
        			// find the same row.
        			myIntent.putExtra("type", phoneNumber.phoneInfo.phoneNrType.getId());
        			myIntent.putExtra("nr", phoneNumber.phoneInfo.phoneNr);
        			myIntent.putExtra("verified", phoneNumber.verified);
        			myIntent.putExtra("pos", position);
        			((TabGroupActivity)getParent()).startChildActivityForResult("CruPhoneActivity", myIntent, CruPhoneActivity.PHONE_UPDATE);
        			quickAction.dismiss();
        		}
        	});
	        
	        quickAction.addActionItem(editAction);
			quickAction.show();
		}    	    	    		
		
    }
    
    private void onClickVerify(View view, final int position, final UserAccount.PhoneVerifyInfo phoneNumber) {
    	// Marker rows have no phoneInfo, so they must not reach verify.
    	if(phoneNumber!=mAddCallerId&&phoneNumber!=mNoCallerId) { 
    		verify(phoneNumber.phoneInfo);
    	}
    }
    	
    private void verify(UserAccount.PhoneInfo phoneInfo) {
    	CLock.getInstance().myLock();
    	try {
    		getApp().mUserControl.VerifyPhoneNr(phoneInfo);
    	}
    	finally {
    		CLock.getInstance().myUnlock();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, and each branch acts only on RESULT_OK.
        if (resultCode != RESULT_CANCELED) {
            // PHONE_ADD comes from onAddCallerId, and PHONE_UPDATE from the edit action.
            switch(requestCode) {
                case CruPhoneActivity.PHONE_ADD:
                	
                	if(resultCode==RESULT_OK) {
                		// An empty number is dropped without adding anything.
                		if(data.getStringExtra("nr").compareToIgnoreCase("")!=0) { //don't add empty data
		                	String nr = data.getStringExtra("nr");
		                	//look for identical phonenumbers
		                	boolean found = false;
		                	// Duplicates are exact string matches against every row, VOIPIn
		                	// included; marker rows are skipped by the null checks. Example:
		                	// adding the VOIPIn number again is silently ignored.
		                	for(UserAccount.PhoneVerifyInfo inf : mPhoneNumbers) {
		                		if(inf.phoneInfo!=null&&inf.phoneInfo.phoneNr!=null) {
			                		if(inf.phoneInfo.phoneNr.compareTo(nr)==0) {
			                			found = true;
			                			break;
			                		}
		                		}
		                	}
		                	if(!found) {
		                		// Missing extras default to type id 0 and unverified.
		                		UserAccount.PhoneVerifyInfo phoneVerifyInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(data.getIntExtra("type", 0)), nr), data.getBooleanExtra("verified", false));
			                	mPhoneNumbers.add(phoneVerifyInfo);
			                	savePhoneNumbers();
			                	updateInformation();
			                	// "verify" takes precedence over "use": with both set only
			                	// verification starts, and an already verified number is then
			                	// neither verified nor selected.
			                	if(data.getBooleanExtra("verify", false)) {
			                		if(!phoneVerifyInfo.verified) { //start verification of the phone number                 		
			                    		verify(phoneVerifyInfo.phoneInfo);
			                    	}
			                	} else if(data.getBooleanExtra("use", false)) {
			                		setCallerId(phoneVerifyInfo);
			                	}
		                	}
                		}
                	}
                	break;
                case CruPhoneActivity.PHONE_UPDATE:
                	
                	if(resultCode==RESULT_OK) {
                		if(data.hasExtra("pos")&&data.getStringExtra("nr").compareToIgnoreCase("")!=0) { //don't add empty data
		        			// The type is written before the duplicate check, so it changes even
		        			// when the new number is rejected as a duplicate.
		        			UserAccount.PhoneVerifyInfo inf = mPhoneNumbers.get(data.getIntExtra("pos", 0));
		        			inf.phoneInfo.phoneNrType = UserAccount.PhoneNumberType.parse(data.getIntExtra("type", 0));
		        			
		        			String nr = data.getStringExtra("nr");

		                	//look for identical phonenumbers
		                	boolean found = false;
		                	for(UserAccount.PhoneVerifyInfo other : mPhoneNumbers) {
		                		if(other.phoneInfo!=null&&other.phoneInfo.phoneNr!=null) {
			                		// The edited entry is excluded so keeping its own number does
			                		// not count as a duplicate.
			                		if(other!=inf&&other.phoneInfo.phoneNr.compareTo(nr)==0) {
			                			found = true;
			                			break;
			                		}
		                		}
		                	}		                	
		                	if(!found) {
			        			// Only a real number change resets verified, so changing the type
			        			// alone keeps the number verified.
			        			if(inf.phoneInfo.phoneNr.compareToIgnoreCase(nr)!=0) {	
			        				//number changed, verification has to be redone
			        				inf.phoneInfo.phoneNr = nr;
			        				inf.verified = false;
			        			}
			                	savePhoneNumbers();
			                	updateInformation();
			                	if(data.getBooleanExtra("verify", false)) { //handle verification					
			                		if(!inf.verified) { //start verification of the phone number                 		
			                    		verify(inf.phoneInfo);
			                    	}
				                	
			                	} else if(data.getBooleanExtra("use", false)) {
			                		setCallerId(inf);
			                	}
		                	}
                		}
                	}
        			
                	break;
            }
        }
    }
    
    /**
     * Writes back every row except VOIPIn and the markers, in list order, and clears the caller ID
     * when its number is no longer among them.
     */
    private void savePhoneNumbers() {
    	CLock.getInstance().myLock();
    	try {
        	String callerId = getApp().mUserControl.GetCallerId();
		    boolean hasCallerId = false;
	        ArrayList<UserAccount.PhoneInfo> phoneInfosList = new ArrayList<UserAccount.PhoneInfo>();
	    	for(UserAccount.PhoneVerifyInfo inf : mPhoneNumbers) {
	    		if(inf.phoneInfo!=null&&inf.phoneInfo.phoneNrType!=UserAccount.PhoneNumberType.VOIPIn) { //not VOIPin type
	    			phoneInfosList.add(inf.phoneInfo);
	    			if(callerId!=null&&callerId.compareToIgnoreCase(inf.phoneInfo.phoneNr)==0) {
	    				//has callerid
	    				hasCallerId = true;
	    			}
	    		}
	    	}
	    	UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[phoneInfosList.size()];
	    	phoneInfosList.toArray(phoneInfos);
			getApp().mUserControl.SetPhoneNumbers(phoneInfos);
			// Example: caller ID "123" and the row "123" just deleted, so hasCallerId stays false
			// and the caller ID is set to "".
			if(callerId!=null&&callerId.compareTo("")!=0&&!hasCallerId) { //reset callerid if we no longer have the selected number
				getApp().mUserControl.SetCallerId("", false);
			}
    	}
    	finally {
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Renders each row as a real number or one of the two marker rows and routes the row's three
     * click targets back to the activity.
     */
    private class PhoneAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> {
        Context m_cContext;
        boolean	mVerifying = false;

        public PhoneAdapter(Context context, int textViewResourceId, ArrayList<UserAccount.PhoneVerifyInfo> items, boolean verifying) {
                super(context, textViewResourceId, items);
                m_cContext = context;
                mVerifying = verifying;
        }

        /**
         * Reads the row from mPhoneNumbers, the same list given to the constructor. Recycled row
         * views are reset by each branch setting visibility, text, size, typeface and icon again.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.phonerow, null);
            }
            final UserAccount.PhoneVerifyInfo o = mPhoneNumbers.get(position);
            if (o != null) {
            	TextView tvType = (TextView) v.findViewById(R.id.phone_type);
            	TextView tvNumber = (TextView) v.findViewById(R.id.phone_number);
            	TextView tvVerified = (TextView) v.findViewById(R.id.phone_verified);
            	ImageView ivIcon = (ImageView) v.findViewById(R.id.pr_radio_icon);
            	Button bVerify = (Button) v.findViewById(R.id.button_verify);
            	View vInfo = v.findViewById(R.id.pr_info);
            	RelativeLayout rlRow = (RelativeLayout) v.findViewById(R.id.phonerowlayout);
            	
            	// Listeners are rebuilt on each bind so they capture the current position and
            	// item, not those of a recycled view.
            	View.OnClickListener onRadio = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickRadio(v, position, o);
					}
				};
				ivIcon.setOnClickListener(onRadio);

            	View.OnClickListener onNumberInfo = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickNumberInfo(v, position, o);
					}
				};
				vInfo.setOnClickListener(onNumberInfo);
				
            	View.OnClickListener onVerify = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickVerify(v, position, o);
					}
				};
				bVerify.setOnClickListener(onVerify);
				
				// Marker rows show only a large label on the highlighted background.
				if(o==mAddCallerId) {
					tvNumber.setVisibility(View.GONE);
					tvVerified.setVisibility(View.GONE);
					bVerify.setVisibility(View.GONE);
					tvType.setText(getResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
					tvType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
					tvType.setTypeface(Typeface.DEFAULT);
					ivIcon.setImageResource(R.drawable.radio_add);
					rlRow.setBackgroundColor(getResources().getColor(R.color.caller_id_added_row));
				}
				else if(o==mNoCallerId) {
					tvNumber.setVisibility(View.GONE);
					tvVerified.setVisibility(View.GONE);
					bVerify.setVisibility(View.GONE);
					tvType.setText(getResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
					tvType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
					tvType.setTypeface(Typeface.DEFAULT);
					rlRow.setBackgroundColor(getResources().getColor(R.color.caller_id_added_row));
					// The "no caller ID" radio is active exactly when no row matches the caller
					// ID.
					if(mCallerId==null) {
						ivIcon.setImageResource(R.drawable.radio_act);
					} else {
						ivIcon.setImageResource(R.drawable.radio_pas);
					}
				} else {
					rlRow.setBackgroundColor(Color.TRANSPARENT);
					tvType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tvType.setTypeface(Typeface.DEFAULT_BOLD);
					tvNumber.setVisibility(View.VISIBLE);
					tvType.setText(o.phoneInfo.phoneNrType.toString());
					tvNumber.setText(o.phoneInfo.phoneNr);
					// Verified numbers show the verified label and a selectable radio; unverified
					// ones show the verify button and a disabled radio.
					if(o.verified) {
						bVerify.setVisibility(View.GONE);
						tvVerified.setVisibility(View.VISIBLE);
						if(o==mCallerId) {
							ivIcon.setImageResource(R.drawable.radio_act);
						} else {
							ivIcon.setImageResource(R.drawable.radio_pas);
						}
					} else {
						bVerify.setVisibility(View.VISIBLE);
						tvVerified.setVisibility(View.GONE);
						ivIcon.setImageResource(R.drawable.radio_dis);
					}
				}
				// Overrides the branches above while any verification is running.
				if(mVerifying) { //hide the verify button while verifying something.
					bVerify.setVisibility(View.GONE);
				}
            }
            return v;
        }
    }
}
