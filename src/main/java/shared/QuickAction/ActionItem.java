/*
 * Holds three independent values, each null until set. QuickAction.show copies them into a row
 * when it builds the popup, so changes made after show do not reach a popup already shown.
 */
package shared.QuickAction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row entry of a QuickAction: icon, title and what a tap does.
 */
public class ActionItem
{
	private String mTitle;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setIcon(Drawable icon)
	{
		mIcon = icon;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		mListener = listener;
	}

	public View.OnClickListener getListener()
	{
		return mListener;
	}
}
