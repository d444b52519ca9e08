/*
 * Collects the fields for a new account under one label, checks them locally, and asks UserControl
 * to create the user. Brand and product codes arrive as intent extras, together with a label shown
 * in the header. The country spinner fills from ConfigurationControl and is preselected from the
 * SIM country when one is found. Pressing register validates the form, calls CreateMVUser and
 * shows a wait dialog. The outcome arrives later through a registration broadcast, which dismisses
 * the dialog and either finishes with RESULT_OK or shows the error while the form stays open.
 */
package com.symemex;

import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ConfigurationControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.VCCBError;

public class RegistrationActivity extends MobileApplicationActivity {

	// Components
	TextView mTextViewHeader;
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	EditText mEditTextRepeatPassword;
	EditText mEditTextEmail;
	Spinner mSpinnerCountry;
	TextView mEditTextPhoneNumberPrefix;
	EditText mEditTextPhoneNumber;
	Button mButtonRegister;
	/**
	 * Single wait dialog for a pending creation; it is null when none exists, so showProgress
	 * builds one and clearProgress resets it to null.
	 */
	private ProgressDialog progressBarWaitRegistration;

	// Country information
	int mCountryIsoCode;
	/**
	 * These country fields mirror the current spinner choice and keep their defaults (0 and null)
	 * until a country is selected or preselected from the SIM; only the ISO code goes into the
	 * create request.
	 */
	String mPrefix;
	String mCountryName;

	/**
	 * Label text from the starting intent, used in the header and in the success message; it may
	 * be null.
	 */
	private String mLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreate - Start");
		super.onCreate(savedInstanceState);

		// Inflates with the parent activity as context, because this screen is hosted inside a
		// parent activity that also owns its dialogs.
		final LayoutInflater vi = LayoutInflater.from(this.getParent());
		final View viewToLoad = vi.inflate(R.layout.layout_registration, null);
		this.setContentView(viewToLoad);

		// Find components
		this.mTextViewHeader = (TextView) this.findViewById(R.id.RegistrationTextViewHeader);
		this.mEditTextUserName = (EditText) this.findViewById(R.id.RegistrationEditTextUserName);
		this.mEditTextPassword = (EditText) this.findViewById(R.id.RegistrationEditTextPassword);
		this.mEditTextRepeatPassword = (EditText) this.findViewById(R.id.RegistrationEditTextRepeatPassword);
		// Both password fields share one watcher, so an edit in either one recolors the repeat
		// field.
		this.mEditTextPassword.addTextChangedListener(this.mPasswordMatcher);
		this.mEditTextRepeatPassword.addTextChangedListener(this.mPasswordMatcher);
		this.mEditTextEmail = (EditText) this.findViewById(R.id.RegistrationEditTextEmail);
		this.mSpinnerCountry = (Spinner) this.findViewById(R.id.RegistrationSpinnerCountry);
		this.mSpinnerCountry.setPrompt(this.getResources().getString(R.string.RegistrationActivity_SetPromptCountry));

		// Fill spinner with country list
		final ArrayList<ConfigurationControl.Country> countries = new ArrayList<ConfigurationControl.Country>();
		// Copies the configured country list into a new list for the adapter. If that list is
		// empty, the spinner shows nothing and the country fields keep their defaults.
		countries.addAll(this.getRunningApp().mConfigurationControl.GetCountryList());
		final CountryArrayAdapter adapter = new CountryArrayAdapter(this.getParent(), R.drawable.dropdown_item, countries);
		adapter.setDropDownViewResource(R.drawable.dropdown_item_selected);
		this.mSpinnerCountry.setAdapter(adapter);
		this.mSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection copies the chosen country into the prefix view and the country
				// fields.
				RegistrationActivity.this.setCurrentSelectedPrefix();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Phone number
		this.mEditTextPhoneNumberPrefix = (TextView) this.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
		this.mEditTextPhoneNumber = (EditText) this.findViewById(R.id.RegistrationEditTextPhoneNumber);

		// Register button
		this.mButtonRegister = (Button) this.findViewById(R.id.RegistrationButtonRegister);
		this.mButtonRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Check given parameters
				if (RegistrationActivity.this.checkParameters()) {
					// Absent product or brand extras are sent as -1. The request completes
					// elsewhere and its result returns through the registration broadcast handled
					// in onSetupReceivers, so only the wait dialog is shown here.
					RegistrationActivity.this.getRunningApp().mUserControl.CreateMVUser(getIntent().getIntExtra("WxxProduct", -1), getIntent().getIntExtra("Product", -1),
							getIntent().getIntExtra("Brand", -1), RegistrationActivity.this.mEditTextUserName.getText().toString(),
							RegistrationActivity.this.mEditTextPassword.getText().toString(), RegistrationActivity.this.mCountryIsoCode,
							RegistrationActivity.this.mEditTextEmail.getText().toString());
					RegistrationActivity.this.showProgress();
				}
			}
		});

		// Receive label from startactivity intent and update screen
		this.mLabel = this.getIntent().getStringExtra("Label");
		// A null or empty label leaves the layout's default header text in place.
		if ((this.mLabel != null) && (this.mLabel.compareToIgnoreCase("") != 0)) {
			this.mTextViewHeader.setText(String.format(this.getResources().getString(R.string.RegistrationActivity_RegistrationTitle), this.mLabel));
		}

		// Preselection is best effort: any throwable is logged, and the spinner keeps whatever it
		// showed before.
		try {
			final TelephonyManager tMgr = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Two-letter country code of the SIM. When it is null or empty, preselection is
			// skipped.
			final String countryIsoLetters = tMgr.getSimCountryIso();
			if ((countryIsoLetters != null) && (!countryIsoLetters.contentEquals(""))) {
				final ConfigurationControl.Country country = this.getApp().mConfigurationControl.GetCountry(countryIsoLetters);
				if (country != null) {
					this.mCountryIsoCode = country.Iso;
					this.mPrefix = country.Prefix;
					this.mCountryName = country.Name;

					// Finds the spinner position by reference identity, so a match depends on
					// GetCountry returning the same object that the list holds.
					int i = 0;
					for (; i < this.mSpinnerCountry.getAdapter().getCount(); i++) {
						if (this.mSpinnerCountry.getAdapter().getItem(i) == country) {
							break;
						}
					}
					this.mSpinnerCountry.setSelection(i);
					// Applies the prefix and country fields at once, rather than relying only on
					// the selection listener.
					this.setCurrentSelectedPrefix();
				}
			}
		}
		catch (final Throwable t) {
			Log.e("mobilevoip", "onCreate - Exception caught", t);
		}
		Debug.Trace(this, "onCreate - Einde");
	}

	/**
	 * Checks the fields in a fixed order, toasts only the first failure, and returns true only
	 * when every check passes. For example, a three-letter user name stops at the length check
	 * even if the email is also empty. User names must be 4 to 39 characters long and the two
	 * passwords must match exactly. The email only needs to contain both '@' and '.' anywhere, so
	 * 'a.b@c' passes.
	 */
	private boolean checkParameters() {
		boolean bResult = false;

		// Check user name
		if (this.mEditTextUserName.getText().toString().length() == 0) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername), Toast.LENGTH_LONG).show();
		}
		else if (this.mEditTextUserName.getText().toString().length() < 4) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), Toast.LENGTH_LONG).show();
		}
		else if (this.mEditTextUserName.getText().toString().length() > 39) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername), Toast.LENGTH_LONG).show();
		}
		else if (this.mEditTextPassword.getText().toString().length() == 0) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword), Toast.LENGTH_LONG).show();
		}
		else if (this.mEditTextPassword.getText().toString().compareTo(this.mEditTextRepeatPassword.getText().toString()) != 0) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), Toast.LENGTH_LONG).show();
		}
		else if (this.mEditTextEmail.getText().toString().length() == 0) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail), Toast.LENGTH_LONG).show();
		}
		else if ((!this.mEditTextEmail.getText().toString().contains("@")) || (!this.mEditTextEmail.getText().toString().contains("."))) {
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail), Toast.LENGTH_LONG).show();
		}
		else if (this.mEditTextPhoneNumber.getText().toString().length() == 0) {
			// The phone number must be non-empty; its content is not otherwise checked.
			Toast.makeText(this, this.getResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), Toast.LENGTH_LONG).show();
		}
		else {
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Reads the spinner's current item. When nothing is selected the item is null, which leaves
	 * the prefix text and country fields unchanged. A prefix of 31 is shown as +31.
	 */
	private void setCurrentSelectedPrefix() {
		final ConfigurationControl.Country country = (ConfigurationControl.Country) this.mSpinnerCountry.getSelectedItem();
		if (country != null) {
			this.mEditTextPhoneNumberPrefix.setText("+" + country.Prefix);
			this.mCountryIsoCode = country.Iso;
			this.mPrefix = country.Prefix;
			this.mCountryName = country.Name;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If a creation is still running when the screen resumes, the wait dialog is shown again.
		final IUserAccount.RegistrationResult registrationResult = this.getRunningApp().mUserControl.GetRegistrationState();
		if (registrationResult.mCreating) {
			this.showProgress();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so that it does not outlive the activity.
		this.clearProgress();
	}

	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
	}

	private void clearProgress() {
		if (this.progressBarWaitRegistration != null) {
			if (this.progressBarWaitRegistration.isShowing()) {
				this.progressBarWaitRegistration.dismiss();
			}
			this.progressBarWaitRegistration = null;
		}
	}

	/**
	 * Creates the dialog only once, as indeterminate and cancelable, on the parent activity. Later
	 * calls show it again if it was cancelled, and they reset the message.
	 */
	private void showProgress() {
		if (this.progressBarWaitRegistration == null) {
			this.progressBarWaitRegistration = ProgressDialog.show(this.getParent(), this.getResources().getString(R.string.hello), this.getResources()
					.getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage), true, true);
		}
		if (!this.progressBarWaitRegistration.isShowing()) {
			this.progressBarWaitRegistration.show();
		}
		this.progressBarWaitRegistration.setMessage(this.getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
	}

	/**
	 * Colors the repeat field red while the two entries differ by an exact, case-sensitive
	 * comparison, and black once they match; it runs after every edit of either field.
	 */
	private TextWatcher mPasswordMatcher = new TextWatcher() {
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		public void afterTextChanged(Editable e) {
			if (RegistrationActivity.this.mEditTextPassword.getText().toString().compareTo(RegistrationActivity.this.mEditTextRepeatPassword.getText().toString()) != 0) {
				RegistrationActivity.this.mEditTextRepeatPassword.setTextColor(Color.RED);
			}
			else {
				RegistrationActivity.this.mEditTextRepeatPassword.setTextColor(Color.BLACK);
			}
		}
	};

	/**
	 * Runs for each registration broadcast. On success it sets RESULT_OK, which the label list
	 * uses to close itself, shows a confirmation naming the user and the label, and finishes. On
	 * failure it turns the error code into a user message, records that message with the raw code
	 * in the event log, and shows it while the form stays open for another try.
	 */
	void handleCreateNewUserResult(final boolean createNewUserSuccess, final int error) {
		this.clearProgress();
		if (createNewUserSuccess) {
			this.setResult(Activity.RESULT_OK);
			this.getApp().mUserControl.ShowAlertDialog(this.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle),
					String.format(this.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage),
							this.mEditTextUserName.getText(), this.mLabel),
					new UserControl.Alert.Button(this.getResources().getString(R.string.Global_ButtonTextOk), null), null);
			this.finish();
		}
		else {
			EventDbs.instance.Add(EventDbs.EventType.Creation,
			        String.format("Create result: %s (%d)", VCCBError.getUserString(VCCBError.parse(error), this), error));
			this.getApp().mUserControl.ShowAlertDialog(this.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle),
			        VCCBError.getUserString(VCCBError.parse(error), this), new UserControl.Alert.Button(this.getResources().getString(R.string.Global_ButtonTextOk), null), null);
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		// Register on result of registration
		broadcastSubscription.Add("finarea.Scydo.BroadCastId.REGISTRATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(final Intent intent) {
				// A broadcast that lacks these extras counts as a failure with error code 0.
				final boolean bRegistrationResult = intent.getBooleanExtra("finarea.Scydo.Value.REGISTRATION_RESULT", false);
				final int iRegistrationError = intent.getIntExtra("finarea.Scydo.Value.REGISTRATION_ERROR", 0);
				RegistrationActivity.this.handleCreateNewUserResult(bRegistrationResult, iRegistrationError);
			}
		});
	}
}
