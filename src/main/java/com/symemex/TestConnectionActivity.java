/*
 * Reads the current TestConnectionServer from Connections on creation and copies each of its
 * fields into a view. onPause reads every view back and passes all ten values to
 * SetTestConnectionServer in one call, on each pause, even when nothing was changed.
 */
package com.symemex;

import GarleLin.Connections.Connections;

import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;

/**
 * Hidden screen that edits the engine's test connection server: the address, port and VTP proxy to use
 * instead of the service's, each with its own switch, and SSL or VTP. The settings reach the engine when
 * the screen is left.
 */
public class TestConnectionActivity extends MobileApplicationActivity
{
	/**
	 * Each view mirrors one field of TestConnectionServer, and each value has its own overrule
	 * box.
	 */
	private CheckBox mUseCustomSettings;
	private EditText mAddress;
	private CheckBox mOverruleAddress;
	private EditText mPort;
	private CheckBox mOverrulePort;
	private EditText mVtpProxy;
	private CheckBox mOverruleVtpProxy;
	private CheckBox mSsl;
	private CheckBox mVtp;
	private CheckBox mOverruleSslVtp;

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
		setContentView(R.layout.testconnection);

		mUseCustomSettings = (CheckBox) findViewById(R.id.use_custom_settings_checkbox);
		mAddress = (EditText) findViewById(R.id.Input_Address);
		mOverruleAddress = (CheckBox) findViewById(R.id.Input_Address_checkbox);
		mPort = (EditText) findViewById(R.id.Input_Port);
		mOverrulePort = (CheckBox) findViewById(R.id.Input_Port_checkbox);
		mVtpProxy = (EditText) findViewById(R.id.Input_VTP_Proxy);
		mOverruleVtpProxy = (CheckBox) findViewById(R.id.Input_VTP_Proxy_checkbox);
		mSsl = (CheckBox) findViewById(R.id.SSL_checkbox);
		mVtp = (CheckBox) findViewById(R.id.VTP_checkbox);
		mOverruleSslVtp = (CheckBox) findViewById(R.id.Input_SSL_VTP_checkbox);

		Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
		mUseCustomSettings.setChecked(server.use_custom_settings);
		mAddress.setText(server.address);
		mOverruleAddress.setChecked(server.overrule_address);
		// The int port is shown as text; onPause parses it back.
		mPort.setText(String.valueOf(server.port));
		mOverrulePort.setChecked(server.overrule_port);
		mVtpProxy.setText(server.vtpProxy);
		mOverruleVtpProxy.setChecked(server.overrule_vtpProxy);
		mSsl.setChecked(server.ssl);
		mVtp.setChecked(server.vtp);
		mOverruleSslVtp.setChecked(server.overrule_ssl_vtp);
	}

	@Override
	protected void onPause()
	{
		// super.onPause must be called, as Android requires; the save below runs after it.
		super.onPause();
		int port;
		try
		{
			// Surrounding spaces are trimmed before parsing, so ' 5060 ' gives 5060.
			port = Integer.parseInt(mPort.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			// An empty, non-numeric or out-of-range port such as '', '50a' or '99999999999' is
			// saved as 0 instead of failing the pause.
			port = 0;
		}
		// Text values are trimmed before they are passed, in the same order as the views above.
		Connections.getInstance().SetTestConnectionServer(mUseCustomSettings.isChecked(),
				mAddress.getText().toString().trim(), mOverruleAddress.isChecked(),
				port, mOverrulePort.isChecked(),
				mVtpProxy.getText().toString().trim(), mOverruleVtpProxy.isChecked(),
				mSsl.isChecked(), mVtp.isChecked(), mOverruleSslVtp.isChecked());
	}
}
