/*
 * Handles incoming SMS broadcasts. It decodes each PDU in the intent, joins the parts from the
 * same sender into one incoming message, and stores each joined message through the application's
 * phone data control.
 */
package com.symemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

import shared.MobileVoip.PhoneAddress;
import shared.MobileVoip.SmsStorage;

public class SmsReceiver extends BroadcastReceiver {

	public static final String SMS_EXTRA_NAME = "pdus";
	public static final String SMS_URI = "content://sms";
	public static final String ADDRESS = "address";
	public static final String PERSON = "person";
	public static final String DATE = "date";
	public static final String READ = "read";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String BODY = "body";
	public static final String SEEN = "seen";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final MobileVoipApplication app = (MobileVoipApplication) context.getApplicationContext();
			Bundle extras = intent.getExtras();

			if (extras != null) {
				// Get all messages
				Object[] smsExtra = (Object[]) extras.get(SMS_EXTRA_NAME);
				// Keyed by sender address, so parts from one sender within this broadcast merge
				// into one entry, appended in PDU order.
				HashMap<String, SmsStorage.Sms> receivedMessages = new HashMap<String, SmsStorage.Sms>();

				for (int i = 0; i < smsExtra.length; ++i) {
					SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsExtra[i]);

					SmsStorage.Sms sms = receivedMessages.get(smsmsg.getOriginatingAddress());
					if (sms == null) {
						// The timestamp is the time of receipt, not the time carried in the PDU.
						sms = new SmsStorage.Sms(new PhoneAddress(smsmsg.getOriginatingAddress()), new Date(), smsmsg.getMessageBody(), SmsStorage.Sms.Result.receiveSuccess,
								SmsStorage.Sms.Direction.incomming);
						receivedMessages.put(smsmsg.getOriginatingAddress(), sms);
					}
					else {
						sms.mSms += smsmsg.getMessageBody();
					}
				}

				for (SmsStorage.Sms sms : receivedMessages.values()) {
					// Add to list
					app.mPhoneDataControl.insertSms(sms);
				}
			}
		}
		catch (final Throwable t) {
			// Any failure, including a broadcast without the PDU array, is logged, and any
			// messages of this broadcast not yet stored are dropped.
			Log.e("mobilevoip", "SmsReceiver exception", t);
		}
	}
}
