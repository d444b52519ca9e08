/*
 * Lets the user enter or edit one phone number with a type, then returns the choice to its caller
 * as an activity result. The extras nr, type, verified and pos seed the form. Either button
 * returns the number, the type id and any pos, flagged as verify or use, and then finishes. Which
 * button is enabled depends on whether the number is verified and whether the text still equals
 * the original number. The screen is built from its parent activity and closes when the caller-id
 * redirect fires.
 */
package com.symemex;

import GarleLin.UserAccount.UserAccount;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;

public class CruPhoneActivity extends MobileApplicationActivity
{

	public static final int PHONE_ADD = 1;
    public static final int PHONE_UPDATE = 2;

	
	EditText mEditNr;
	Spinner mSpinnerType;
	Button mButtonUseAsId;
	Button mButtonVerify;
	/**
	 * Comes from the verified extra, and is false when that extra is absent; it is not changed
	 * after onCreate.
	 */
	boolean mIsVerified;
	/**
	 * The number from the nr extra; null when none was given, which leaves the text watcher
	 * inactive.
	 */
	String mOrgNumber;
	
	

    /* ------------------------------------------------------------------------------------- */
    /* onSetupReceivers                                                                      */
    /* ------------------------------------------------------------------------------------- */
	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) 
	{
		
	}

		/* ------------------------------------------------------------------------------------- */
    	/* saveVisibleState                                                                      */
    	/* ------------------------------------------------------------------------------------- */	
		@Override
		protected void saveVisibleState(Bundle icicle) 
		{		
		}
		
	    /* ------------------------------------------------------------------------------------- */
    	/* restoreVisibleState                                                                   */
    	/* ------------------------------------------------------------------------------------- */
	    @Override
		protected void restoreVisibleState(Bundle icicle) 
		{		
		}
	
		
	    /* ------------------------------------------------------------------------------------- */
    	/* onCreate                                                                              */
    	/* ------------------------------------------------------------------------------------- */
		@Override
		public void onCreate(Bundle icicle) 
		{
	        
			super.onCreate(icicle);
							
			// Window features must be requested before content is set, so this call stays ahead of
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // The inflater and the spinner adapter use getParent(), so this activity must run
	        // inside a parent activity.
	        LayoutInflater factory = LayoutInflater.from(getParent());            
	        final View viewToLoad = factory.inflate(R.layout.cruphone, null);	                
	        
	        setContentView(viewToLoad);	        
	        mEditNr = (EditText) findViewById(R.id.CRUNumberNr);	        
	        // With a hardware keyboard the field accepts plain text; otherwise the layout's input
	        // type stays.
	        if(isHardwareKeyboardAvailable())
	        	mEditNr.setInputType(InputType.TYPE_CLASS_TEXT);
	        
	        mSpinnerType = (Spinner) findViewById(R.id.CRUNumberType);
	           
	        mButtonUseAsId = (Button) findViewById(R.id.CRUNumberButtonApply);
	        mButtonVerify = (Button) findViewById(R.id.CRUNumberButtonVerify);

	        
	        mIsVerified = getIntent().getBooleanExtra("verified", false);
	        	        
	        // Exactly one button is enabled: a verified number can be used as id, and an
	        // unverified one can only be sent for verification.
	        if(mIsVerified)
	        {	        	
	        	mButtonUseAsId.setEnabled(true);		        	
	        	mButtonVerify.setEnabled(false);
	        }
	        else
	        {   	        		 	        	
	        	mButtonUseAsId.setEnabled(false);		        	
	        	mButtonVerify.setEnabled(true);
	        	
	        }
	        
	        
	       ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this.getParent(), R.array.type_array, android.R.layout.simple_spinner_item);
		   adapter.setDropDownViewResource(R.drawable.dropdown_item_selected);

	       mSpinnerType.setAdapter(adapter);
	        	          
	        
	        // Returns use true and verify false. pos is copied back only when the caller supplied
	        // it, so its default of 0 is never sent.
	        mButtonUseAsId.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent();
        			
        			// getType returns null for any position above 3. The entries of
        			// R.array.type_array must therefore be exactly four, in the order Unspecified,
        			// Home, Office, Mobile.
        			i.putExtra("type", getType(mSpinnerType.getSelectedItemPosition()).getId());
        			i.putExtra("nr", mEditNr.getText().toString());
        			if(getIntent().hasExtra("pos"))
        				i.putExtra("pos", getIntent().getIntExtra("pos", 0));

        			i.putExtra("verify",false);
        			i.putExtra("use",true);
        			setResult(RESULT_OK,i);
        			
        			finish();									
				}
			});
	        
	        // Same result as the use button, but flagged verify true and use false.
	        mButtonVerify.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// also do the ok here
					
					Intent i = new Intent();
        			
        			i.putExtra("type", getType(mSpinnerType.getSelectedItemPosition()).getId());
        			i.putExtra("nr", mEditNr.getText().toString());
        			if(getIntent().hasExtra("pos"))
        				i.putExtra("pos", getIntent().getIntExtra("pos", 0));
        			i.putExtra("verify",true);
        			i.putExtra("use",false);
        			setResult(RESULT_OK,i);
        			
        			finish();										
				}
			});				
	        
	        // A missing type extra is read as 0 and parsed like any other code; a null result
	        // leaves the spinner at its initial selection.
	        UserAccount.PhoneNumberType t = UserAccount.PhoneNumberType.parse(getIntent().getIntExtra("type",0));
	        
	        
	        mOrgNumber = getIntent().getStringExtra("nr");
	        if(t != null)
	        {
	        	// getTypePosition gives -1 for any type other than the four listed there.
	        	mSpinnerType.setSelection(getTypePosition(t));		        		        
	        }
	        	        
	        
	        
	        if(mOrgNumber != null)
	        {
	        	// Set before the watcher is attached below, so filling in the original number does
	        	// not run the button logic.
	        	mEditNr.setText(mOrgNumber);
	        }
	        	
	        
	        
	        mEditNr.addTextChangedListener(new TextWatcher(){
	        	public void afterTextChanged(Editable s)
				{
	        		
	        		// Without an original number, every edit leaves the buttons as onCreate set
	        		// them.
	        		if(mOrgNumber != null)
	        		{
		        		// The comparison ignores case. For example, with an original +4912 that is
		        		// verified, typing +49123 enables only verify, and deleting back to +4912
		        		// enables only use again.
		        		if(mOrgNumber.compareToIgnoreCase(s.toString()) == 0)
		        		{
		        			if(mIsVerified)
		        			{	        	
		        				mButtonUseAsId.setEnabled(true);		        	
		        				mButtonVerify.setEnabled(false);
		        			}
		        			else
		        			{		        		 	        	
		        				mButtonUseAsId.setEnabled(false);		        	
		        				mButtonVerify.setEnabled(true);
		        	
		        			}
		        		}
		        		else
		        		{
		        			// new number
		        			mButtonUseAsId.setEnabled(false);		        	
		        			mButtonVerify.setEnabled(true);
		        						        				        					        			
		        		}	        			
	        		}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{				
				}
				
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{				
				}        		
	        });
	        
	        	        
	        // When the caller-id redirect is signalled, this screen closes without setting a
	        // result.
	        addRedirectionListener("com.symemex.REDIRECT.CALLER_ID", new MobileApplicationActivity.OnRedirectListener()
		           {
					public void onRedirect()
					{						
						Debug.Trace(this, "redirectionlistener - REDIRECT_TO_CALLER_ID");
						finish();							
					}
		           });	        
			

		}

		/**
		 * Maps a spinner position to a number type; for example, 2 gives Office.
		 */
		private UserAccount.PhoneNumberType getType(int position)
		{
			UserAccount.PhoneNumberType pnt = null;
			
			switch (position)
			{
				case 0:
					pnt = UserAccount.PhoneNumberType.Unspecified;
					break;
				case 1:
					pnt = UserAccount.PhoneNumberType.Home;
					break;
				case 2:
					pnt = UserAccount.PhoneNumberType.Office;
					break;
				case 3:
					pnt = UserAccount.PhoneNumberType.Mobile;
					break;					
			}
			return pnt;
		}
	
		/**
		 * Inverse of getType. For example, Office gives 2, and any other type gives -1.
		 */
		private int getTypePosition(UserAccount.PhoneNumberType pnt)
		{
			int position = -1;
			
			switch (pnt)
			{
				case Unspecified:
					 position = 0;
					break;
				case Home:
					position = 1;
					break;
				case Office:
					position = 2;
					break;
				case Mobile:
					position = 3;
					break;
				
			}
			return position;
		}

		private boolean isHardwareKeyboardAvailable()
		{
			// True unless the configuration reports no keys at all, so any keyboard type counts.
			return (this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
		}



}
