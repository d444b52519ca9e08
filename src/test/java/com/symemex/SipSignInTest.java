/*
 * Turns on the blocked_till_signed_in switch and starts the app, then checks that the sign-in
 * panel shows over three tabs with the numpad current. It then signs in with the known account on
 * the first listed provider and checks the user state and that the panel gives way to the
 * application.
 */
package com.symemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import GarleLin.UserAccount.IUserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.PermissionControl;

/** J2: with the blocked_till_signed_in switch on, the app opens on the SIP sign-in and shows its tabs once signed in. */
@RunWith(RobolectricTestRunner.class)
public class SipSignInTest
{
	@Test
	public void signInWithAListedProviderOpensTheCallTabs()
	{
		// Set before Phone.start, so the activities created there already see the switch.
		Phone.allow(PermissionControl.Permission.blocked_till_signed_in);
		TabActivity main = Phone.start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.SignIn).getVisibility());
		assertEquals(3, main.getTabWidget().getTabCount());
		assertTrue(Phone.screen(main) instanceof NumpadActivity);

		((EditText) main.findViewById(R.id.sip_login_username)).setText(Phone.USER);
		((EditText) main.findViewById(R.id.sip_login_password)).setText(Phone.PASSWORD);
		Spinner providers = (Spinner) main.findViewById(R.id.sip_login_spinner_provider);
		// More than one provider must be listed; position 0 is then chosen.
		assertTrue(providers.getCount() > 1);
		providers.setSelection(0);
		main.findViewById(R.id.sip_login_btn_login).performClick();
		Phone.idle();

		assertEquals(IUserAccount.UserState.LoggedOn, Phone.app().mUserControl.GetCurrentUserState());
		assertEquals(View.GONE, main.findViewById(R.id.SignIn).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.TheApplication).getVisibility());
	}
}
