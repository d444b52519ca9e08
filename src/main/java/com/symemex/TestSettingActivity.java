/*
 * Builds the form from the siplogin layout, fills the provider spinner from the user control's SIP
 * providers, and prefills the fields from the current account if there is one. Login reads every
 * field, turns both port fields into numbers through port, hands everything to
 * SetChangedUserAccount in one call and closes the screen.
 */
package com.symemex;

import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import shared.MobileVoip.MobileApplication;

/**
 * Hidden screen that sets every part of the SIP account by hand: user, password, provider, registrar and
 * proxy with their ports. Login stores the account, which the engine then logs on with.
 */
public class TestSettingActivity extends Activity
{
	private EditText mUsername;
	private EditText mPassword;
	private Spinner mProvider;
	private EditText mRegistrar;
	private EditText mRegistrarPort;
	private EditText mProxy;
	private EditText mProxyPort;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.siplogin);
		// The cast requires the application class to be MobileApplication; the click handler
		// captures this reference, which is why it is final.
		final MobileApplication app = (MobileApplication) getApplication();

		mUsername = (EditText) findViewById(R.id.editTextUsername);
		mPassword = (EditText) findViewById(R.id.editTextPassword);
		mProvider = (Spinner) findViewById(R.id.spinnerSIPProvider);
		mRegistrar = (EditText) findViewById(R.id.editTextRegistrar);
		mRegistrarPort = (EditText) findViewById(R.id.editTextRegistrarPort);
		mProxy = (EditText) findViewById(R.id.editTextProxy);
		mProxyPort = (EditText) findViewById(R.id.editTextProxyPort);

		// A null provider list gives an empty spinner; getSelectedItem then returns null and Login
		// sends an empty provider name.
		String[] providers = app.mUserControl.GetSIPProviders();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				providers == null ? new String[0] : providers);
		mProvider.setAdapter(adapter);

		IUserAccount.UserAccountInfo account = app.mUserControl.GetCurrentAccountInfo();
		if (account != null)
		{
			mUsername.setText(account.sUserName);
			mRegistrar.setText(account.RegistrarHost);
			mProxy.setText(account.ProxyHost);
			// -1 means no proxy port and leaves the field empty; port turns an empty field back
			// into -1, so an untouched form stores the same value.
			if (account.ProxyPort != -1)
				mProxyPort.setText(String.valueOf(account.ProxyPort));
			// getPosition gives -1 for a name that is not in the list, and the spinner then stays
			// on its first entry.
			int provider = adapter.getPosition(account.SIPProviderName);
			if (provider >= 0)
				mProvider.setSelection(provider);
		}

		Button login = (Button) findViewById(R.id.buttonSipLogin);
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object provider = mProvider.getSelectedItem();
				// The username and hosts are trimmed, but the password is sent exactly as typed,
				// spaces included.
				app.mUserControl.SetChangedUserAccount(mUsername.getText().toString().trim(),
						mPassword.getText().toString(),
						provider == null ? "" : provider.toString(),
						mProxy.getText().toString().trim(), port(mProxyPort),
						mRegistrar.getText().toString().trim(), port(mRegistrarPort));
				finish();
			}
		});
	}

	/**
	 * -1 when the field holds no number.
	 */
	private static int port(EditText field)
	{
		try
		{
			// Surrounding spaces are dropped first: " 5060 " gives 5060, while "" or "abc" throw
			// and give -1.
			return Integer.parseInt(field.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
