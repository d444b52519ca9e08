/*
 * A thin ArrayAdapter over Country objects. As ArrayAdapter does, each row shows the item's
 * toString in the TextView given by textViewResourceId.
 */
package com.symemex;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import shared.MobileVoip.ConfigurationControl;

/**
 * The country list of a spinner; its items are the configuration's own Country objects.
 */
public class CountryArrayAdapter extends ArrayAdapter<ConfigurationControl.Country>
{
	public CountryArrayAdapter(Context context, int textViewResourceId, List<ConfigurationControl.Country> objects)
	{
		super(context, textViewResourceId, objects);
	}
}
