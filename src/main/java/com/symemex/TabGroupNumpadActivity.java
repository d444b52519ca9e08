/*
 * On creation, starts NumpadActivity as the group's first child under the id "NumpadActivity".
 */
package com.symemex;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * The Call tab: the numpad and the screens it opens.
 */
public class TabGroupNumpadActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("NumpadActivity", new Intent(this, NumpadActivity.class));
	}
}
