/*
 * Shows the grouped call history in a list and lets the user open a details screen, start a quick
 * contact action or delete a group of calls. The list is fetched from the app's phone data control
 * on every resume and again whenever the CALL_LOG_CHANGED broadcast arrives, and each non-null
 * fetch is shown through a newly built CallLogAdapter. Edit mode lives in mEditing and is toggled
 * by the wrench title-bar handler; because the adapter copies the flag when it is built, each
 * toggle builds a new adapter through fillView. Row taps go through onDetailsClicked,
 * onDetailsLongClicked and onNextClicked, which choose an action from the edit mode and the
 * application type.
 */
package com.symemex;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;

public class HistoryActivity extends MobileApplicationActivity
{
	private ImageButton			mImageButtonSms;
	ProgressDialog				m_cProgressDialog			= null;
	/**
	 * Result of the latest fetch, possibly null; the wrench handler rebuilds the list from
	 * whatever it holds at that moment.
	 */
	ArrayList<PhoneDataControl.HistorySequenceCallElement>	mHistorySequenceCallElementList		= null;
	private ListView			lv;
	/**
	 * When true, rows show the remove icon instead of the arrow icon, and tapping it or
	 * long-pressing a row deletes instead of navigating.
	 */
	private boolean				mEditing;
	private TabControl.TitleBarHandler		mSearchHandler				= new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked()
		{
			return false;
		};
	};

	/**
	 * Toggles edit mode and rebuilds the rows; it returns true when entering edit mode and false
	 * when leaving it.
	 */
	private TabControl.TitleBarHandler		mWrenchHandler				= new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked()
		{
			boolean result = true;

			if (mEditing == false)
			{
				mEditing = true;
				fillView(mHistorySequenceCallElementList, mEditing);
			}
			else
			{
				mEditing = false;
				// On leaving edit mode the tab control is told this handler has finished before
				// the rows are rebuilt without remove icons.
				getApp().mTabControl.OnClickHandlerFinished(this);
				fillView(mHistorySequenceCallElementList, mEditing);
				result = false;
			}

			return result;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.layout_history);

		mEditing = false;

		mImageButtonSms = (ImageButton) findViewById(R.id.ImageButtonHistoryMessages);
		// Returns RESULT_OK to the caller and closes this screen.
		mImageButtonSms.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// TODO: use flags;
				setResult(RESULT_OK);
				finish();
			}
		});

		lv = (ListView) findViewById(R.id.ListViewHistory);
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

		// Refetched on every resume so calls made while the screen was hidden appear.
		mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();

		Debug.Trace(this, "onResume - mHistorySequenceCallElementList.size=%d",
				mHistorySequenceCallElementList == null ? -1 : mHistorySequenceCallElementList.size());

		// A null fetch leaves the previous adapter on screen.
		if (mHistorySequenceCallElementList != null)
		{
			fillView(mHistorySequenceCallElementList, mEditing);
		}
	}

	@Override
	protected void updateTitleBar(TabControl tabControl)
	{
		// The wrench shows as Active while editing and Enabled otherwise; the second title-bar
		// slot is disabled and has no handler.
		tabControl.SetTitleBar(
		TabControl.ETitleBarIcon.Wrench, mEditing ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled, mWrenchHandler,
				TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null);
	}

	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	Object				mResolveSync	= new Object();
	CallLogResolver.AsyncResolveRequest	mAsyncResolveRequest = null;

	/**
	 * A new adapter is needed each time because CallLogAdapter fixes the edit flag and the section
	 * labels in its constructor.
	 */
	private void fillView(ArrayList<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, boolean editing)
	{
		CallLogAdapter cAdapter = new CallLogAdapter(this, R.layout.history_calls_row, historySequenceCallElementList, editing);
		lv.setAdapter(cAdapter);
	}

	/**
	 * Reached from the visible row icon and from a long press. Outside edit mode SipGo builds get
	 * the quick action and other builds the details screen, while onDetailsClicked uses the
	 * opposite mapping, so the icon and the row body always lead to different actions.
	 */
	private void onNextClicked(List<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		if (mEditing)
		{
			deleteHistoryDetails(historySequenceCallElementList, v, position);
		}
		else
		{
			if (getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.SipGo)
			{
				startQuickAction(historySequenceCallElementList, v, position);
			}
			else
			{
				showHistoryDetails(historySequenceCallElementList, v, position);
			}
		}
	}

	protected void onDetailsLongClicked(List<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		onNextClicked(historySequenceCallElementList, v, position);
	}

	protected void onDetailsClicked(List<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		// Same choice as onNextClicked with the two actions swapped.
		if (getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.SipGo)
		{
			showHistoryDetails(historySequenceCallElementList, v, position);
		}
		else
		{
			startQuickAction(historySequenceCallElementList, v, position);
		}
	}

	protected void startQuickAction(List<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		// Editing rows never open the popup.
		if (!mEditing && historySequenceCallElementList != null)
		{
			PhoneDataControl.HistorySequenceCallElement seq = historySequenceCallElementList.get(position);
			// Entries whose number is "-1" or "-2" get no quick action.
			if (seq.mNumber.contentEquals("-1") || seq.mNumber.contentEquals("-2"))
			{
				return;
			}
			final QuickContactAction qc = new QuickContactAction(this, seq.mNumber, seq.mName, v);
			qc.drawQuickAction();
		}
	}

	protected void deleteHistoryDetails(List<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		// @ToDo: add alertDialog: are you sure to delete BlaBlaBla??
		if ((historySequenceCallElementList != null) && (historySequenceCallElementList.get(position) != null))
		{
			// Named and unnamed entries are deleted the same way: every call from the entry's
			// number between its mMinDate and mMaxDate, so the whole grouped row is removed.
			if (historySequenceCallElementList.get(position).mName == null || historySequenceCallElementList.get(position).mName.length() == 0)
			{
				getApp().mPhoneDataControl.deleteAllCallsFrom(historySequenceCallElementList.get(position).mNumber,
						historySequenceCallElementList.get(position).mMinDate, historySequenceCallElementList.get(position).mMaxDate);
			}
			else
			{

				getApp().mPhoneDataControl.deleteAllCallsFrom(historySequenceCallElementList.get(position).mNumber,
						historySequenceCallElementList.get(position).mMinDate, historySequenceCallElementList.get(position).mMaxDate);
			}
		}

	}

	protected void showHistoryDetails(List<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		if (historySequenceCallElementList != null)
		{
			// here how to load the next tab
			Intent intent = new Intent(getParent(), HistoryDetailsCallsActivity.class);
			// The details screen is opened inside the parent tab group through startChildActivity
			// rather than as a separate activity, so the parent must be a TabGroupActivity or the
			// cast fails; it receives the entry's name and number as the extras "name" and
			// "number".
			intent.putExtra("name", historySequenceCallElementList.get(position).mName);
			intent.putExtra("number", historySequenceCallElementList.get(position).mNumber);
			((TabGroupActivity) getParent()).startChildActivity("HistoryDetailsCallsActivity", intent);
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		// Refetches and rebuilds exactly as onResume does, keeping the current edit mode.
		broadcastSubscription.Add("com.symemex.BroadCastId.CALL_LOG_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();

				Debug.Trace(this, "IntentReceiver - mHistorySequenceCallElementList.size=%d",
						mHistorySequenceCallElementList == null ? -1 : mHistorySequenceCallElementList.size());

				if (mHistorySequenceCallElementList != null)
				{
					fillView(mHistorySequenceCallElementList, mEditing);
				}
			}
		});
	}

	/**
	 * Binds history entries to rows. Edit mode and the date section labels are fixed when the
	 * adapter is built, and each row's listeners report its position back to the activity's click
	 * methods.
	 */
	public class CallLogAdapter extends ArrayAdapter<PhoneDataControl.HistorySequenceCallElement>
	{
		private int									rowResourceId;
		private List<PhoneDataControl.HistorySequenceCallElement>	historySequenceCallElementList;
		private TextView							viewName, viewNumber, viewDate;
		private ImageView							imageViewRemove, imageViewVerder;
		private boolean								editing;
		/**
		 * Maps a list position to the section header shown above that row; it holds at most three
		 * entries, for today, yesterday and older.
		 */
		private HashMap<Integer, String>			HistorySortLabel	= new HashMap<Integer, String>();
		private String							lastName;

		public CallLogAdapter(Context context, int rowResourceId, List<PhoneDataControl.HistorySequenceCallElement> objects, boolean editing)
		{
			super(context, rowResourceId, objects);
			this.rowResourceId = rowResourceId;
			historySequenceCallElementList = objects;
			this.editing = editing;
			
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sort_history))
			{
				// Each of the today and yesterday labels is placed only on the first matching
				// entry.
				boolean LabelTodayHasBeenSet=false;
				boolean LabelYesterdayHasBeenSet=false;
				int pos = 0;
				{
					GregorianCalendar Calendar = new GregorianCalendar();

					// Packs a day into one comparable int as year*10000 + zero-based month*100 +
					// day, so month index 2 and day 5 give year*10000 + 205.
					int normalizedToday = (Calendar.get(Calendar.YEAR) * 10000) + (Calendar.get(Calendar.MONTH)*100) + (Calendar.get(Calendar.DAY_OF_MONTH)); /* Calendar has months 0 based */
					// GregorianCalendar rolls the month and year back as needed, so the first day
					// of a month yields the last day of the previous month.
					Calendar.add(Calendar.DAY_OF_MONTH, -1);
					int normalizedYesterday = (Calendar.get(Calendar.YEAR) * 10000) + (Calendar.get(Calendar.MONTH)*100) + (Calendar.get(Calendar.DAY_OF_MONTH)); /* Calendar has months 0 based */
	
					// Example: for entries dated today, today, yesterday, older, older the labels
					// land on positions 0, 2 and 3, and the loop stops at position 3.
					for (PhoneDataControl.HistorySequenceCallElement listItem : historySequenceCallElementList)
					{
						if (listItem != null)
						{
							
							if (listItem.mMaxDate != null)
							{
								// Date.getYear counts from 1900 and getMonth is zero-based,
								// matching the Calendar values above, so the packed ints compare
								// directly.
								int normalizedCallEnded = ((listItem.mMaxDate.getYear()+1900) * 10000) + (listItem.mMaxDate.getMonth()*100) + (listItem.mMaxDate.getDate()); /* Date has months 0 based */

								if (normalizedCallEnded == normalizedToday)
								{
									if (!LabelTodayHasBeenSet)
									{
									HistorySortLabel.put(pos, getResources().getString(R.string.HistoryActivity_today));
									LabelTodayHasBeenSet = true; 
									}
								}
								else if (normalizedCallEnded == normalizedYesterday)
								{
									if (!LabelYesterdayHasBeenSet)
									{
									HistorySortLabel.put(pos, getResources().getString(R.string.HistoryActivity_yesterday));
									LabelYesterdayHasBeenSet = true;
									}
								}
								else
								{
									/* only the first older entry gets a label; stop here */ 
									HistorySortLabel.put(pos, getResources().getString(R.string.HistoryActivity_older));
									// Entries after the first older one receive no label, even
									// ones dated today or yesterday.
									break;
								}
							}
						}
						// Incremented for null entries and entries without a date too, so keys
						// stay equal to adapter positions.
						++pos;
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			// Reads the adapter's own list reference, so a null list gives an empty view instead
			// of an exception.
			return historySequenceCallElementList == null ? 0 : historySequenceCallElementList.size();
		}

		@Override
		public PhoneDataControl.HistorySequenceCallElement getItem(int index)
		{
			return historySequenceCallElementList == null ? null : historySequenceCallElementList.get(index);
		}

		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Rows are reused, so each branch below sets visibility and listeners explicitly to
			// clear state left by the row's previous entry.
			View row = convertView;
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowResourceId, parent, false);
			}
			
			PhoneDataControl.HistorySequenceCallElement historySequenceCallElement = getItem(position);
			if (historySequenceCallElement != null)
			{
				viewName = (TextView) row.findViewById(R.id.history_calls_row_textview_contact);
				viewNumber = (TextView) row.findViewById(R.id.history_calls_row_textview_number);
				viewDate = (TextView) row.findViewById(R.id.history_calls_row_textview_date);
				imageViewRemove = (ImageView) row.findViewById(R.id.history_calls_row_imageview_remove);
				imageViewVerder = (ImageView) row.findViewById((R.id.history_calls_row_imageview_verder));
				LinearLayout pr_info = (LinearLayout) row.findViewById(R.id.pr_info);

				// Listeners capture this call's position, which indexes the full list handed to
				// the activity.
				pr_info.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onDetailsClicked(historySequenceCallElementList, v, position);
					}
				});
				pr_info.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						onDetailsLongClicked(historySequenceCallElementList, v, position);
						// Consumed, so no regular click follows the long press.
						return true;
					}
				});

				if (editing)
				{
					imageViewRemove.setVisibility(View.VISIBLE);
					imageViewVerder.setVisibility(View.GONE);

					imageViewRemove.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onNextClicked(historySequenceCallElementList, v, position);
						}
					});

					// Replaces any listener a reused row kept from the other mode, so the hidden
					// icon does nothing.
					imageViewVerder.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
						}
					});
				}
				else
				{
					imageViewRemove.setVisibility(View.GONE);
					imageViewVerder.setVisibility(View.VISIBLE);
					imageViewVerder.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onNextClicked(historySequenceCallElementList, v, position);
						}
					});
					imageViewRemove.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
						}
					});
				}

				if (historySequenceCallElement.mCount > 1)
				{
					// Grouped entries show their size, such as "name (3)" for three calls.
					viewName.setText(String.format("%s (%d)", historySequenceCallElement.mName, historySequenceCallElement.mCount));
				}
				else
				{
					viewName.setText(historySequenceCallElement.mName);
				}
				viewNumber.setText(historySequenceCallElement.mNumber);

				// don't show number when it is "Private" or when it is the name
				if ((historySequenceCallElement.mName.compareTo(historySequenceCallElement.mNumber) != 0)
						&& (historySequenceCallElement.mName.compareTo("Private") != 0))
				{
					viewNumber.setVisibility(View.VISIBLE);
				}
				else
				{
					viewNumber.setVisibility(View.GONE);
				}
				viewDate.setText(DateFormat.format("dd-MMM-yyyy kk:mm", historySequenceCallElement.mMaxDate));
				
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_historyAvatars))
				{
					ImageView ivAvator = (ImageView) row.findViewById(getResources().getIdentifier("ImageHistoryAvator", "id", getPackageName()));
					// A bitmap found once is stored on the entry, so later binds of the same entry
					// skip the contact lookup.
					if (historySequenceCallElement.mAvatar == null)
					{

						ContactsControl.Match match = getApp().mPhoneDataControl.GetMatch(historySequenceCallElement.mNumber);
						if (match != null)
						{
							if (match.Picture != null)
							{
								ivAvator.setImageBitmap(match.Picture);
								historySequenceCallElement.mAvatar = match.Picture;
							}
							else
							{
								// No picture: one of six placeholder drawables is chosen by
								// position, e.g. position 8 uses contact_foto_blank2; placeholders
								// are not stored, so the lookup repeats on every bind.
								int newId = getResources().getIdentifier("contact_foto_blank" + position % 6, "drawable", getPackageName());
								ivAvator.setImageResource(newId);
							}
						}
						else
						{
							int newId = getResources().getIdentifier("contact_foto_blank" + position % 6, "drawable", getPackageName());
							ivAvator.setImageResource(newId);
						}
					}
					else
					{
						ivAvator.setImageBitmap(historySequenceCallElement.mAvatar);
					}
					ivAvator.setVisibility(View.VISIBLE);
				}

				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_historyTypes))
				{
					ImageView ivFirstCallType = (ImageView) row.findViewById(getResources().getIdentifier("history_calls_type_first", "id", getPackageName()));
					ImageView ivSecondCallType = (ImageView) row.findViewById(getResources().getIdentifier("history_calls_type_second", "id",
							getPackageName()));
					ImageView ivThirthCallType = (ImageView) row.findViewById(getResources().getIdentifier("history_calls_type_thirth", "id",
							getPackageName()));

					// At least one
					if (historySequenceCallElement.mCount > 0)
					{
						// mType is read from index mCount downward: with mCount 3 the three icons
						// come from mType.get(3), get(2) and get(1), and the resource name is
						// "history_calltypes_" followed by that value.
						ivFirstCallType
								.setImageResource(getResources().getIdentifier(
										"history_calltypes_" + String.valueOf(historySequenceCallElement.mType.get(historySequenceCallElement.mCount)), "drawable",
										getPackageName()));
						ivFirstCallType.setVisibility(View.VISIBLE);
						// The later icons are hidden first and shown again only by the checks
						// below, so a reused row never keeps icons for calls this entry lacks.
						ivSecondCallType.setVisibility(View.GONE);
						ivThirthCallType.setVisibility(View.GONE);
					}
					if (historySequenceCallElement.mCount > 1)
					{
						ivSecondCallType.setImageResource(getResources().getIdentifier(
								"history_calltypes_" + String.valueOf(historySequenceCallElement.mType.get(historySequenceCallElement.mCount - 1)), "drawable",
								getPackageName()));
						ivSecondCallType.setVisibility(View.VISIBLE);
						ivThirthCallType.setVisibility(View.GONE);
					}
					if (historySequenceCallElement.mCount > 2)
					{
						ivThirthCallType.setImageResource(getResources().getIdentifier(
								"history_calltypes_" + String.valueOf(historySequenceCallElement.mType.get(historySequenceCallElement.mCount - 2)), "drawable",
								getPackageName()));
						ivThirthCallType.setVisibility(View.VISIBLE);
					}
				}
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sort_history))
				{
					TableRow trSpacer = (TableRow)row.findViewById(getResources().getIdentifier("HistorySortLabelSpacer", "id", getPackageName()));
					TextView tvLabel = (TextView)row.findViewById(getResources().getIdentifier("TextViewHistorySortLabel", "id", getPackageName()));
					
					// Labels are keyed by position, so only the first row of each section shows a
					// header and its spacer.
					if (HistorySortLabel.containsKey(position))
					{
						tvLabel.setVisibility(View.VISIBLE);
						tvLabel.setText(HistorySortLabel.get(position));
						trSpacer.setVisibility(View.VISIBLE);
					}
					else
					{
						tvLabel.setVisibility(View.GONE);
						trSpacer.setVisibility(View.GONE);
					}
				}
			}

			return row;
		}
	}
}
