/*
 * Shows one contact's name, avatars and phone numbers, all taken from the starting intent's extras
 * rather than queried here. onCreate copies the parallel numbers and labels arrays into
 * mPhoneNumbers, dropping repeated number-label pairs, and shows each avatar only when permission
 * control allows it. onResume binds that list to the ListView through PhoneAdapter, and tapping a
 * row opens a quick contact action for that row's number.
 */
package com.symemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.QuickContactAction;

public class ContactDetailsActivity extends MobileApplicationActivity {

	ImageView mImageViewAvator;
	TextView mTextViewFullName;	
	/**
	 * Filled once in onCreate and shared by reference with the adapter and the click listener, so
	 * list positions index straight into it.
	 */
	ArrayList<ContactPhone> mPhoneNumbers =  new ArrayList<ContactPhone>();
	PhoneAdapter mPhoneAdapter;	
	View mCallScydoView;
	View mChatScydoView;
	View mInviteView;	
	Boolean mScydoContact;
	String mScydoContactNumber;
	AlertDialog mCallBackNumber;
	String mEmailAddress;
	String mFullName;
	ImageView mLargePhoto;
	LinearLayout mPhoneNumbersViewGroup;
	private ListView mListViewPhones;
	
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
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.contact_details);
            mEmailAddress = getIntent().getStringExtra("email");
            mFullName=getIntent().getStringExtra("fullname");

            mListViewPhones = (ListView) findViewById(R.id.ListViewPhoneList);
            
           
            Vector<String> vPhones = new Vector<String>();
            // numbers and labels are parallel arrays. numbers must be present and labels at least
            // as long, or the loop below throws.
            String[] numbers = getIntent().getStringArrayExtra("numbers");
            String[] labels = getIntent().getStringArrayExtra("labels");
            int i=0;
            
            
            // skip entries whose number and label were already added
            for(String number:numbers)
            {
            	// The key joins number and label. For example, numbers {"555","555","555"} with
            	// labels {"Home","Home","Work"} give keys 555Home, 555Home and 555Work, so two
            	// rows are kept, in first-seen order.
            	if(!vPhones.contains(number + labels[i]))
            	{
            		mPhoneNumbers.add(new ContactPhone(number,labels[i]));
            		vPhones.add(number + labels[i]);
            	}
            	
            	i++;            	
            }
            
                        
            mTextViewFullName = (TextView) findViewById(R.id.ContactDetailsTextViewName);
            mTextViewFullName.setText(mFullName);

            // The small avatar comes from the picture extra; when that extra is absent, the
            // layout's own image stays.
            if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars)) {
                mImageViewAvator = (ImageView) findViewById(R.id.ContactDetailsImageViewAvator);
                Bitmap cBitmap = getIntent().getParcelableExtra("picture");
                if (null != cBitmap) {
                    mImageViewAvator.setImageBitmap(cBitmap);
                }
            }
            if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
                // The large photo comes from the photo extra and is handled the same way, under
                // its own permission.
                Bitmap bitmap = getIntent().getParcelableExtra("photo");
                String packageName = getPackageName();
                String idName = "ContactDetailsLargePhoto";

                Resources res = getResources();
                // The view id is resolved by name at runtime; getIdentifier returns 0 when the
                // package has no id of that name.
                int idIdentifier = res.getIdentifier(idName, "id", packageName);

                mLargePhoto = (ImageView) findViewById(idIdentifier);
                if (bitmap != null) {
                    mLargePhoto.setImageBitmap(bitmap);
                }
            }
        }
    	
    	/* ------------------------------------------------------------------------------------- */
    	/* onResume                                                                              */
    	/* ------------------------------------------------------------------------------------- */
    	@Override
        public void onResume()
        {
        	super.onResume();
        	
        	// Runs on every resume and replaces the adapter. The list itself was filled only in
        	// onCreate, so resuming does not add rows twice.
        	FillView();
        }


		void FillView()
		{
            mPhoneAdapter = new PhoneAdapter(this, R.layout.phone_row, mPhoneNumbers);    		
            
            
            mListViewPhones.setAdapter(mPhoneAdapter);
            mListViewPhones.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position matches mPhoneNumbers because the adapter shows that same list
					// in order.
					ContactPhone cp = mPhoneNumbers.get(position);

					
					 // Passes the tapped number, the contact's full name and the tapped row view.
					 QuickContactAction qc = new QuickContactAction(ContactDetailsActivity.this, cp.mPhoneNumber,mFullName,view);        		
				     qc.drawQuickAction();
					
				}
            });
		}
		


		/**
		 * Static, so it keeps no hidden reference to the activity and works only through the
		 * Context and list passed in.
		 */
		private static class PhoneAdapter extends ArrayAdapter<ContactPhone> {
        
			Context m_cContext;
			
	        private ArrayList<ContactPhone> mItems;
	        
	        public PhoneAdapter(Context context, int textViewResourceId,ArrayList<ContactPhone> items) {
	                super(context, textViewResourceId, items);	   
	                mItems = items;
	                m_cContext = context;
	        }
	
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                		
	                // convertView is a recycled row when the list has one; a new phone_row is
	                // inflated only when none is offered.
	                if (v == null) {	                    
	                    LayoutInflater vi = (LayoutInflater)(m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	                    v = vi.inflate(R.layout.phone_row, null);	                    
	                }
	
	                // mItems is the same list handed to the superclass, so get(position) matches
	                // the row the ListView asks for.
	                ContactPhone o = mItems.get(position);
	                if (o != null) {
	                        TextView tvPhone = (TextView) v.findViewById(R.id.phone_row_text);
	                        TextView tvPhoneLabel = (TextView) v.findViewById(R.id.phone_row_text_label);
	                        	                        
	                        // Number and label are filled in only when the row layout has the
	                        // number text view.
	                        if (tvPhone != null) {                  
	                        	tvPhoneLabel.setText(o.mPhoneLabel);
	                            tvPhone.setText(o.mPhoneNumber);	                            
	                    	}

	                }
	                return v;
	        }
	}

		/**
		 * Holder for one displayed row: the number and the label shown beside it.
		 */
		private static class ContactPhone
		{
			public String mPhoneNumber;
			public String mPhoneLabel;
			public ContactPhone(String nr, String label)
			{
				mPhoneNumber = nr;
				mPhoneLabel = label;
			}
		}
}
