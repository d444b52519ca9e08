/*
 * Shows one SMS conversation with a composer: the recipient field and contact-hint list build the
 * recipient set, and the send button parses that field, sends, and switches to a header naming the
 * conversation. updateView and the SMSBNR_LOADED broadcast both load history for the current
 * mRecipientList and rebuild the list through fillView, whose SmsLogAdapter draws sent and
 * received bubbles with status icons and emoticon images from SimleyParser. Typing in the
 * recipient field starts a contact-hint query, and checkCurrentQuery shows its results when the
 * CONTACT_HINTS broadcast arrives or on resume. Unsent text is stored per recipient numbers in
 * general settings and restored in onCreate; orientation control is active only between onResume
 * and onPause, going fullscreen without tabs in landscape.
 */
package com.symemex;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.CommunicationControl.ContactNumber;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PhoneAddress;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.SmsStorage.Sms;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.TitleBarHandler;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.VCCBError;

public class HistoryDetailsSmsActivity extends MobileApplicationActivity {

	TextView mTextViewHeader;
	EditText mEditTextRecipient;
	TextView mTextViewSmsCounter;
	EditText mEditTextText;
	Button mButtonSend;

	/**
	 * Edit mode, toggled by the wrench button; while true, SmsLogAdapter shows a remove icon on
	 * each row and a row click deletes that message.
	 */
	private boolean mEditing;

	ProgressDialog m_cProgressDialog = null;
	/**
	 * Recipients of the current conversation; null until the first setRecipient, and hasRecipient
	 * treats null and empty alike. Its order decides the draft key built in rememberConceptText.
	 */
	ArrayList<ContactNumber> mRecipientList = null;
	/**
	 * Set at the first send and then kept; history queries pass it only when there is more than
	 * one recipient.
	 */
	Date mRecipientSendDate = null;
	/**
	 * True only between startOrientationControl and stopOrientationControl; onOrientationChanged
	 * does nothing otherwise.
	 */
	private boolean mOrientationCanBeChanged = false;
	
	private OrientationEventListener myOrientationListener = null;
	
	/**
	 * Comma or semicolon separate recipients in the recipient field; both are treated as commas
	 * when finding the last entry.
	 */
	final String validDelimitersRegularExpression = "[,;]";
	
	/**
	 * Last orientation passed to onOrientationChanged, so the sensor listener acts only on a
	 * change of state rather than on every reading.
	 */
	private boolean currentlyPortrait = true;
	
	/**
	 * History for mRecipientList; the row click handlers index it by list position, so it must be
	 * the same list given to the adapter in fillView.
	 */
	ArrayList<Sms> mSmsElementList = null;
	private ListView lv;

	private boolean hasRecipient() {
		return (mRecipientList != null && mRecipientList.size() > 0);
	}

	/**
	 * Appends without checking for duplicates; callers that rebuild the set clear the list first,
	 * as the send handler does.
	 */
	private void setRecipient(final String bnr, final String fullName) {
		if (mRecipientList == null) {
			mRecipientList = new ArrayList<ContactNumber>();
		}
		mRecipientList.add(new ContactNumber(fullName, bnr));
	}

	/**
	 * The search icon is shown disabled in updateTitleBar, and this handler reports a click as not
	 * handled.
	 */
	private TitleBarHandler mSearchHandler = new TitleBarHandler() {
		@Override
		public boolean onClicked() {
			return false;
		}
	};

	/**
	 * Toggles edit mode and rebuilds the list so rows show or hide their remove icon. Entering
	 * returns true; leaving also tells the tab control the handler is finished and returns false.
	 */
	private TitleBarHandler mWrenchHandler = new TitleBarHandler() {
		@Override
		public boolean onClicked() {
			if (!mEditing) {
				mEditing = true;
				fillView(mSmsElementList, mEditing);
				return true;
			} else {
				mEditing = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
				fillView(mSmsElementList, mEditing);
				return false;
			}
		}
	};

	private ListView mListViewContacts;
	
	/**
	 * Portrait requests portrait, flips the fullscreen bit with XOR (so the bit set by landscape
	 * is cleared) and shows tabs; landscape requests landscape, sets fullscreen and hides tabs.
	 * The changed attributes are written back with setAttributes so the window applies the flag
	 * change.
	 */
	private void onOrientationChanged(boolean currentlyPortrait) {
		if(mOrientationCanBeChanged) {
			WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
			
			if(currentlyPortrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
				lAttrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getApp().mTabControl.SetTabsVisibility(true);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getApp().mTabControl.SetTabsVisibility(false);
			}

		    getWindow().setAttributes(lAttrs);			
			
		}
	}
	
	/**
	 * Called from onResume: resets to portrait with tabs before enabling the sensor listener, so
	 * the first landscape reading counts as a change.
	 */
	private void startOrientationControl() { 		
		mOrientationCanBeChanged = true;		
		currentlyPortrait = true;			
		getApp().mTabControl.SetTabsVisibility(true);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		myOrientationListener.enable();
	}
	
	/**
	 * Called from onPause: disables the listener first so no late reading re-enters
	 * onOrientationChanged, then leaves the window in portrait, not fullscreen and with tabs
	 * shown.
	 */
	private void stopOrientationControl() {		
		mOrientationCanBeChanged = false;		
		myOrientationListener.disable();		
		currentlyPortrait = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getApp().mTabControl.SetTabsVisibility(true);
	}
	
	/**
	 * Values outside 0 to 360 count as portrait, as does anything outside the open interval 130 to
	 * 310 degrees. For example 90 gives true and 200 gives false; 130 and 310 themselves count as
	 * portrait.
	 */
	private boolean isPortrait(int orientation) {
		return (orientation < 0 || orientation > 360 ||
				(orientation > 130 && orientation < 310) == false);
		
	}
	
	/**
	 * Multiplies dips by the display density and rounds to whole pixels; 40 dips at density 1.5
	 * gives 60.
	 */
	int getPixelsFromDips(float dips)
	{
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return Math.round(dips * scale);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_history_sms);
		mListViewContacts = (ListView) findViewById(R.id.layout_history_sms_contacts_list);

		// Created here but enabled only in startOrientationControl; it calls onOrientationChanged
		// only when isPortrait differs from currentlyPortrait.
		myOrientationListener = new OrientationEventListener(this) {
			public void onOrientationChanged(int degree) {							
				// Readings outside 0 to 360 are ignored, which covers the listener's
				// unknown-orientation value of -1.
				if(degree >=0 && degree <= 360) {
					if (isPortrait(degree))  {
						if(currentlyPortrait == false) {
							currentlyPortrait = true;
							// The outer method is named explicitly because the listener's own
							// onOrientationChanged(int) would otherwise shadow it.
							HistoryDetailsSmsActivity.this.onOrientationChanged(currentlyPortrait);
						}						
					}
					else {
						if(currentlyPortrait) {
							currentlyPortrait = false;
							HistoryDetailsSmsActivity.this.onOrientationChanged(currentlyPortrait);
						}				
					}
				}
			}
		};
		
		mTextViewHeader = (TextView) findViewById(R.id.layout_history_sms_textview_top_name);

		mEditTextText = (EditText) findViewById(R.id.layout_history_sms_edittext_text);
		// Every edit of the message recounts characters and parts through UpdateSmscounter.
		mEditTextText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				UpdateSmscounter();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// Focus changes resize both fields through autoSizeEditText, showing the keyboard when
		// focus is gained and hiding it when it is lost.
		mEditTextText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				autoSizeEditText();
				if(hasFocus) {
				    InputMethodManager  imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.showSoftInput(mEditTextText, InputMethodManager.SHOW_IMPLICIT);				
				}
				else {
				    InputMethodManager  imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(mEditTextRecipient.getWindowToken(), 0);				
				}
			}
		});
		
		mEditTextRecipient = (EditText) findViewById(R.id.layout_history_sms_edittext_recipient);
		mEditTextRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				autoSizeEditText();
				if(hasFocus) {
				    InputMethodManager  imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.showSoftInput(mEditTextRecipient, InputMethodManager.SHOW_IMPLICIT);				
				}
				else {
				    InputMethodManager  imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(mEditTextRecipient.getWindowToken(), 0);				
				}
			}
		});
		mEditTextRecipient.addTextChangedListener(new TextWatcher() {

			// Only the entry after the last comma or semicolon is used as the hint query. For 'Ann
			// <0123>;Bo' the query is 'Bo'; empty text, or text ending with a delimiter, gives an
			// empty query and updateContactSelection hides the hint list.
			public void afterTextChanged(Editable s) {
				// query contact hints for the text after the last delimiter
				int iLastDelimiter = s.toString()
						.replaceAll(
								Pattern.compile(validDelimitersRegularExpression)
										.toString(), ",").lastIndexOf(",");
				if (iLastDelimiter == -1) {
					updateContactSelection(s.toString());
				} else {
					// A delimiter as the last character leaves nothing after it, so the empty
					// query is used instead of a substring.
					if (iLastDelimiter < s.toString().length() - 1) {
						updateContactSelection(s.toString().substring(
								iLastDelimiter + 1));
					} else {
						updateContactSelection("");
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		mTextViewSmsCounter = (TextView) findViewById(R.id.layout_history_sms_textview_counter);

		mEditing = false;

		mButtonSend = (Button) findViewById(R.id.layout_history_sms_button_send);
		// Checks permission, then non-empty text, then at least one parsed recipient; each failure
		// after the permission check shows a toast. The keyboard is hidden at the end in every
		// case.
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {

				if (getApp().mUserControl
						.IsUserPermittedTo(UserControl.EPermission.SendMessage))
				{
					if (mEditTextText.getText().toString().length() > 0) {
						// The recipient set is rebuilt from the text field on every send, so edits
						// to that field replace earlier recipients.
						if (mRecipientList != null)
							mRecipientList.clear();
				
						ArrayList<ContactNumber> recipients = getRecipients();
						
						if (recipients.size() > 0) {

							// Taken once at the first send; later sends keep the earlier date.
							if (mRecipientSendDate == null)
								mRecipientSendDate = new Date();

							// The message text is cleared only when sending reports eNoError; on
							// any other result it stays in the field, while the recipients below
							// are still stored.
							if (getRunningApp().mCommunicationControl.SendSms(
									recipients,
									mEditTextText.getText().toString()) == VCCBError.eNoError) {
								mEditTextText.setText("");
							}

							// Recipients are stored whatever the send result, so updateView
							// switches to the conversation header either way.
							for(ContactNumber recipient: recipients)
								setRecipient(recipient.PhoneNumber,recipient
									.Name);

							// Saves the draft under the new recipient key; after a successful send
							// that draft is the now-empty text.
							rememberConceptText();
							
							autoSizeEditText();
							
							updateView();
						} else {
							getApp().mUserControl.PopupToast(
									getResources().getString(
											R.string.HistoryDetailsSmsActivity_NoRecipient),
									8000);
						}
					} else {
						getApp().mUserControl.PopupToast(
								getResources().getString(
										R.string.HistoryDetailsSmsActivity_NoMessage),
								8000);
					}
				}

				InputMethodManager  imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(mEditTextText.getWindowToken(), 0);
			}
		});

		// get any text
		String s = getIntent().getStringExtra("msg");
		// A non-empty 'msg' extra prefills the message; an empty or missing one leaves the field
		// alone.
		if (s != null && s.contentEquals("") == false) {
			mEditTextText.setText(s);
			
			autoSizeEditText();
		}

		// Unless the intent is marked new, the conversation opens on the 'number' and 'name'
		// extras, and a stored draft for that number replaces any 'msg' text set above.
		if (getIntent().getBooleanExtra("new", false) == false) {
			setRecipient(getIntent().getStringExtra("number"), getIntent()
					.getStringExtra("name"));
			
			// restore
			restoreConceptText();
		}
		
		// Positions index mHintedContactNumbers directly, as the hint adapter is built on that
		// same list. Choosing a hint rewrites the recipient field, cancels any pending query and
		// hides the list; addRecipient leaves the field ending in a comma, so its text watcher
		// also asks for an empty query.
		mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mHintedContactNumbers != null && mHintedContactNumbers.size() >= position - 1 )
				{
					CommunicationControl.ContactNumber contactNumber = mHintedContactNumbers.get(position);
					
					if(contactNumber != null)
					{			
						addRecipient(contactNumber);
						cancelAnyCurrentQuery();				
						mListViewContacts.setVisibility(View.GONE);
					}
				}
			}			
		});	
	}

	/**
	 * Replaces the partial entry after the last delimiter with the chosen contact and ends with a
	 * comma, ready for the next entry. For 'Ann <0123>;Bo' and Bob at 0456 the field becomes 'Ann
	 * <0123>,Bob <0456>,', since semicolons in the kept part become commas. A contact with an
	 * empty name is written as the bare number.
	 */
	void addRecipient(ContactNumber contactNumber)
	{				
		String editTextRecipient = mEditTextRecipient.getText()
		.toString().replaceAll("[,;]", ",");

		int lastDelimiter = editTextRecipient.lastIndexOf(",");
		if (lastDelimiter == -1) {
			editTextRecipient = "";
		} else {
			editTextRecipient = editTextRecipient.substring(0,
					lastDelimiter + 1);
		}
		
		StringBuilder recipient = new StringBuilder(editTextRecipient);
		
		if(recipient.length() > 0 && recipient.toString().endsWith(",") == false)
			recipient.append(",");
		
		if(contactNumber.Name.length() == 0)
			recipient.append(String
				.format(
						"%s,",
						contactNumber.PhoneNumber));
		else
			recipient.append(String
			.format(
					"%s <%s>,",
					contactNumber.Name,
					contactNumber.PhoneNumber));
						
		

		mEditTextRecipient.setText(recipient
				.toString());
		mEditTextRecipient
				.setSelection(mEditTextRecipient.length());
	}
	
	/**
	 * Each comma- or semicolon-separated entry is either a bare number, kept only when longer than
	 * 3 characters, or 'Name <number>', where the text between the brackets must be longer than 3
	 * characters. Only the whole string is trimmed, so spaces around a bare entry count toward its
	 * length and stay in the number. For 'Bob <0456>,112' the result holds only Bob with 0456.
	 */
	ArrayList<ContactNumber> getRecipients() {
		String recipientString = mEditTextRecipient.getText().toString();
		ArrayList<ContactNumber> recipients = new ArrayList<ContactNumber>();
		String[] splittedRecipients = recipientString
				.trim()
				.split(Pattern.compile(validDelimitersRegularExpression).toString());
		for (String recipient : splittedRecipients) {
			final int iStartNumber = recipient.indexOf("<");

			if (iStartNumber == -1) {
				// normal number
				if (recipient.length() > 3)
					recipients.add(new ContactNumber("", recipient));
			} else {
				final int iEndNumber = recipient.indexOf(">");
				// An entry with '<' but no '>' after it is dropped.
				if (iEndNumber != -1 && iEndNumber >= iStartNumber) {
					if (recipient.substring(iStartNumber + 1,
							iEndNumber).length() > 3) {
						// A name is kept, trimmed, only when '<' is past index 1; a one-character
						// name as in 'B<0456>' gives an empty name.
						if (iStartNumber > 1)
							recipients.add(new ContactNumber(recipient
									.substring(0, iStartNumber).trim(),
									recipient.substring(
											iStartNumber + 1, iEndNumber)));
						else
							recipients.add(new ContactNumber("", recipient
									.substring(iStartNumber + 1,
											iEndNumber)));

					}

				}
			}

		}
		return recipients;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onPause() {
		super.onPause();
		stopOrientationControl();
	}

	/**
	 * Order: orientation control on, view refreshed from mRecipientList, any hint query that
	 * finished while paused shown, then fields sized for the current focus.
	 */
	@Override
	public void onResume() {
		super.onResume();

		startOrientationControl();
		
		updateView();
		
		checkCurrentQuery();
		
		autoSizeEditText();
	}
	
	/**
	 * The focused field wraps its content and an unfocused one is fixed at 40 dips; both fill the
	 * width. The recipient field gets fresh params that carry no rules or margins.
	 */
	private void autoSizeEditText() {		
		if(mEditTextRecipient.hasFocus()) {
			
			mEditTextRecipient.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));			
		}
		else {
		    mEditTextRecipient.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getPixelsFromDips(40)));			
			
		}
			    
		RelativeLayout.LayoutParams lp = null;
		
		if(mEditTextText.hasFocus()) {
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);						
		}
		else {
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getPixelsFromDips(40));
	    }
		
		// New LayoutParams discard the layout's own rules, so position and margins are set again
		// here.
		lp.addRule(RelativeLayout.BELOW, R.id.layout_history_sms_textview_counter);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	    // Margins of 2 dips left and 72 dips right; at density 2 that is 4 and 144 pixels.
	    lp.setMargins(getPixelsFromDips(2), 0, getPixelsFromDips(72), 0);	    
	    
		mEditTextText.setLayoutParams(lp);
			}
	
	/**
	 * With recipients, writes them back to the recipient field comma-joined as 'Name <number>' or
	 * the bare number, shows the 'To' header in place of that field, and reloads history. The send
	 * date is passed only when there is more than one address, so a single recipient's history is
	 * requested with null. Without recipients, only the field is shown.
	 */
	private void updateView() {
		if (hasRecipient()) {
			ArrayList<PhoneAddress> phoneAddresses = new ArrayList<PhoneAddress>();

			if (mRecipientList != null && mRecipientList.size() > 0) {
				StringBuilder toString = new StringBuilder();

				for (ContactNumber cn : mRecipientList) {
					if (toString.length() > 0)
						toString.append(",");
					if (cn.Name != null && cn.Name.length() > 0) {
						toString.append(cn.Name);
						if (cn.PhoneNumber != null
								&& cn.PhoneNumber.length() > 0)
							toString.append(String.format(" <%s>",
									cn.PhoneNumber));
					} else if (cn.PhoneNumber != null
							&& cn.PhoneNumber.length() > 0)
						toString.append(String.format("%s", cn.PhoneNumber));

					// An address is added for each recipient even when its number is null or
					// empty.
					phoneAddresses.add(new PhoneAddress(cn.PhoneNumber));
				}

				mEditTextRecipient.setText(toString.toString());
				mTextViewHeader.setText(String.format(getResources().getString(
						R.string.HistoryDetailsSmsActivity_To), toString
						.toString()));

			}

			mSmsElementList = getApp().mPhoneDataControl.getSmsHistory(
					phoneAddresses.size() > 1 ? mRecipientSendDate : null,
					phoneAddresses);
			
			fillView(mSmsElementList, mEditing);

			mTextViewHeader.setVisibility(View.VISIBLE);

			mEditTextRecipient.setVisibility(View.INVISIBLE);
		} else {
			mTextViewHeader.setVisibility(View.INVISIBLE);
			mEditTextRecipient.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Search is always disabled; the wrench shows Active in edit mode and Enabled otherwise, and
	 * both icons route to the handlers above.
	 */
	@Override
	protected void updateTitleBar(TabControl tabControl) {
		tabControl.SetTitleBar(TabControl.ETitleBarIcon.MagnifyingGlass,
				TabControl.BarElementState.Disabled, mSearchHandler, TabControl.ETitleBarIcon.Wrench,
				mEditing ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled,
				mWrenchHandler);
	}

	/**
	 * Saves the draft when the activity is destroyed; nothing is saved if there are no recipients.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		rememberConceptText();
	}
	
	/**
	 * Stores the message text under 'ConceptTxt_' plus every recipient number joined with no
	 * separator; numbers 0123 and 0456 give 'ConceptTxt_01230456'. The key depends on order, so
	 * the same recipients in another order map to another draft.
	 */
	private void rememberConceptText() {
		if (mRecipientList != null && mRecipientList.size() > 0) {
			StringBuilder bnrString = new StringBuilder();

			for (ContactNumber cn : mRecipientList) {
				bnrString.append(cn.PhoneNumber);
			}
			
			this.setConceptTextSettings(bnrString.toString(), mEditTextText.getText().toString());			
		}
	}
	
	private void setConceptTextSettings(String bnr, String txt) {
		getApp().mConfigurationControl.SetGeneralSetting(
				"ConceptTxt_" + bnr, txt);
	}

	/**
	 * Returns null when nothing was stored for the key, and restoreConceptText then keeps the
	 * current text.
	 */
	private String getConceptTextSettings(String bnr) {
		return getApp().mConfigurationControl.GetGeneralSetting(
				"ConceptTxt_" + bnr, null);


	}
	/**
	 * Builds the key exactly as rememberConceptText does; any change to one must be matched in the
	 * other, or stored drafts are no longer found.
	 */
	private void restoreConceptText() {
		if (mRecipientList != null && mRecipientList.size() > 0) {
			StringBuilder bnrString = new StringBuilder();

			for (ContactNumber cn : mRecipientList) {
				bnrString.append(cn.PhoneNumber);
			}
			
			String conceptTxt;
			if((conceptTxt = this.getConceptTextSettings(bnrString.toString()))!= null)
				mEditTextText.setText(conceptTxt);			
		}
	}

	/**
	 * One entry per phone number of each hinted contact, rebuilt by checkCurrentQuery and indexed
	 * by the hint list's click handler.
	 */
	private ArrayList<CommunicationControl.ContactNumber> mHintedContactNumbers;

	/**
	 * Builds a new adapter on every call, so edit-mode changes reach every row. Transcript mode
	 * with stack-from-bottom keeps the newest message in view at the bottom. A null list is
	 * allowed; the adapter then reports no rows.
	 */
	private void fillView(ArrayList<Sms> smsElementList, boolean editing) {
		SmsLogAdapter cAdapter = new SmsLogAdapter(this,
				R.layout.history_details_sms_row, smsElementList);
		lv = (ListView) findViewById(R.id.layout_history_sms_listview_sms);
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lv.setStackFromBottom(true);
		lv.setAdapter(cAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row clicks delete only in edit mode, by the message's mBnr and mId; outside edit
				// mode they do nothing.
				if (mEditing && mSmsElementList != null) {
					getApp().mPhoneDataControl.deleteSms(
							mSmsElementList.get(position).mBnr,
							mSmsElementList.get(position).mId);
				}
			}			
		});			

		// A long press offers to reuse the message: Yes copies its text into the composer without
		// sending, and No has no action. Returning true consumes the press so no click follows it.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				if (mSmsElementList != null) {
					final Sms currentSms = mSmsElementList.get(pos);
					getApp()
							.mUserControl
							.ShowAlertDialog(
									getResources()
											.getString(
													R.string.LayoutHistoryDetailsSMS_Resend_Title),
									getResources()
											.getString(
													R.string.LayoutHistoryDetailsSMS_Resend_Question),
									new UserControl.Alert.Button(
											getResources()
													.getString(
															R.string.Global_ButtonTextYes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
														// The setText runs between CLock's myLock and
														// myUnlock, and the finally block releases even if
														// setText throws.
														CLock.getInstance()
																.myLock();
														try {
															mEditTextText
																	.setText(currentSms.mSms);

														} finally {
															CLock.getInstance()
																	.myUnlock();
														}
												}
											}),
									new UserControl.Alert.Button(
											getResources()
													.getString(
															R.string.Global_ButtonTextNo),
											null )
									);
				}
				return true;
			}
		});

	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {

		// On SMSBNR_LOADED, history is reloaded with the same send-date rule as updateView. A null
		// result ends edit mode, empties the list, drops all recipients and brings back the
		// recipient field.
		broadcastSubscription.Add("com.symemex.BroadCastId.SMSBNR_LOADED",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						if (hasRecipient()) {
							ArrayList<PhoneAddress> phoneAddresses = new ArrayList<PhoneAddress>();

							for (ContactNumber cn : mRecipientList) {
								phoneAddresses.add(new PhoneAddress(
										cn.PhoneNumber));
							}

							mSmsElementList = getApp().mPhoneDataControl
									.getSmsHistory(
											phoneAddresses.size() > 1 ? mRecipientSendDate
													: null, phoneAddresses);

							if (mSmsElementList == null) {
								mEditing = false;								
								// fillView with null shows an empty list because SmsLogAdapter
								// counts a null list as zero rows.
								fillView(mSmsElementList, mEditing);
								mRecipientList.clear();

								mTextViewHeader.setVisibility(View.INVISIBLE);
								mEditTextRecipient.setVisibility(View.VISIBLE);
							} else
								fillView(mSmsElementList, mEditing);
						}
					}
				});

		// Hint results that arrive by broadcast are picked up through checkCurrentQuery.
		broadcastSubscription.Add("com.symemex.BroadCastId.CONTACT_HINTS",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						checkCurrentQuery();
					}
				});
	}
	
	/**
	 * At most one hint query is alive, because any earlier one is cancelled first. Null or empty
	 * text only hides the list; otherwise a new query starts, and checkCurrentQuery shows its
	 * result later.
	 */
	protected void updateContactSelection(String string) {
		cancelAnyCurrentQuery();
		
		if(string == null || string.length() == 0 ) {
			mListViewContacts.setVisibility(View.GONE);			
		}
		else {	
			mCurrentQuery = getApp().mPhoneDataControl.beginGetContactHints(string);
		}
	}
	
	private void cancelAnyCurrentQuery() {
		if(mCurrentQuery != null) {
			mCurrentQuery.Cancel();
			mCurrentQuery = null;
		}		
	}
	
	private PhoneDataControl.GetContactHintsQuery mCurrentQuery = null;

	/**
	 * Hides the list first, so a query that is still running or returns nothing leaves it hidden.
	 * A finished query's contacts are flattened into one row per number, so a contact with two
	 * numbers gives two rows with the same name. The query is not cleared here, so a later call
	 * shows the same result again.
	 */
	protected void checkCurrentQuery() {
		
		mListViewContacts.setVisibility(View.GONE);		
		
		if(mCurrentQuery != null && mCurrentQuery.IsDone()) {
			ContactData[] contacts = mCurrentQuery.GetResult();
			
			if(contacts != null && contacts.length > 0) {
				
				mHintedContactNumbers = new ArrayList<ContactNumber>();
				
				for(ContactData data: contacts) {
					String[] nrs = data.getPhoneNumbers();
					for(String nr: nrs) {
						mHintedContactNumbers.add(new ContactNumber(data.getName(), nr));
					}
				}
				
				if(mHintedContactNumbers.size() > 0) {								
					
						// create view
					PhoneAdapter adapter = new PhoneAdapter(HistoryDetailsSmsActivity.this, R.layout.contact_hint_row, mHintedContactNumbers);
								mListViewContacts.setAdapter(adapter);
								mListViewContacts.setVisibility(View.VISIBLE);
							}
						}			
					}
	}
	
	/**
	 * Adapter for hint rows: a recycled row is reused, otherwise contact_hint_row is inflated; the
	 * label gets the name and the text gets the number.
	 */
	private static class PhoneAdapter extends ArrayAdapter<ContactNumber> {
    	private ArrayList<ContactNumber> mItems;		
		Context m_cContext;

		public PhoneAdapter(Context context, int textViewResourceId, ArrayList<ContactNumber> items) {
				super(context, textViewResourceId, items);
				this.mItems = items;				
				m_cContext = context;
			}		
		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
	                LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.contact_hint_row, null);
				}

				ContactNumber o = mItems.get(position);

				if (o != null) {
					TextView tvPhone = (TextView) v.findViewById(R.id.contact_hint_row_text);
					TextView tvPhoneLabel = (TextView) v.findViewById(R.id.contact_hint_row_text_label);
	                
	                if (tvPhone != null) {
	                	tvPhoneLabel.setText(o.Name);
	                	tvPhone.setText(o.PhoneNumber);
                }				                
	        }

	        return v;
        }
    }

	/**
	 * Draws one message per row. The view fields hold the views of the row last bound and are
	 * reassigned on every getView call, so they are valid only within that call.
	 */
	public class SmsLogAdapter extends ArrayAdapter<Sms> {
		private int rowResourceId;
		private List<Sms> smsHistoryList;
		private TextView viewDate;
		private TextView viewText;
		private ImageView imageStatus;
		/**
		 * One shared pulse, alpha 0.4 to 1.0 over 500 ms and reversing without end; it is attached
		 * to rows whose send request succeeded and detached in the other send and receive states.
		 */
		private Animation progressAnimation;
		ImageView imageViewRemove;

		public SmsLogAdapter(Context context, int rowResourceId,
				List<Sms> objects) {
			super(context, rowResourceId, objects);
			this.rowResourceId = rowResourceId;
			smsHistoryList = objects;

			progressAnimation = new AlphaAnimation(0.4F, 1.0F);
			progressAnimation.setDuration(500L);
			progressAnimation.setInterpolator(new AccelerateInterpolator());
			progressAnimation
					.setRepeatMode(android.view.animation.Animation.REVERSE);
			progressAnimation
					.setRepeatCount(android.view.animation.Animation.INFINITE);
		}

		@Override
		public int getCount() {
			// A null history gives zero rows, which lets fillView pass null.
			return smsHistoryList == null ? 0 : smsHistoryList.size();
		}

		@Override
		public Sms getItem(int index) {
			return smsHistoryList == null ? null : smsHistoryList.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(rowResourceId, parent, false);
			}

			// Now we're dealing with a fully inflated view no matter what.

			Sms sms = this.getItem(position);

			if (sms != null) {
				imageViewRemove = (ImageView) row
						.findViewById(R.id.history_details_sms_row_textview_remove);
				
				viewText = (TextView) row
						.findViewById(R.id.history_details_sms_row_textview_text);
				viewDate = (TextView) row
						.findViewById(R.id.history_details_sms_row_textview_date);
				imageStatus = (ImageView) row
						.findViewById(R.id.history_details_sms_row_imageview_status);

				// In edit mode the remove icon shows and the text gets margins of 25, 20, 70 and 0
				// dips (at density 2: 50, 40, 140 and 0 pixels); outside edit mode only the icon
				// is hidden.
				if (mEditing) {
					imageViewRemove.setVisibility(View.VISIBLE);
					// set margins
	    	    	
	    	    	int iLeft = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
									.getDisplayMetrics());
					int iTop = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
									.getDisplayMetrics());
					int iRight = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
									.getDisplayMetrics());
					int iBottom = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
									.getDisplayMetrics());
					
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewText.getLayoutParams();			    	    	
	    	    	mlp.setMargins(iLeft, iTop, iRight, iBottom);
	    	    	viewText.setLayoutParams(mlp);					
	    		} else {
	    			imageViewRemove.setVisibility(View.GONE);
	    		}

				// default background
				viewText.setGravity(Gravity.LEFT);
				// Each row is first styled as a sent message, left-aligned in the send cloud,
				// because a recycled row may still carry a received style; the switch below
				// changes only what differs.
				viewDate.setGravity(Gravity.LEFT);

				viewDate.setTextColor(getResources().getColor(
						R.color.text_sms_date));

				viewText.setBackgroundResource(R.drawable.sms_cloud_send);

				viewText.setTextColor(getResources().getColor(
						R.color.text_sms_send));
				viewText.setLinkTextColor(Color.BLUE);

				// Failed requests or responses show the bad arrival icon; a successful request
				// shows the good icon pulsing and a successful response shows it still; a received
				// message is right-aligned in the receive cloud with no status icon and its own
				// link color.
				switch (sms.mResult) {
				case sendRequestFailed:
				case sendResponseFailed:
					imageStatus.setVisibility(View.VISIBLE);
					imageStatus
							.setImageResource(R.drawable.history_sms_arrival_bad);
					imageStatus.setAnimation(null);
					break;
				case sendRequestSuccess:
					imageStatus.setVisibility(View.VISIBLE);
					imageStatus
							.setImageResource(R.drawable.history_sms_arrival_good);
					imageStatus.setAnimation(progressAnimation);
					break;
				case sendResponseSuccess:
					imageStatus.setVisibility(View.VISIBLE);
					imageStatus
							.setImageResource(R.drawable.history_sms_arrival_good);
					imageStatus.setAnimation(null);
					break;
				case receiveSuccess:
					viewText.setGravity(Gravity.RIGHT); 
					viewDate.setGravity(Gravity.RIGHT);

					viewText.setBackgroundResource(R.drawable.sms_cloud_receive);

					imageStatus.setVisibility(View.GONE);
					imageStatus.setAnimation(null);
					viewText.setTextColor(getResources().getColor(
							R.color.text_sms_receive));

					viewText.setLinkTextColor(Color.rgb(22, 196, 255));
					break;
				}
				
				// Links are detected in the text set on the next line, which comes from
				// SimleyParser and may be a cached Spannable for the same text.
				viewText.setAutoLinkMask(Linkify.ALL);
				
				viewText.setText(simleyParser.parse(sms.mSms));

				// Date and time in the default locale's medium style.
				viewDate.setText(DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM).format(sms.mDate));
			}
			return row;
		}
	}

	/**
	 * One parser per activity, shared by every row of the message list.
	 */
	private SimleyParser simleyParser = new HistoryDetailsSmsActivity.SimleyParser();

	/**
	 * Matches a single fixed token; the fields hold the token, how many of its characters have
	 * matched so far, and where the current match began (-1 when none).
	 */
	private static class TextParser {

		private String text;
		private int position;
		private int start;

		public TextParser(String textToFind, OnTextParserListener listener) {
			text = textToFind;
			position = 0;
			start = 0;
			this.listener = listener;
		}

		/**
		 * Streaming matcher for one token, fed one character at a time in index order; state
		 * carries over between calls on one text and starts afresh at index 0 of a text. On a
		 * mismatch it resets and retests the same character as a possible first character. For
		 * ":-)" fed "a:-)", onTextFound(1) fires at index 3.
		 */
		public void inspect(String txt, int pos) {
			if (pos == 0 || txt.charAt(pos) != text.charAt(position)) {
				position = 0;
				start = -1;
			}
			if (txt.charAt(pos) == text.charAt(position)) {
				if (position == 0) {
					start = pos;
				}
				position++;
				if (position == text.length()) {
					listener.onTextFound(start);
					position = 0;
					start = -1;
				}
			}
		}

		public interface OnTextParserListener {
			void onTextFound(int position);
		}

		OnTextParserListener listener;
	}

	@Override
	protected void saveVisibleState(Bundle bundle) {
		
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
		
	}
	
	private int maxSmsChars = 0;

	/**
	 * Shows remaining characters and part count: if SmsInfo reports a virtual count of 160 for the
	 * current parts and 20 characters typed in 1 part, the counter reads '140/1'. The length
	 * filter is replaced only when the maximum changes; maxSmsChars starts at 0, so the first call
	 * with a non-zero maximum installs it, and setFilters drops any other filters on the field.
	 */
	private void UpdateSmscounter() {
		CommunicationControl.SmsInfo smsInfo = new CommunicationControl.SmsInfo();

		getApp().mCommunicationControl.SmsInfo(
				mEditTextText.getText().toString(),
				mEditTextText.getText().toString().length(), smsInfo);

		mTextViewSmsCounter.setText(String.format("%d/%d",smsInfo.VirtualCharacterCountForCurrentPartCount - smsInfo.CurrentCharacterCount, smsInfo.CurrentPartCount));


		if (maxSmsChars != smsInfo.MaxCharacterCount) {
			maxSmsChars = smsInfo.MaxCharacterCount;
			mEditTextText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxSmsChars) });
		}

	}

	

	/**
	 * Each token has its own inserter and streaming parser, and parse feeds each character to all
	 * of them, so overlapping tokens can both match: in ':-($)' the ':-(' inserter matches the
	 * first three characters and ':-($)' all five, giving two image spans. In ':-)' the ':)'
	 * parser fails at '-', so only ':-)' matches.
	 */
	private class SimleyParser {
		public SimleyParser() {
			imageInserters.add(new ImageInserter(":-)",
					R.drawable.emo_im_happy));
			imageInserters.add(new ImageInserter(":)", R.drawable.emo_im_happy));
			imageInserters.add(new ImageInserter(":-(", R.drawable.emo_im_sad));
			imageInserters.add(new ImageInserter(":(", R.drawable.emo_im_sad));
			imageInserters.add(new ImageInserter(";-)",
					R.drawable.emo_im_winking));
			imageInserters.add(new ImageInserter(";)",
					R.drawable.emo_im_winking));
			imageInserters.add(new ImageInserter("8-)", R.drawable.emo_im_cool));
			imageInserters.add(new ImageInserter("B-)", R.drawable.emo_im_cool));
			imageInserters.add(new ImageInserter("8)", R.drawable.emo_im_cool));
			imageInserters.add(new ImageInserter("B)", R.drawable.emo_im_cool));
			imageInserters.add(new ImageInserter(":'-(",
					R.drawable.emo_im_crying));
			imageInserters
					.add(new ImageInserter(":'(", R.drawable.emo_im_crying));
			imageInserters.add(new ImageInserter(":S",
					R.drawable.emo_im_foot_in_mouth));
			imageInserters.add(new ImageInserter(":-S",
					R.drawable.emo_im_foot_in_mouth));
			imageInserters.add(new ImageInserter(":s",
					R.drawable.emo_im_foot_in_mouth));
			imageInserters.add(new ImageInserter(":-s",
					R.drawable.emo_im_foot_in_mouth));
			imageInserters.add(new ImageInserter(":*", R.drawable.emo_im_kissing));
			imageInserters.add(new ImageInserter(":-*", R.drawable.emo_im_kissing));
			imageInserters
					.add(new ImageInserter(":-D", R.drawable.emo_im_laughing));
			imageInserters
					.add(new ImageInserter(":D", R.drawable.emo_im_laughing));
			imageInserters.add(new ImageInserter(":-x",
					R.drawable.emo_im_lips_are_sealed));
			imageInserters.add(new ImageInserter(":x",
					R.drawable.emo_im_lips_are_sealed));
			imageInserters.add(new ImageInserter(":-X",
					R.drawable.emo_im_lips_are_sealed));
			imageInserters.add(new ImageInserter(":X",
					R.drawable.emo_im_lips_are_sealed));
			imageInserters.add(new ImageInserter(":-$",
					R.drawable.emo_im_money_mouth));
			imageInserters.add(new ImageInserter(":-($)",
					R.drawable.emo_im_money_mouth));
			imageInserters.add(new ImageInserter(":$",
					R.drawable.emo_im_money_mouth));
			imageInserters.add(new ImageInserter(":($)",
					R.drawable.emo_im_money_mouth));
			imageInserters.add(new ImageInserter(":-o",
					R.drawable.emo_im_surprised));
			imageInserters.add(new ImageInserter(":o",
					R.drawable.emo_im_surprised));
			imageInserters.add(new ImageInserter(":-O",
					R.drawable.emo_im_surprised));
			imageInserters.add(new ImageInserter(":O",
					R.drawable.emo_im_surprised));
			imageInserters.add(new ImageInserter(":-p",
					R.drawable.emo_im_tongue_sticking_out));
			imageInserters.add(new ImageInserter(":p",
					R.drawable.emo_im_tongue_sticking_out));
			imageInserters.add(new ImageInserter(":-P",
					R.drawable.emo_im_tongue_sticking_out));
			imageInserters.add(new ImageInserter(":P",
					R.drawable.emo_im_tongue_sticking_out));
			imageInserters.add(new ImageInserter(":-I",
					R.drawable.emo_im_undecided));
			imageInserters
					.add(new ImageInserter(":I", R.drawable.emo_im_undecided));
			imageInserters.add(new ImageInserter("O_o", R.drawable.emo_im_wtf));
			imageInserters
					.add(new ImageInserter(":-@", R.drawable.emo_im_yelling));
			imageInserters
					.add(new ImageInserter(":@", R.drawable.emo_im_yelling));
		}

		/**
		 * Results are kept per exact text for the life of the activity, with no eviction; a cached
		 * builder is returned as it is, so every caller with that text shares it.
		 */
		private HashMap<String, SpannableStringBuilder> cachedSpannables = new HashMap<String, SpannableStringBuilder>();

		/**
		 * Synchronized because matches write to the shared currentSpannable field through the
		 * inserter callbacks; that field must be set before any character is fed.
		 */
		public synchronized Spannable parse(String text) {
			currentSpannable = cachedSpannables.get(text);

			if (currentSpannable != null) {
				return currentSpannable;
			}

			currentSpannable = new SpannableStringBuilder(text);

			for (int i = 0; i < text.length(); i++) {
				for (final ImageInserter inserter : imageInserters) {
					inserter.getParser().inspect(text, i);
				}
			}
			
			cachedSpannables.put(text, currentSpannable);
			
			return currentSpannable;
		}

		private class ImageInserter {
			public ImageInserter(String string, int resourceId) {
				text = string;
				this.resourceId = resourceId;
				textParser = new TextParser(text, new TextParser.OnTextParserListener() {
					@Override
					public void onTextFound(int position) {
						// The drawable is loaded once per inserter and bounded to its intrinsic
						// size, and that one instance is shared by every span the inserter
						// creates.
						if (drawable == null) {
							drawable = getResources().getDrawable(
									ImageInserter.this.resourceId);
							drawable.setBounds(0, 0,
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
						}
						// The span covers exactly the matched characters, start inclusive and end
						// exclusive, and draws the image in their place.
						currentSpannable.setSpan(new ImageSpan(drawable),
								position, position + text.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				});
			}

			private Drawable drawable;

			public TextParser getParser() {
				return textParser;
			}

			private TextParser textParser;
			private String text;
			private int resourceId;
		}

		ArrayList<ImageInserter> imageInserters = new ArrayList<ImageInserter>();

		/**
		 * Target of the parse in progress; inserter callbacks write spans to it, so it is
		 * meaningful only during parse.
		 */
		private SpannableStringBuilder currentSpannable;
	}
}
