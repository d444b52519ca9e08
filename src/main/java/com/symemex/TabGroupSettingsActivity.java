/*
 * On creation, starts SettingsActivity as the group's first child under the id "SettingsActivity".
 */
package com.symemex;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * The Settings tab: the settings and the screens they open.
 */
public class TabGroupSettingsActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("SettingsActivity", new Intent(this, SettingsActivity.class));
	}
}
