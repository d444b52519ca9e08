/*
 * Builds the wizard on one ViewFlipper whose children are the six pages, indexed by the PAGE_
 * constants. Most back and next controls only flip pages through goTo. Only page 3's next
 * validates the number, stores it with SetOwnNumber, and fills the country texts of pages 4 and 5
 * and the overview of page 6 before moving on. Those texts therefore show the values read at the
 * last accepted number. The finish controls on page 6 mark the wizard completed and may start the
 * call.
 */
package com.symemex;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.MobileApplicationActivity;

/**
 * The local access wizard: what local access is (page 1, with more information on page 2), the user's own
 * phone number (3), the SIM card's country (4), the country the call is made from (5) and an overview (6).
 * Finishing completes the wizard; with the number it was opened for ("phonenumber"), it then calls it.
 */
public class LocalAccessActivity extends MobileApplicationActivity
{
	/**
	 * Child indexes of mFlipper, so they must follow the order of the pages in the layout; page n
	 * of the wizard is index n-1.
	 */
	private static final int PAGE_WHAT = 0;
	private static final int PAGE_MORE_INFORMATION = 1;
	private static final int PAGE_PHONENUMBER = 2;
	private static final int PAGE_SIMCOUNTRY = 3;
	private static final int PAGE_CALLCOUNTRY = 4;
	private static final int PAGE_OVERVIEW = 5;

	private ViewFlipper mFlipper;
	private EditText mEditTextPhoneNumber;
	/**
	 * The number to call after finishing; null when the wizard was opened without one.
	 */
	private String mReceiver;

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
	}

	@Override
	protected void saveVisibleState(Bundle icicle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle icicle)
	{
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_local_access_wizard1);

		final CommunicationControl communicationControl = getApp().mCommunicationControl;
		// getStringExtra returns null when the extra is absent, and the later checks allow for
		// that.
		mReceiver = getIntent().getStringExtra("phonenumber");
		mFlipper = (ViewFlipper) findViewById(R.id.layout_local_access_view_flipper);
		mEditTextPhoneNumber = (EditText) findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
		// Prefills the field with the stored number; the field is left alone when the engine has
		// none.
		String ownNumber = communicationControl.GetOwnNumber();
		if (ownNumber != null)
			mEditTextPhoneNumber.setText(ownNumber);
		// Runs once on each opening, before the page 3 handler reads the SIM and call country
		// names.
		communicationControl.SetNewCallAndSimCountry();

		// Each direction has both a text control and an image control, and both get the same
		// target.
		goTo(R.id.layout_local_access_text_view_more_information_f1, PAGE_MORE_INFORMATION);
		goTo(R.id.layout_local_access_text_view_next_f1, PAGE_PHONENUMBER);
		goTo(R.id.layout_local_access_image_view_next_f1, PAGE_PHONENUMBER);
		goTo(R.id.layout_local_access_text_view_back_f2, PAGE_WHAT);
		goTo(R.id.layout_local_access_image_view_back_f2, PAGE_WHAT);
		// Back from page 3 goes to page 1, skipping the information page.
		goTo(R.id.layout_local_access_text_view_back_f3, PAGE_WHAT);
		goTo(R.id.layout_local_access_image_view_back_f3, PAGE_WHAT);
		// Back from page 4 returns to page 3, so the number can be changed and checked again.
		goTo(R.id.layout_local_access_text_view_back_f4, PAGE_PHONENUMBER);
		goTo(R.id.layout_local_access_image_view_back_f4, PAGE_PHONENUMBER);
		goTo(R.id.layout_local_access_text_view_next_f4, PAGE_CALLCOUNTRY);
		goTo(R.id.layout_local_access_image_view_next_f4, PAGE_CALLCOUNTRY);
		goTo(R.id.layout_local_access_text_view_back_f5, PAGE_SIMCOUNTRY);
		goTo(R.id.layout_local_access_image_view_back_f5, PAGE_SIMCOUNTRY);
		goTo(R.id.layout_local_access_text_view_next_f5, PAGE_OVERVIEW);
		goTo(R.id.layout_local_access_image_view_next_f5, PAGE_OVERVIEW);
		goTo(R.id.layout_local_access_text_view_back_f6, PAGE_CALLCOUNTRY);
		goTo(R.id.layout_local_access_image_view_back_f6, PAGE_CALLCOUNTRY);

		View.OnClickListener phoneNumberNext = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Spaces are removed before the check, so '06 1234 5678' becomes '0612345678'.
				String number = mEditTextPhoneNumber.getText().toString().replace(" ", "");
				// matches needs the whole string: an optional leading plus, then six or more
				// digits. '+0123456' passes, while '12345' and '06-123456' fail.
				if (!number.matches("\\+?[0-9]{6,}"))
				{
					Toast.makeText(LocalAccessActivity.this, R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
					return;
				}
				// Saved here, when page 3 is left, not when the wizard finishes.
				communicationControl.SetOwnNumber(number);
				((TextView) findViewById(R.id.layout_local_access_text_view_simcard_country_f4)).setText(communicationControl.GetSIMCountryName());
				((TextView) findViewById(R.id.layout_local_access_text_view_calling_country_f5)).setText(communicationControl.GetCallIsoCountryName());
				((TextView) findViewById(R.id.layout_local_access_text_view_receiver_value_f6)).setText(mReceiver == null ? "" : mReceiver);
				((TextView) findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6)).setText(number);
				((TextView) findViewById(R.id.layout_local_access_text_view_simcountry_value_f6)).setText(communicationControl.GetSIMCountryName());
				((TextView) findViewById(R.id.layout_local_access_text_view_callcountry_value_f6)).setText(communicationControl.GetCallIsoCountryName());
				// Reached only after the check above, so a rejected number keeps the user on page
				// 3.
				mFlipper.setDisplayedChild(PAGE_SIMCOUNTRY);
			}
		};
		findViewById(R.id.layout_local_access_text_view_next_f3).setOnClickListener(phoneNumberNext);
		findViewById(R.id.layout_local_access_image_view_next_f3).setOnClickListener(phoneNumberNext);

		View.OnClickListener finishWizard = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Marked completed whether or not a call follows.
				communicationControl.SetLocalAccessWizardCompleted();
				Toast.makeText(LocalAccessActivity.this, R.string.LocalAccessActivity_ThankLocalAccessWizard, Toast.LENGTH_LONG).show();
				// An empty receiver is treated like none: the wizard closes without calling.
				if (mReceiver != null && mReceiver.length() > 0)
					communicationControl.StartLocalAccessCall(mReceiver);
				finish();
			}
		};
		// Three controls on page 6 share the finish handler, the call image among them.
		findViewById(R.id.layout_local_access_text_view_next_f6).setOnClickListener(finishWizard);
		findViewById(R.id.layout_local_access_image_view_next_f6).setOnClickListener(finishWizard);
		findViewById(R.id.layout_local_access_image_view_call_f6).setOnClickListener(finishWizard);
	}

	/**
	 * Binds a click on viewId to show the given page; page is final so the anonymous listener can
	 * capture it.
	 */
	private void goTo(int viewId, final int page)
	{
		findViewById(viewId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFlipper.setDisplayedChild(page);
			}
		});
	}
}
