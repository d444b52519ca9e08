/*
 * Helpers that drive the app in Robolectric tests through the one application object from
 * RuntimeEnvironment. start follows the launcher into the tab activity, logOn signs in through the
 * user control, and screen, tab, text and type reach the screen on the current tab. Calls that set
 * the engine working are followed by idle, so the test's next assertion sees the app after it has
 * handled the answer.
 */
package com.symemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import GarleLin.UserAccount.IUserAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.PermissionControl;

/**
 * The phone that the tests use: the app as the manifest starts it, with the engine's stand-in answering.
 */
public final class Phone
{
	public static final String USER = "demo";
	public static final String PASSWORD = "demo1234";

	private Phone()
	{
	}

	public static MobileVoipApplication app()
	{
		// The cast fails with ClassCastException under a test configured with a plain Application.
		return (MobileVoipApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the engine's thread has answered and the app has handled it. */
	public static void idle()
	{
		// Eight rounds of draining the main looper with 40 ms sleeps between them give other
		// threads about 320 ms to post work, and the final idle runs what they posted during the
		// last sleep.
		for (int i = 0; i < 8; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher activity and the tab activity it starts, as the phone starts the app. */
	public static TabActivity start()
	{
		Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// The intent the launcher started is passed on as it is, so MobileVoipActivity gets
		// whatever extras it set.
		Intent intent = shadowOf(entry).getNextStartedActivity();
		TabActivity main = Robolectric.buildActivity(MobileVoipActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** Signs in with the known account as the Settings screen does, and waits for the engine's answer. */
	public static void logOn()
	{
		app().mUserControl.SetChangedUserAccount(USER, PASSWORD, "", "", -1, "", -1);
		idle();
		if (app().mUserControl.GetCurrentUserState() != IUserAccount.UserState.LoggedOn)
			throw new IllegalStateException("not logged on: " + app().mUserControl.GetCurrentUserState());
	}

	/** The screen on the current tab. */
	public static Activity screen(TabActivity main)
	{
		// The current tab's activity must be an ActivityGroup, or the cast fails; the screen is
		// the one its local activity manager shows.
		return ((ActivityGroup) main.getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
	}

	/** Turns on one more of the build's feature switches. */
	public static void allow(final PermissionControl.Permission feature)
	{
		// The current control is kept and asked about every other switch, so repeated calls add
		// up, each one wrapping the last.
		final PermissionControl build = app().mPermissionControl;
		app().mPermissionControl = new PermissionControl()
		{
			@Override
			public boolean isAllowed(Permission permission)
			{
				return permission == feature || build.isAllowed(permission);
			}
		};
	}

	public static String string(int id, Object... args)
	{
		return app().getString(id, args);
	}

	/** The text of a view of the screen. */
	public static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types into a field of the screen and lets the app react. */
	public static void type(Activity screen, int id, String text)
	{
		((TextView) screen.findViewById(id)).setText(text);
		idle();
	}

	/** Switches to a tab and returns the screen on it. */
	public static Activity tab(TabActivity main, int index)
	{
		main.getTabHost().setCurrentTab(index);
		idle();
		return screen(main);
	}
}
