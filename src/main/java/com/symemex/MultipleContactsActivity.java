/*
 * Shows the phone's contacts in one of four views: favorites, voip, all or combined. The current
 * view and the search query live on the application's PhoneDataControl, and the activity keeps two
 * flags of its own, mSearching and mEditing. Search input, lifecycle callbacks, two broadcasts and
 * the title-bar handlers all end in update(). update() holds the CLock lock while it restyles the
 * sub-tab buttons and builds a fresh ContactAdapter for the list. ContactAdapter sorts the
 * contacts, works out the index headers and fills each recycled row. The first visible row of each
 * view is remembered, so switching back to a view scrolls the list to roughly where it was.
 */
package com.symemex;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import shared.Data.ContactData;
import shared.Data.ContactData.LabelledNumber;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.PhoneDataControl.ContactView;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.UserControl.EPermission;

public class MultipleContactsActivity extends MobileApplicationActivity {
	// activity request codes
	public static final int PICK_ME_A_CONTACT_TO_MAKE_FAVORITE = 1983212;

	/**
	 * Sentinel that getLastPosition returns when nothing is stored for a view. setLastPosition
	 * never stores a negative value, so this sentinel can never be mistaken for a real row.
	 */
	private static final int POSITION_UNKNOWN = -1;

	TextView mTextViewFavorites;
	TextView mTextViewVoip;
	TextView mTextViewAll;
	RelativeLayout mFooterTabs;
	TextView mTextViewErrorMessage;
	ListView mListViewContacts;
	ImageView mImageViewAdd;
	ImageView mImageViewDetails;
	ImageView mImageViewRemove;
	private EditText mEditTextSearch;
	/**
	 * Bounds of the search field's right compound drawable, read once in onCreate. It stays null
	 * when the layout has no right drawable, and then touching the field never cancels the search.
	 */
	private Rect mRightAreaCancelSeach = null;
	/**
	 * First visible row for each contact view. updateContent writes the entry for the outgoing
	 * adapter's view just before it replaces the adapter, and reads the entry for the incoming
	 * view just after.
	 */
	private HashMap<PhoneDataControl.ContactView, Integer> viewPositions = new HashMap<PhoneDataControl.ContactView, Integer>();
	// title bar button handlers
	private TabControl.TitleBarHandler mCurrentSearchHandler;
	/**
	 * Placeholder entry that is recognised by reference, not by its contents. In edit mode on
	 * favorites, updateContent adds it to the array before the adapter sorts it. getView draws it
	 * as the add-contact row, and onItemClicked turns a tap on it into a contact pick.
	 */
	private ContactData mAddContactDummy;
	/**
	 * Edit mode for favorites. It changes what a tap on a row does and adds the placeholder row.
	 * Only mWrenchHandler sets it.
	 */
	boolean mEditing;
	/**
	 * True while the search field is shown. It is set when the stored query is non-empty or when
	 * the search handler opens the field. It is cleared by onCancelSearch or by a second search
	 * click.
	 */
	boolean mSearching;

	public MultipleContactsActivity() {
		super( true);
		mCurrentSearchHandler = null;
		mAddContactDummy = new ContactData();
		mEditing = false; 
		mSearching = false;
	}
	
	/**
	 * setText("") fires the TextWatcher, which stores the empty query and calls update before the
	 * next two lines repeat that. The flag is cleared first, so the update triggered by the
	 * watcher already hides the field.
	 */
	private void onCancelSearch() {
		mSearching = false;
		mEditTextSearch.setText( "");
		getApp().mPhoneDataControl.SetSearchQuery(  "");
		update();
	}

	@Override
	public void onCreate( Bundle bundle) {
		super.onCreate( bundle);

		setContentView( R.layout.multiple_contacts);
		mTextViewFavorites = ( TextView) findViewById( R.id.MultipleContactsFavorits);
		mTextViewVoip = ( TextView) findViewById( R.id.MultipleContactsVoip);
		mTextViewAll = ( TextView) findViewById( R.id.MultipleContactsAll);
		mTextViewErrorMessage = ( TextView) findViewById( R.id.MultipleContactsErrorMessage);
		mListViewContacts = ( ListView) findViewById( R.id.ListViewMultipleContact);
		mFooterTabs = ( RelativeLayout) findViewById( R.id.MultipleContactsFooterTabs);

		mEditTextSearch = ( EditText) findViewById( R.id.EditTextContactsSearch);
		Drawable[] drawables = mEditTextSearch.getCompoundDrawables();

		// Index 2 is the right drawable in getCompoundDrawables' left, top, right, bottom order.
		if ( drawables[ 2] != null)
			mRightAreaCancelSeach = drawables[ 2].getBounds();

		mEditTextSearch.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event) {
				// a touch on the right drawable cancels the search
				if ( event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// The drawable's width plus 20 pixels of slack, measured from the right edge,
					// counts as the cancel area. For example, a 400 px wide field with a 30 px
					// drawable cancels on any press at x >= 350.
					if ( mRightAreaCancelSeach != null
							&& ( v.getWidth() - ( mRightAreaCancelSeach.width() + 20) <= ( int) event.getX()))
					{
						onCancelSearch();
					}
				}
				// Returning false lets the EditText still handle the touch, so it still takes
				// focus and places the cursor.
				return false;
			}
		});

		mEditTextSearch.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged( Editable s) {}

			public void beforeTextChanged( CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged( CharSequence s, int start,
					int before, int count) {
				// Each keystroke stores the query and rebuilds the list. Because the query is now
				// non-empty, updateContent keeps search mode on.
				getApp().mPhoneDataControl.SetSearchQuery(  s.toString());
				update();
			}
		});

		mEditTextSearch.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus) {
				// Gaining focus shows the keyboard. Losing focus, for example after a list scroll,
				// hides the keyboard and brings the tab bar back.
				if ( hasFocus)
				{
					InputMethodManager imm = ( InputMethodManager) getSystemService( INPUT_METHOD_SERVICE);
					imm.showSoftInput( mEditTextSearch, InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					InputMethodManager imm = ( InputMethodManager) getSystemService( INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							mEditTextSearch.getWindowToken(), 0);
					
					getApp().mTabControl.SetTabsVisibility( true);
				}
			}
		});

		// The three sub-tab clicks only change the view stored on PhoneDataControl; none of these
		// listeners calls update() itself.
		mTextViewFavorites.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v) {
				getApp().mPhoneDataControl.setContactView( PhoneDataControl.ContactView.favorites);
			}
		});

		mTextViewVoip.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v) {
				getApp().mPhoneDataControl.setContactView( PhoneDataControl.ContactView.voip);
			}
		});

		mTextViewAll.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v) {
				getApp().mPhoneDataControl.setContactView( PhoneDataControl.ContactView.all);
			}
		});

		// When the combined view is permitted, it replaces whatever view was stored.
		// updateSubTabButtons then hides the footer tabs for this view.
		if ( getApp().mPermissionControl.isAllowed( Permission.show_combined_contacts))
			getApp().mPhoneDataControl.setContactView( PhoneDataControl.ContactView.combined);

		mListViewContacts.setOnScrollListener( new AbsListView.OnScrollListener() {
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}

			public void onScrollStateChanged( AbsListView view, int scrollState) {
				// Taking focus away from the search field triggers its focus listener, which hides
				// the keyboard while the user scrolls.
				mListViewContacts.requestFocus();
				getApp().mTabControl.SetTabsVisibility( true);
			}
		});

		mListViewContacts.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
				mListViewContacts.requestFocus();
				onItemClicked( parent, view, position, id);
			}
		});
	}

	/**
	 * Returns the row stored for the given view, or POSITION_UNKNOWN if that view has never been
	 * saved.
	 */
	private int getLastPosition( PhoneDataControl.ContactView contactView)
	{
		int result = POSITION_UNKNOWN;
		if ( viewPositions.containsKey( contactView))
			result = viewPositions.get( contactView);
		Debug.Trace( this, "getLastPosition - view=%s, position=%d", contactView, result);
		return result;
	}
	
	/**
	 * Negative positions are dropped, so the value stored earlier for that view is kept.
	 */
	private void setLastPosition( PhoneDataControl.ContactView contactView, int position)
	{
		Debug.Trace( this, "setLastPosition - view=%s, position=%d", contactView, position);
		if ( position >= 0)
			viewPositions.put( contactView, position);
	}

	/**
	 * The lock is released in finally, so an exception while opening details or changing favorites
	 * cannot leave it held. update() takes the same lock.
	 */
	private void onItemClicked( AdapterView<?> parent, View view, int pos, long id) {
		CLock.getInstance().myLock();
		try {
			// The adapter's items are ContactData. The cast fails only if a different adapter is
			// installed on the list.
			ContactData contact = ( ContactData) parent.getItemAtPosition( pos);
			CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
			if ( contact != null)
			{
				if ( mEditing)
				{
					// Compared by reference, so a real contact whose fields match the placeholder
					// is never taken for the add row. The pick is started on the parent activity,
					// using the request code PICK_ME_A_CONTACT_TO_MAKE_FAVORITE.
					if ( contact == mAddContactDummy)
					{
						// add contact
						getParent().startActivityForResult( new Intent( Intent.ACTION_PICK, CManagedContactQuery.getInstance().getUri()),
								PICK_ME_A_CONTACT_TO_MAKE_FAVORITE);
					}
					else
					{
						// remove from favorites
						getApp().mPhoneDataControl.setFavoriteContact( contact.getId(), false);
					}
				}
				else
				{
					// Throwable is caught, so any failure here, including the cast of the parent
					// to TabGroupActivity, is only logged, and the tap opens nothing.
					try
					{	
						// make sure, the picture was loaded
						if ( !contact.hasPicture())
							contact.setPicture( getApp().mPhoneDataControl.loadContactPhoto( contact.getId()));
		
						Intent i = new Intent( this, ContactDetailsActivity.class);
		
						i.putExtra( "fullname", contact.getName());
						i.putExtra( "email", contact.getMail());
						i.putExtra( "numbers", contact.getPhoneNumbers());
						// labels
						String[] labels = new String[contact.getLabelledPhoneNumbers().length];
						// labels receives one entry per labelled number, in the order
						// getLabelledPhoneNumbers returns them.
						int k = 0;
						for ( ContactData.LabelledNumber ln : contact.getLabelledPhoneNumbers())
							labels[ k++] = ln.Label;
						i.putExtra( "labels", labels);
						
						if ( contact.hasPicture())
							i.putExtra( "picture", contact.getPicture());
						
						// Extra Avatar
						if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars))
						{
							// The large photo is cached on the contact after the first load. The
							// "photo" extra is added only when a bitmap exists, either cached or
							// freshly loaded.
							if ( !contact.hasLargePicture())
							{
								Bitmap img = cMCQInstance.loadLargeContactPhoto( contact.getId());
								if ( img != null)
								{
									contact.setLargePicture( img);
									i.putExtra( "photo", contact.getLargePicture());
								}
							}
							else
								i.putExtra( "photo", contact.getLargePicture());
						}
						
						// The parent must be a TabGroupActivity, so that the details screen opens
						// inside the same tab.
						TabGroupActivity act = ( TabGroupActivity) getParent();
						act.startChildActivity( "ContactDetailsActivity", i);
					}
					catch(Throwable t)
					{
						Log.e("MobileVoip", "", t); 
					}
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Only RESULT_OK together with the pick request code is acted on, and that branch only traces
	 * the returned contact Uri. A canceled result or any other request code does nothing.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		if ( resultCode != RESULT_CANCELED)
		{
			switch ( resultCode)
			{
				case RESULT_OK:
					switch ( requestCode)
					{
						case PICK_ME_A_CONTACT_TO_MAKE_FAVORITE:
							Uri contactData = data.getData();
							Debug.Trace( this, "contactData = %s", contactData);
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Brings the tab bar and keyboard in line with the search flag, then rebuilds the list. This
	 * also picks up broadcasts that were ignored while the activity was hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// With search still active, the tabs are hidden and the keyboard is toggled on with
		// SHOW_FORCED. Outside search, a hidden tab bar is shown again.
		if(mSearching && getApp().mTabControl.ShowTabs()) {
			getApp().mTabControl.SetTabsVisibility(false);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE);
			if(inputMethodManager != null)
				inputMethodManager.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);
		}
		else if(!mSearching && !getApp().mTabControl.ShowTabs()) {
			getApp().mTabControl.SetTabsVisibility(true);
		}
		update();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving this screen always restores the tab bar, so other tabs never inherit the bar
		// that search mode hid.
		if(getApp().mTabControl.ShowTabs() == false) {
			getApp().mTabControl.SetTabsVisibility(true);
		}
	}
	
	@Override
	protected void onSetupReceivers( BroadcastSubscription broadcastSubscription) {
		// Both broadcasts refresh the list only while the activity is visible. The update() in
		// onResume covers any changes that arrived while it was hidden.
		broadcastSubscription.Add( "com.symemex.BroadCastId.CURRENT_USER_STATE", new IntentReceiver() {
			@Override
			public void receive( Intent intent) {
				if ( isVisible())
					update();
			}
		});
		broadcastSubscription.Add( "com.symemex.BroadCastId.CONTACTS_CHANGED", new IntentReceiver() {
			@Override
			public void receive( Intent intent) {
				if ( isVisible())
					update();
			}
		});
	}

	/**
	 * Nothing is written to or read from the saved state here; the current view and query live on
	 * PhoneDataControl.
	 */
	@Override
	protected void saveVisibleState( Bundle outState) {
	}

	@Override
	protected void restoreVisibleState( Bundle savedInstanceState) {
	}

	/**
	 * The lock is held across both steps, so the button styling and the list content are built for
	 * the same view value c.
	 */
	private void update() {
		CLock.getInstance().myLock();
		try
		{
			ContactView c = getApp().mPhoneDataControl.getContactView();
			updateSubTabButtons( c);
			updateContent( c);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	private void updateContent( ContactView c) {

		String filter = getApp().mPhoneDataControl.GetSearchQuery();

		// A non-empty stored query forces search mode. The text is compared before setText,
		// because setText fires the TextWatcher, which calls update() again.
		if ( filter != null && !filter.contentEquals( ""))
		{
			mSearching = true;
			getApp().mTabControl.SetTabsVisibility( false);

			if ( !mEditTextSearch.getText().toString().contentEquals( filter))
				mEditTextSearch.setText( filter);
		}

		if ( mSearching)
		{
			mEditTextSearch.setVisibility( View.VISIBLE);
			// Requesting focus triggers the focus listener, which shows the keyboard.
			mEditTextSearch.requestFocus();
		}
		else
			mEditTextSearch.setVisibility( View.GONE);

		ContactAdapter adapter = null;
		// When getContacts returns null, adapter stays null and the list is made INVISIBLE in the
		// switch below.
		ContactData[] contacts = getApp().mPhoneDataControl.getContacts();

		if ( contacts != null)
		{
			// For example, 3 favorites in edit mode give a 4-element array with the placeholder
			// first; the adapter then sorts that array.
			if ( mEditing && c == ContactView.favorites)
			{
				ContactData[] all = new ContactData[contacts.length + 1];
				all[ 0] = mAddContactDummy;
				System.arraycopy( contacts, 0, all, 1, contacts.length);
				
				adapter = new ContactAdapter( c, getParent(), R.layout.contact_list_item, all, mEditing);
			}
			else
			{
				adapter = new ContactAdapter( c, getParent(), R.layout.contact_list_item, contacts, mEditing);
			}
		}

		// save last position
		if(mListViewContacts.getAdapter() != null)
			setLastPosition( ( (ContactAdapter) mListViewContacts.getAdapter()).GetContactView(), mListViewContacts.getFirstVisiblePosition());
		
		// The old adapter's view and first visible row were saved just above, before setAdapter
		// replaces the adapter. That view can differ from c when the user has switched sub-tabs.
		// Each case sets list visibility, hides the error text and installs title-bar handlers.
		switch ( c)
		{
		case combined:
		case all:
			if ( adapter != null)
			{
				mListViewContacts.setVisibility( View.VISIBLE);
				mListViewContacts.setAdapter( adapter);
			}
			else
				mListViewContacts.setVisibility( View.INVISIBLE);
			mTextViewErrorMessage.setVisibility( View.GONE);

			// The search button shows as Active while searching. The right-hand button opens the
			// system add-contact screen.
			mCurrentSearchHandler = mSearchHandler;
			getApp().mTabControl.SetTitleBar( ETitleBarIcon.MagnifyingGlass, mSearching ? BarElementState.Active
					: BarElementState.Enabled, mCurrentSearchHandler, ETitleBarIcon.Add, BarElementState.Enabled,
					mAddHandler);
			
			break;
		case favorites:
			if ( adapter != null)
			{
				mListViewContacts.setVisibility( View.VISIBLE);
				mListViewContacts.setAdapter( adapter);
			}
			else
				mListViewContacts.setVisibility( View.INVISIBLE);
			mTextViewErrorMessage.setVisibility( View.GONE);

			mCurrentSearchHandler = mSearchHandler;
			// In the favorites view, the wrench button is shown disabled and has no handler.
			getApp().mTabControl.SetTitleBar( ETitleBarIcon.MagnifyingGlass, mSearching ? BarElementState.Active
					: BarElementState.Enabled, mCurrentSearchHandler, ETitleBarIcon.Wrench, BarElementState.Disabled, null);
			break;
		case voip:
			// IsUserPermittedTo fills denial with the reason shown in the error text when the user
			// is refused.
			UserControl.Denial denial = new UserControl.Denial();
			if ( getApp().mUserControl.IsUserPermittedTo( EPermission.ViewVOIPContacts, denial))
			{
				if ( adapter != null)
				{
					mListViewContacts.setVisibility( View.VISIBLE);
					mListViewContacts.setAdapter( adapter);
				}
				else
					mListViewContacts.setVisibility( View.INVISIBLE);
				mTextViewErrorMessage.setVisibility( View.GONE);

				mCurrentSearchHandler = mSearchHandler;
				getApp().mTabControl
						.SetTitleBar( ETitleBarIcon.MagnifyingGlass, mSearching ? BarElementState.Active
								: BarElementState.Enabled, mCurrentSearchHandler, ETitleBarIcon.None,
								BarElementState.Disabled, mDummyHandler);
			}
			else
			{
				// When voip contacts are denied, the list is removed from the layout and the
				// search button is disabled. The key-press search is also turned into a no-op
				// through mDummyHandler.
				mListViewContacts.setVisibility( View.GONE);
				mTextViewErrorMessage.setVisibility( View.VISIBLE);
				mTextViewErrorMessage.setText( getResources().getString( R.string.MultipleContactsActivity_VoipContactUnavailable)
						+ " " + denial.YouCannotDoThatBecauseReason);
				mCurrentSearchHandler = mDummyHandler;
				getApp().mTabControl
						.SetTitleBar( ETitleBarIcon.MagnifyingGlass, BarElementState.Disabled,
								mCurrentSearchHandler, ETitleBarIcon.None, BarElementState.Disabled, mDummyHandler);
			}
			break;
		}
		
		// The restore runs only if the new adapter has enough rows. For example, a stored position
		// of 12 is skipped when the new list has 10 contacts.
		if ( mListViewContacts.getVisibility() == View.VISIBLE)
		{
			int pos = getLastPosition( c);
			if ( pos != POSITION_UNKNOWN && mListViewContacts.getAdapter() != null && mListViewContacts.getAdapter().getCount() > pos)
				mListViewContacts.setSelection( pos);
		}
	}

	/**
	 * The hardware search key runs whichever search handler updateContent last installed. The key
	 * counts as handled even when no handler is set.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		boolean result = false;
		switch ( keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH:
			if ( mCurrentSearchHandler != null)
				mCurrentSearchHandler.onClicked();
			result = true;
			break;
		default:
			result = super.onKeyDown( keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Only the selected sub-tab gets the active background and the selected colour. In the
	 * combined view the footer tabs are removed, and no case here makes them visible again.
	 */
	private void updateSubTabButtons( ContactView c) {
		switch ( c)
		{
		case all:
			mTextViewFavorites.setBackgroundResource( R.drawable.btn_footer_3part_left_right);
			mTextViewVoip.setBackgroundResource( R.drawable.btn_footer_3part_left_right);
			mTextViewAll.setBackgroundResource( R.drawable.btn_footer_3part_left_right_act);
			mTextViewFavorites.setTextColor( getResources().getColor(
					R.color.favorites_contacts_tab_color_unselected));
			mTextViewVoip.setTextColor( getResources().getColor(
					R.color.voip_contacts_tab_color_unselected));
			mTextViewAll.setTextColor( getResources().getColor( R.color.all_contacts_tab_color_selected));
			break;
		case favorites:
			mTextViewFavorites.setBackgroundResource( R.drawable.btn_footer_3part_left_right_act);
			mTextViewVoip.setBackgroundResource( R.drawable.btn_footer_3part_left_right);
			mTextViewAll.setBackgroundResource( R.drawable.btn_footer_3part_left_right);
			mTextViewFavorites.setTextColor( getResources().getColor(
					R.color.favorites_contacts_tab_color_selected));
			mTextViewVoip.setTextColor( getResources().getColor(
					R.color.voip_contacts_tab_color_unselected));
			mTextViewAll.setTextColor( getResources().getColor(
					R.color.all_contacts_tab_color_unselected));
			break;
		case voip:
			mTextViewFavorites.setBackgroundResource( R.drawable.btn_footer_3part_left_right);
			mTextViewVoip.setBackgroundResource( R.drawable.btn_footer_3part_left_right_act);
			mTextViewAll.setBackgroundResource( R.drawable.btn_footer_3part_left_right);
			mTextViewFavorites.setTextColor( getResources().getColor(
					R.color.favorites_contacts_tab_color_unselected));
			mTextViewVoip.setTextColor( getResources().getColor(
					R.color.voip_contacts_tab_color_selected));
			mTextViewAll.setTextColor( getResources().getColor(
					R.color.all_contacts_tab_color_unselected));
			break;
		case combined:
			mFooterTabs.setVisibility( View.GONE);
			break;
		}
	}

	/**
	 * Adapter for one contact view. It remembers which view it was built for, so updateContent can
	 * save the scroll position under the right key.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactData>
	{
		/**
		 * Maps an adapter position to the header text drawn above that row.
		 */
		HashMap<Integer, String> letterLabels = new HashMap<Integer, String>();
		Context mContext;
		ContactView mContactView;
		boolean editing;
		
		public ContactView GetContactView() { return mContactView; }

		public ContactAdapter( ContactView v, Context context, int textViewResourceId, ContactData[] items,
				boolean editing) {
			super( context, textViewResourceId, items);
			
			// The array is sorted in place after being handed to super, and the adapter reads the
			// sorted order. The header logic assumes that names with the same first letter end up
			// next to each other, which depends on ContactData's ordering.
			Arrays.sort( items);

			mContext = context;
			mContactView = v;
			this.editing = editing;

			String lastLetterLabel = null;
			boolean firstFavorite = true;

			// Build label list for index.
			Integer pos = 0;
			// Example: the sorted items are two favorites, then "Anna", "adam", "Bob". They give
			// the headers {0: favorites label, 2: "A", 4: "B"}. "adam" adds no header because the
			// letters are compared ignoring case.
			for ( ContactData contactData : items)
			{
				if ( !contactData.isFavorite())
				{

					// Contacts without a name get no header but still advance pos, so the keys
					// stay aligned with adapter positions.
					if ( contactData == null || contactData.getName() == null)
					{
						pos++;
						continue;
					}

					String currentLetter = contactData.getName().substring( 0, 1);
					if ( lastLetterLabel == null || lastLetterLabel.compareToIgnoreCase( currentLetter) != 0)
					{
						letterLabels.put( pos, currentLetter);
						lastLetterLabel = currentLetter;
					}

					pos++;
				}
				else
				{
					// add fav letter only once.
					if ( firstFavorite)
					{
						letterLabels.put( pos, getResources().getString(
								R.string.MultipleContactsActivity_IndexFavorites));
						firstFavorite = false;
					}
					pos++;
				}
			}
		}

		/**
		 * Rows are recycled, so every branch sets the visibility of each optional part it uses;
		 * otherwise state from another contact would show through.
		 */
		public View getView( int position, View convertView, ViewGroup parent) {
			CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

			View v = convertView;
			if ( v == null)
			{
				LayoutInflater vi = ( LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate( R.layout.contact_list_item, null);
			}

			TextView tvName = ( TextView) v.findViewById( R.id.TextViewContactName);
			TextView tvLetter = ( TextView) v.findViewById( R.id.TextViewContactIndexLetter);
			ImageView ivAvator = ( ImageView) v.findViewById( R.id.ImageContactAvator);
			TableRow trSpacer = ( TableRow) v.findViewById( R.id.IndexLetterSpacer);
			LinearLayout ivSaveMoney = ( LinearLayout) v.findViewById( R.id.LinearLayoutSaveMoney);
			
			ContactData contact = getItem( position);
			
			// saveMoney is true whenever isSameCountry is false, and it controls the
			// LinearLayoutSaveMoney icon in every branch.
			boolean saveMoney = false;
			if(contact.isSameCountry() == false)
				saveMoney = true;

			if ( contact != null && contact != mAddContactDummy)
			{
				tvName.setText( contact.getName());
				Bitmap img;

				switch ( mContactView)
				{
				case combined:
					
					if ( !contact.hasPicture())
					{
						img = cMCQInstance.loadContactPhoto( contact.getId());
						if ( img != null)
						{
							ivAvator.setImageBitmap( img);
							contact.setPicture( img);
						}
						else
						{
							// The blank avatar cycles through six drawables by position. For
							// example, position 8 loads "contact_foto_blank2".
							int id = getResources().getIdentifier( "contact_foto_blank" + position % 6, "drawable",
									MultipleContactsActivity.this.getPackageName());
							ivAvator.setImageResource( id);
						}
					}
					else
						ivAvator.setImageBitmap( contact.getPicture());

					ivAvator.setVisibility( View.VISIBLE);
					// The favorites separator is hidden first and shown again only on the row that
					// carries the favorites header.
					v.findViewById( getResources().getIdentifier( "ContactList_favorites_spacer", "id",
							MultipleContactsActivity.this.getPackageName())).setVisibility( View.GONE);
					if ( letterLabels.containsKey( position))
					{
						if ( letterLabels.get( position).contains(
								getResources().getString( R.string.MultipleContactsActivity_IndexFavorites)))
						{
							// At first favorite a top seperator line. 
							TableRow trFavoritesSpacer = ( TableRow) v.findViewById( getResources().getIdentifier(
									"ContactList_favorites_spacer", "id", MultipleContactsActivity.this.getPackageName()));
							trFavoritesSpacer.setVisibility( View.VISIBLE);
						}
						
						tvLetter.setVisibility( View.VISIBLE);
						tvLetter.setText( letterLabels.get( position));

						trSpacer.setVisibility( View.VISIBLE);
					}
					else
					{
						tvLetter.setVisibility( View.GONE);
						trSpacer.setVisibility( View.GONE);
					}

					// Show save money icon if the contact is not in the same country
					if(saveMoney)
						ivSaveMoney.setVisibility( View.VISIBLE);
					else
						ivSaveMoney.setVisibility( View.GONE);
					
					break;
				// The favorites view always shows an avatar and never shows index headers.
				case favorites:
					ivAvator.setVisibility( View.VISIBLE);
					if ( !contact.hasPicture())
					{
						img = cMCQInstance.loadContactPhoto( contact.getId());
						if ( img != null)
						{
							ivAvator.setImageBitmap( img);
							contact.setPicture( img);
						}
						else
						{
							ivAvator.setImageResource( R.drawable.contact_foto_blank);
						}
					}
					else
						ivAvator.setImageBitmap( contact.getPicture());

					// Show save money icon if the contact is not in the same country
					if(saveMoney)
						ivSaveMoney.setVisibility( View.VISIBLE);
					else
						ivSaveMoney.setVisibility( View.GONE);
					
					tvLetter.setVisibility( View.GONE);
					trSpacer.setVisibility( View.GONE);
					
					break;
				// In the all and voip views there is no avatar. INVISIBLE keeps the letter's space
				// when a row has no header, so names stay aligned.
				default:
					ivAvator.setVisibility( View.GONE);
					if ( letterLabels.containsKey( position))
					{
						tvLetter.setVisibility( View.VISIBLE);
						tvLetter.setText( letterLabels.get( position));
					}
					else
					{
						tvLetter.setVisibility( View.INVISIBLE);
						trSpacer.setVisibility( View.GONE);
					}
					
					// Show save money icon if the contact is not in the same country
					if(saveMoney)
						ivSaveMoney.setVisibility( View.VISIBLE);
					else
						ivSaveMoney.setVisibility( View.GONE);
					break;
				}

				// Show detailed contact information
				if ( getApp().mPermissionControl.isAllowed( Permission.detailedcontactview))
				{
					int DisplayedInfoCount = 0;
					// Rows are recycled through convertView, so all five number/label slots and the
					// "more numbers" view are hidden first. Otherwise numbers from a previously shown
					// contact would remain.
					v.findViewById( getResources().getIdentifier( "TextViewMoreNumbers", "id",
							MultipleContactsActivity.this.getPackageName())).setVisibility( View.GONE);
					for (int i = 0; i < 5; i++)
					{
						TextView TextViewPhonenumber = ( TextView) v.findViewById( getResources().getIdentifier(
								"TextViewPhonenumber" + i, "id", MultipleContactsActivity.this.getPackageName()));
						TextView tvTextViewPhonetype = ( TextView) v.findViewById( getResources().getIdentifier(
								"TextViewPhonetype" + i, "id", MultipleContactsActivity.this.getPackageName()));
						TextViewPhonenumber.setVisibility( View.GONE);
						tvTextViewPhonetype.setVisibility( View.GONE);
					}

					// Example: a contact with 7 numbers fills slots 0 to 4. The sixth pass then
					// shows "more numbers" and stops the loop.
					for ( LabelledNumber labelledNumber : contact.getLabelledPhoneNumbers())
					{
						if ( DisplayedInfoCount >= 5)
						{
							TextView TextViewMoreNumbers = ( TextView) v.findViewById( getResources().getIdentifier(
									"TextViewMoreNumbers", "id", MultipleContactsActivity.this.getPackageName()));
							TextViewMoreNumbers.setVisibility( View.VISIBLE);
							break;
						}
						TextView TextViewPhonenumber = ( TextView) v.findViewById( getResources().getIdentifier(
								"TextViewPhonenumber" + DisplayedInfoCount, "id",
								MultipleContactsActivity.this.getPackageName()));
						TextViewPhonenumber.setText( labelledNumber.Number);
						TextViewPhonenumber.setVisibility( View.VISIBLE);
						TextView tvTextViewPhonetype = ( TextView) v.findViewById( getResources().getIdentifier(
								"TextViewPhonetype" + DisplayedInfoCount, "id",
								MultipleContactsActivity.this.getPackageName()));
						tvTextViewPhonetype.setText( labelledNumber.Label);
						tvTextViewPhonetype.setVisibility( View.VISIBLE);
						DisplayedInfoCount++;
					}
				}
			}
			else if(contact == mAddContactDummy) {
				tvName.setText( getResources().getString( R.string.MultipleContactsActivity_AddContact));
				if(saveMoney)
					ivSaveMoney.setVisibility( View.VISIBLE);
				else
					ivSaveMoney.setVisibility( View.GONE);
		    
				ivAvator.setImageResource( R.drawable.contact_foto_blank);
			}
			return v;
		}
	}
	
	// Common handlers
	private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler() {
		// Installed for disabled title-bar slots and denied search. Clicking it does nothing and
		// returns false.
		@Override
		public boolean onClicked() {
			return false;
		}
	};
	
	private TabControl.TitleBarHandler mSearchHandler = new TabControl.TitleBarHandler() {
		// Toggles search mode. Opening hides the tabs and returns true. Closing shows the tabs,
		// calls OnClickHandlerFinished, rebuilds the list and returns false. Closing does not
		// clear the stored query, so a non-empty query turns search back on in updateContent.
		@Override
		public boolean onClicked() {
			boolean result = true;
			if ( !mSearching)
			{	
				getApp().mTabControl.SetTabsVisibility( false);
				mSearching = true;
				update();
			}
			else
			{
				getApp().mTabControl.SetTabsVisibility( true);
				mSearching = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
				update();
				result = false;
			}
			return result;
		}
	};
	
	private TabControl.TitleBarHandler mAddHandler = new TabControl.TitleBarHandler() {
		// Opens the system screen for inserting a new contact, using the Contacts.People content
		// Uri. It returns false.
		@Override
		public boolean onClicked() {
			Intent addContactIntent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
			startActivity(addContactIntent);
			return false;
		}
	};
	
	private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler() {
		// Toggles favorites edit mode and rebuilds the list. Like the search handler, it returns
		// true when switching on and false after OnClickHandlerFinished when switching off.
		@Override
		public boolean onClicked() {
			boolean result = true;
			if ( !mEditing)
			{	
				mEditing = true;
				update();
			}
			else
			{	
				mEditing = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
				update();
				result = false;
			}
			return result;
		}
	};

}
