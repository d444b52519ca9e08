/*
 * Starts the call history as a child under REQUEST_CALLS. Each RESULT_OK from one history starts
 * the other under the opposite code, so the two alternate: calls, SMS, calls and so on.
 */
package com.symemex;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * The History tab: the call history and the SMS history, each of which hands over to the other when it
 * finishes with RESULT_OK. The group receives each result: the screen that started the other one is gone by then.
 */
public class TabGroupHistoryActivity extends TabGroupActivity
{
	/**
	 * The request codes tell onActivityResult which history just finished.
	 */
	private static final int REQUEST_CALLS = 1;
	private static final int REQUEST_SMS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivityForResult("HistoryActivity", new Intent(this, HistoryActivity.class), REQUEST_CALLS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result code starts nothing and leaves the current screen as it is.
		if (resultCode != RESULT_OK)
			return;
		// The four-argument form also passes this group, which lets the next result come back here
		// and keeps the alternation going.
		if (requestCode == REQUEST_CALLS)
			startChildActivityForResult("HistorySmsActivity", new Intent(this, HistorySmsActivity.class), REQUEST_SMS, this);
		else if (requestCode == REQUEST_SMS)
			startChildActivityForResult("HistoryActivity", new Intent(this, HistoryActivity.class), REQUEST_CALLS, this);
	}
}
