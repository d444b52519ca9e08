/*
 * Shows one recipient field and a send button. The click handler trims the text, picks e-mail or
 * SMS and asks mUserControl to send, and it closes the screen only when sending reports success.
 */
package com.symemex;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;

/**
 * Invites a friend: a text message to a phone number, or an e-mail to an address with an '@'.
 */
public class InvitationActivity extends MobileApplicationActivity
{
	private EditText mEditTextRecipient;

	/**
	 * Empty: the screen listens to no broadcasts, and this code saves nothing across recreation.
	 */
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
		// Must come before setContentView; Android throws if a window feature is requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_invitation);

		mEditTextRecipient = (EditText) findViewById(R.id.invitation_edittext_text);
		Button buttonSend = (Button) findViewById(R.id.invitation_button_send);
		buttonSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String recipient = mEditTextRecipient.getText().toString().trim();
				// An empty or all-space field does nothing and shows no message.
				if (recipient.length() == 0)
					return;
				// Any '@' counts as an address: 'a@b' goes by e-mail and '0612345678' by SMS; no
				// other check is made here.
				boolean sent = recipient.contains("@")
						? getApp().mUserControl.SendInvitationEMail(recipient)
						: getApp().mUserControl.SendInvitationSMS(recipient);
				// When sending fails, the screen stays open with the text still in the field.
				if (sent)
				{
					Toast.makeText(InvitationActivity.this, R.string.InvitationActivity_ThankAfterInvitation, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}
}
