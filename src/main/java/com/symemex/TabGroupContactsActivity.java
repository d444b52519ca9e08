/*
 * On creation, starts MultipleContactsActivity as the group's first child under the id
 * "MultipleContactsActivity".
 */
package com.symemex;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * The Contacts tab: the contact list and the screens it opens.
 */
public class TabGroupContactsActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("MultipleContactsActivity", new Intent(this, MultipleContactsActivity.class));
	}
}
