package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for Google Analytics' EasyTracker (SDK v2), which no package registry serves. It has
 * only the members the app calls, and it sends nothing.
 */
public class EasyTracker
{
	private static EasyTracker m_cInstance = null;

	private EasyTracker()
	{
	}

	public static synchronized EasyTracker getInstance()
	{
		if (m_cInstance == null)
			m_cInstance = new EasyTracker();
		return m_cInstance;
	}

	/**
	 * Ignored here; real EasyTracker reads its settings through this context.
	 */
	public void setContext(Context context)
	{
	}

	public void activityStart(Activity activity)
	{
	}

	public void activityStop(Activity activity)
	{
	}
}
