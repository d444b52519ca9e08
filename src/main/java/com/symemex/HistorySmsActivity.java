/*
 * Lists SMS conversations, reloading them from mPhoneDataControl on every resume and on each
 * SMS_LOADED broadcast. One flag, mEditing, switched by the wrench title-bar button, chooses
 * between browse mode, where tapping a row opens that conversation's details, and edit mode, where
 * tapping passes the conversation's latest SMS to deleteSms. The same flag decides which icon each
 * row shows and how the title bar looks. The message button opens an empty new-message screen for
 * permitted users. Both detail screens start as children of the enclosing TabGroupActivity.
 */
package com.symemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.SmsStorage;
import shared.MobileVoip.SmsThreads;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class HistorySmsActivity extends MobileApplicationActivity 
{
	/*
	 * members
	 */		
	ProgressDialog								m_cProgressDialog	= null;	
	/**
	 * The adapter wraps this same list, so a row position clicked in the ListView indexes straight
	 * into it.
	 */
	ArrayList<SmsThreads.Conversation>			mSmsElementList 	= null;
	
	ImageButton		mImageButtonCall;
	private ListView 		lv; 
	/**
	 * The adapter keeps its own copy of this flag, taken when it is built, while the item click
	 * listener reads this field live.
	 */
	private boolean mEditing;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate	 (savedInstanceState);
		setContentView	 (R.layout.layout_sms_history);
		
		mEditing = false;
		
		mImageButtonCall = (ImageButton)findViewById(R.id.ImageButtonSmsHistoryCalls);
		mImageButtonCall.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// The call-history button returns RESULT_OK to the caller and closes this screen.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloading here means changes made on a child screen show up when the user comes back; a
		// null result keeps whatever adapter was already set.
		mSmsElementList = getApp().mPhoneDataControl.getSmsConversations();
		if(mSmsElementList!=null)
		{
			fillView( mSmsElementList, mEditing ); 
		}
	}
	
	@Override
	protected void updateTitleBar( TabControl tabControl )
	{
		// In edit mode the message icon is disabled and the wrench is shown as active; outside
		// edit mode both are enabled.
		tabControl.SetTitleBar(TabControl.ETitleBarIcon.Message,	mEditing ? TabControl.BarElementState.Disabled : TabControl.BarElementState.Enabled, mTextHandler,
							   TabControl.ETitleBarIcon.Wrench, 	mEditing ? TabControl.BarElementState.Active   : TabControl.BarElementState.Enabled, mWrenchHandler );
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * A new adapter is needed for the new flag value to reach the rows, because the adapter copies
	 * editing at construction.
	 */
	private void fillView(ArrayList<SmsThreads.Conversation> smsElementList, boolean editing )
	{	
		lv = (ListView) findViewById(R.id.ListViewSmsHistory );
		
		final SmsHistoryAdapter cAdapter = new SmsHistoryAdapter( this,
																  R.layout.history_sms_row,
																  smsElementList,
																  editing);	
		lv.setAdapter( cAdapter );
		
		// Simple item on click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (!mEditing)
				{
					if (mSmsElementList != null) {
						// The conversation's contact descriptor is sent as "name", and the
						// original number of its latest SMS as "number".
						Intent intent = new Intent(HistorySmsActivity.this.getParent(), HistoryDetailsSmsActivity.class);
						intent.putExtra("name", mSmsElementList.get(position).GetContactDescriptor());
						intent.putExtra("number", mSmsElementList.get(position).GetLastestSms().mBnr.GetOriginalNumber());
						
						((TabGroupActivity)HistorySmsActivity.this.getParent()).startChildActivity("HistoryDetailsSmsActivity", intent);
					}
				}
				else
				{
					// Only the latest SMS's mBnr is passed to deleteSms, and the list is not
					// rebuilt here; it refreshes on the next SMS_LOADED broadcast or resume.
					getApp().mPhoneDataControl.deleteSms(mSmsElementList.get(position).GetLastestSms().mBnr);
				}
			}
		});
	}
	
	/*
	 * Click-Handler
	 */
	private TabControl.TitleBarHandler mTextHandler = new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked() 
		{
			// Without the SendMessage permission the click does nothing. Returning false, like
			// showAsPressedStill in the wrench handler, keeps the button from staying pressed.
			if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
			{
				Intent intent = new Intent(HistorySmsActivity.this.getParent(), HistoryDetailsSmsActivity.class);
				// "new" set to true, with an empty name and number, opens the details screen for a
				// message that has no recipient yet.
				intent.putExtra("new", true);
				intent.putExtra("name", "");
				intent.putExtra("number", "");			
	
				((TabGroupActivity)HistorySmsActivity.this.getParent()).startChildActivity("HistoryDetailsSmsActivity", intent);
			}
			return false;
		}
	};
	
	private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked() 
		{
			// The first click enters edit mode and returns true, so the wrench stays pressed. The
			// next click leaves edit mode, reports back through OnClickHandlerFinished and returns
			// false; the list is redrawn in both cases.
			boolean showAsPressedStill = true;
			if (!mEditing)
			{
				mEditing = true;
				fillView(mSmsElementList, mEditing);
			}
			else
			{
				mEditing = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
				showAsPressedStill = false;
				fillView(mSmsElementList, mEditing);
			}
			return showAsPressedStill;
		}
	};
	
	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		// Does the same reload as onResume, so conversations that load while this screen is
		// visible appear without leaving it.
		broadcastSubscription.Add( "com.symemex.BroadCastId.SMS_LOADED", 
				   				   new MobileApplicationBroadcastReceiver.IntentReceiver() 
								   {				
			                        @Override
			                        public void receive(Intent intent)
			                        {                       	
			                        	mSmsElementList = getApp().mPhoneDataControl.getSmsConversations();
			                        	
			                    		if(mSmsElementList!=null)
			                    		{
			                    			fillView( mSmsElementList, mEditing ); 
			                    		}
			                        }
				   				   } );
	}
	
	@Override
	protected void saveVisibleState(Bundle bundle)
	{
		
	}
	
	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
		
	}
	
	/**
	 * The editing flag is fixed for the life of each adapter, so every row it binds shows the same
	 * icon.
	 */
	public class SmsHistoryAdapter extends ArrayAdapter<SmsThreads.Conversation> 
	{
		private List<SmsThreads.Conversation> 	smsHistoryList;
		private int 		rowResourceId;
		private boolean 	editing;
		
		// Views
		private TextView viewName;
		private TextView viewPreview;
		private TextView viewDate;
		private ImageView imageViewRemove;
		private ImageView imageViewVerder;
		
		public SmsHistoryAdapter( Context context, int rowResourceId, List<SmsThreads.Conversation> objects, boolean editing ) 
		{
			super(context, rowResourceId, objects );
			
			this.rowResourceId   	= rowResourceId;
			this.smsHistoryList 	= objects;
			this.editing			= editing;
		}

		@Override
		public int getCount() 
		{
			return smsHistoryList==null ? 0 : smsHistoryList.size();
		}
		
		@Override
		public SmsThreads.Conversation getItem(int index) 
		{
			return smsHistoryList==null ? null : smsHistoryList.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowResourceId, parent, false);
			}
	
			SmsThreads.Conversation data = getItem(position);
			
			if( data != null ) 
			{
				viewName	= (TextView)row.findViewById(R.id.history_sms_row_textview_contact);
				viewPreview	= (TextView)row.findViewById(R.id.history_sms_row_textview_preview);
				viewDate	= (TextView)row.findViewById(R.id.history_sms_row_textview_date);
			
				// The latest SMS supplies both the preview text and the date, which is shown as a
				// medium-style date with no time.
				SmsStorage.Sms sms = data.GetLastestSms();
				
				viewName.setText(data.GetContactDescriptor());				
				viewDate.setText(DateFormat.getDateInstance (DateFormat.MEDIUM).format(sms.mDate));
				viewPreview.setText(sms.mSms);
							
				imageViewRemove	= (ImageView)row.findViewById(R.id.history_sms_row_imageview_remove);
				imageViewVerder	= (ImageView)row.findViewById(R.id.history_sms_row_imageview_verder);
				
				// Both icons are set on every bind, because a recycled row may still show the icon
				// from the other mode.
				if (editing)
				{
					imageViewRemove.setVisibility(View.VISIBLE);
					imageViewVerder.setVisibility(View.GONE);
				}
				else
				{
					imageViewRemove.setVisibility(View.GONE);
					imageViewVerder.setVisibility(View.VISIBLE);
				}
			}
			
			return row;
		}
	}
}
