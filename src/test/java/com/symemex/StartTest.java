/*
 * Starts the app as the launcher does and checks the engine state, the four tabs, that Settings
 * opens first with its tab's activity as its parent, that tab 2 holds the numpad and that the
 * known account logs on.
 */
package com.symemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;

import GarleLin.UserAccount.IUserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.VCCBControl;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherOpensTheTabsOnSettingsAndTheEngineLogsOn()
	{
		TabActivity main = Phone.start();

		assertEquals(VCCBControl.EVCCBState.Started, Phone.app().mVCCBControl.GetVCCBState());
		assertEquals(4, main.getTabWidget().getTabCount());
		assertTrue(Phone.screen(main) instanceof SettingsActivity);
		assertSame(main.getCurrentActivity(), Phone.screen(main).getParent());
		// Tab indexes count from 0.
		assertTrue(Phone.tab(main, 2) instanceof NumpadActivity);

		Phone.logOn();
		assertEquals(IUserAccount.UserState.LoggedOn, Phone.app().mUserControl.GetCurrentUserState());
	}
}
