/*
 * Shows the call history for one remote party, whose "name" and "number" arrive as extras on the
 * launching intent. onCreate fills the list from the calls looked up by that name and resolves a
 * contact match from the number, which supplies the avatar, the displayed name and the visibility
 * of the contact-details link. Broadcast receivers later reload the list when the call log changes
 * and swap in the cached match when an avatar loads. The details link builds an intent from the
 * full contact record and opens ContactDetailsActivity as a child of the enclosing
 * TabGroupActivity. CallLogAdapter draws each call as a type icon plus a date and time.
 */
package com.symemex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.TabGroupActivity;

public class HistoryDetailsCallsActivity extends MobileApplicationActivity
{	
	/*
	 * members
	 */
	String					mNumber;
	
	Object					mResolveSync			= new Object();
	CallLogResolver.AsyncResolveRequest		mAsyncResolveRequest    = null;

	private ListView					lv;
	private TextView					mName;
	private ImageView					mAvatar;
	private LinearLayout				mContactDetailsLink;
	ImageView							mNext;
	RelativeLayout						relativeLayoutHistoryDetailsCallsContactName;
	/**
	 * onCreate sets this match from the number, and the AVATAR_LOADED receiver replaces it,
	 * possibly with null; onDetailsClicked reads whichever match is current, so the details link
	 * always follows the latest one.
	 */
	private ContactsControl.Match 		match;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.layout_history_details_calls);

		mNext = (ImageView) findViewById(R.id.ImageViewHistoryDetailsCallsToContact);

		/*
		 * contact name / context menu
		 */
		String name = getIntent().getStringExtra("name");
		
		/*
		 * number of the remote party
		 */
		String number      				= getIntent().getStringExtra("number");
		
		mName = (TextView)findViewById(R.id.TextViewHistoryDetailsCallsName);
		
		// The arrow is hidden, and no click listener is attached to the name row, when either
		// extra is null or empty or when the number is exactly "-1" or "-2"; in that case tapping
		// the name does nothing.
		if( name == null || name.contentEquals("") ||
			number == null || number.contentEquals("") || number.contentEquals("-1") || number.contentEquals("-2") )
		{
			mNext.setVisibility(View.GONE);			
		}
		else
		{
			mNext.setVisibility(View.VISIBLE);			

			relativeLayoutHistoryDetailsCallsContactName = (RelativeLayout)findViewById(R.id.RelativeLayoutHistoryDetailsCallsContactName);
			relativeLayoutHistoryDetailsCallsContactName.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					 // The extras are read again from the activity's intent when the click
					 // happens, instead of reusing the onCreate locals.
					 String number	= getIntent().getStringExtra("number");
					 String name 	= getIntent().getStringExtra("name");

					 final QuickContactAction qc = new QuickContactAction(HistoryDetailsCallsActivity.this,number,name,v);
					 qc.drawQuickAction();
				}
			});
		}
		
		mAvatar = (ImageView)findViewById(R.id.ImageViewHistoryDetailsCallsAvator);
		if (name != null)
		{
			// History is looked up by display name, not by number; a null result leaves the
			// ListView with no adapter, so the list stays empty.
			ArrayList<CallLogResolver.Call>  callList  = getApp().mPhoneDataControl.GetHistoryCalls(name);
			if(callList!=null)
			{
				fillView(callList);
			}
			// The name from the intent is shown first; if the match below carries a name, that
			// name replaces it.
			mName.setText(name);
		}
		
		mContactDetailsLink = (LinearLayout)findViewById(R.id.LinearLayoutHistoryDetailsCallsContactDetails);
		// Only a non-null match makes the details link visible; the click listener is attached
		// either way, but a GONE view receives no taps.
		match = getApp().mPhoneDataControl.GetMatch(number);
		if (match != null)
		{
			if (match.Picture != null)
				mAvatar.setImageBitmap(match.Picture);
			if (match.Name != null)
				mName.setText(match.Name);

			mContactDetailsLink.setVisibility(View.VISIBLE);
		} 
		else
		{
			mContactDetailsLink.setVisibility(View.GONE);
		}

		mContactDetailsLink.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onDetailsClicked();
			}
		});
	}

	/*
	 * show details
	 */
	private void onDetailsClicked() 
	{
		// The full contact is fetched by match.Id and its photo is loaded only if it has none yet;
		// any Throwable on the way is logged under the "MobileVoip" tag and no screen opens.
		if (match != null) 
		{
			ContactData contact = getApp().mPhoneDataControl.getContact(match.Id);
			if (contact != null) 
			{
				try 
				{
					if (!contact.hasPicture() && contact.getId() != null)
						contact.setPicture(getApp().mPhoneDataControl.loadContactPhoto(contact.getId()));

					Intent intent = new Intent(this, ContactDetailsActivity.class);

					intent.putExtra("fullname", contact.getName());
					intent.putExtra("email", contact.getMail());
					intent.putExtra("numbers", contact.getPhoneNumbers());

					// Labels are copied in the same order as getLabelledPhoneNumbers, so two
					// labelled numbers give a two-entry array, with index 0 taken from the first
					// entry.
					String[] labels = new String[contact.getLabelledPhoneNumbers().length];
					int i = 0;
					for (ContactData.LabelledNumber ln : contact.getLabelledPhoneNumbers()) 
					{
						labels[i++] = ln.Label;
					}
					intent.putExtra("labels", labels);

					// The picture extra is added only if the contact has a picture after the lazy
					// load above; the photo lookup may still leave it without one.
					if (contact.hasPicture())
						intent.putExtra("picture", contact.getPicture());

					((TabGroupActivity) getParent()).startChildActivity("ContactDetailsActivity", intent);
				} 
				catch (Throwable t) 
				{
					Log.e("MobileVoip", "", t);
				}
			}
		}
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
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Each call builds a new adapter over the given list and replaces the old one; onCreate and
	 * the CALL_LOG_CHANGED receiver both use it to refresh.
	 */
	private void fillView(ArrayList<CallLogResolver.Call> calls)
	{
		CallLogAdapter cAdapter = new CallLogAdapter( HistoryDetailsCallsActivity.this,
					  R.layout.history_details_calls_row,
					  calls );	
		lv = (ListView) findViewById(R.id.ListViewHistoryDetailsCallsCalls );
		lv.setAdapter( cAdapter );
		
		// item clicks are ignored
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
			}
		});
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) 
	{
		// The broadcast's own intent is ignored; the "name" extra of this activity's intent is
		// used to query the whole history again.
		broadcastSubscription.Add( "com.symemex.BroadCastId.CALL_LOG_CHANGED",  
				   				   new MobileApplicationBroadcastReceiver.IntentReceiver() 
								   {				
				                        @Override
				                        public void receive(Intent dummy)
				                        {
				                        	/*
				        					 * contact name / context menu
				        					 */
				        					String name = getIntent().getStringExtra("name");
				        					
				        					if( name != null )
				        					{
				        						ArrayList<CallLogResolver.Call>  callList  = getApp().mPhoneDataControl.GetHistoryCalls(name);
				        						if(callList!=null)
				        						{
				        							fillView(callList);
				        						}
				        					}
				                        }
								   } );
		
		// This receiver reads from the cache instead of calling GetMatch. A null result hides the
		// details link but leaves the avatar and name that are already shown.
		broadcastSubscription.Add( "com.symemex.BroadCastId.AVATAR_LOADED",
								   new MobileApplicationBroadcastReceiver.IntentReceiver() 
				                   {				
				                        @Override
				                        public void receive(Intent dummy)
				                        {
				                        	String number = getIntent().getStringExtra("number");
				                        	
				                        	// take the match from the cache
				                        	match = getApp().mPhoneDataControl.GetCachedMatch(number);

											if(match != null ) 
											{
												if(match.Picture != null)
													mAvatar.setImageBitmap( match.Picture );		
												
												if(match.Name != null)
													mName.setText( match.Name );	
												
												mContactDetailsLink.setVisibility(View.VISIBLE);
	
											} 
											else 
											{
												mContactDetailsLink.setVisibility(View.GONE);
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
	 * Keeps its own reference to the call list; getCount and getItem handle a null list by
	 * returning 0 items and a null item.
	 */
	public class CallLogAdapter extends ArrayAdapter<CallLogResolver.Call> 
	{
		private List<CallLogResolver.Call> 	callElementList;
		private int 		rowResourceId;
		
		// Views
		private TextView viewDate;
		private ImageView imageView;
		
		DecimalFormat mDecimalFormatter = new DecimalFormat("0.00###");
		
		public CallLogAdapter( Context context, int rowResourceId, List<CallLogResolver.Call> objects ) 
		{
			super(context, rowResourceId, objects );
			
			this.rowResourceId   	= rowResourceId;
			this.callElementList 	= objects;
		}

		@Override
		public int getCount() 
		{
			return callElementList==null ? 0 : callElementList.size();
		}
		
		@Override
		public CallLogResolver.Call getItem(int index) 
		{
			return callElementList==null ? null : callElementList.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			
			// A recycled row is reused as is; a new row is inflated with attachToRoot false,
			// because the ListView attaches it itself.
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowResourceId, parent, false);
			}
	
			CallLogResolver.Call data = getItem(position);
			
			if( data != null ) 
			{
				viewDate	= (TextView)row.findViewById(R.id.history_calls_row_textview_date);
				imageView 	= (ImageView)row.findViewById(R.id.history_details_calls_row_imageview_type);
			
				// call type: 1 incoming, 2 outgoing, 3 missed
				switch(data.Type)
				{
				// Types other than 1, 2 and 3 show no icon, so a recycled row drops the previous
				// call's icon.
				case 1:
					imageView.setImageResource(R.drawable.history_calltypes_incoming);
					break;
				
				case 2:
					imageView.setImageResource(R.drawable.history_calltypes_outgoing);
					break;
					
				case 3:
					imageView.setImageResource(R.drawable.history_calltypes_missed);
					break;
					
				default:
					imageView.setImageDrawable(null);
					break;
				}
				// The date and time are formatted in the medium style of the default locale, so
				// the text depends on the device settings.
				viewDate.setText ( DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(data.Date));
			}
			
			return row;
		}
	}
}
