/*
 * The setters fill an instance, adding one LabelledNumber per number. The getters read the numbers
 * back in the order they were added. isSameCountry checks every number against the country prefix,
 * and compareTo orders contacts for a list.
 */
package shared.Data;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One address-book contact as ContactResolver loads it: id, name, its numbers with their labels, and
 * the photos once loaded. Sorting puts a contact without a name (the "add contact" row) first, then
 * favorites, then the rest by name ignoring case.
 */
public class ContactData implements Comparable<ContactData>
{
	public static class LabelledNumber
	{
		public String Number;
		public String Label;

		public LabelledNumber(String number, String label)
		{
			Number = number;
			Label = label;
		}
	}

	private String mId;
	private String mName;
	private ArrayList<LabelledNumber> mNumbers = new ArrayList<LabelledNumber>();
	private Bitmap mPicture;
	private Bitmap mLargePicture;
	private boolean mFavorite;
	private String mCountryPrefix;

	public void setId(String id)
	{
		mId = id;
	}

	public String getId()
	{
		return mId;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}

	public void setPhoneNumber(String number, String label)
	{
		// Numbers are appended, duplicates included.
		mNumbers.add(new LabelledNumber(number, label));
	}

	/**
	 * In the same order as getLabelledPhoneNumbers.
	 */
	public String[] getPhoneNumbers()
	{
		// A new array is built on every call.
		String[] asNumbers = new String[mNumbers.size()];
		for (int i = 0; i < asNumbers.length; i++)
			asNumbers[i] = mNumbers.get(i).Number;
		return asNumbers;
	}

	public LabelledNumber[] getLabelledPhoneNumbers()
	{
		// The array is new, but it shares the LabelledNumber objects, so changing one of them
		// changes the contact.
		return mNumbers.toArray(new LabelledNumber[mNumbers.size()]);
	}

	/**
	 * The contacts query loads no mail addresses.
	 */
	public String getMail()
	{
		return null;
	}

	public boolean hasPicture()
	{
		return mPicture != null;
	}

	public Bitmap getPicture()
	{
		return mPicture;
	}

	public void setPicture(Bitmap picture)
	{
		mPicture = picture;
	}

	public boolean hasLargePicture()
	{
		return mLargePicture != null;
	}

	public Bitmap getLargePicture()
	{
		return mLargePicture;
	}

	public void setLargePicture(Bitmap picture)
	{
		mLargePicture = picture;
	}

	/**
	 * A contact loaded by a favorites-only query is a favorite.
	 */
	public void setBooleanOnlyFavorites(boolean onlyFavorites)
	{
		mFavorite = onlyFavorites;
	}

	public boolean isFavorite()
	{
		return mFavorite;
	}

	/**
	 * The dialling code of the phone's country ("31"), which isSameCountry compares the numbers with.
	 */
	public void setCountryPrefix(String prefix)
	{
		mCountryPrefix = prefix;
	}

	/**
	 * False when a number is dialled internationally (+ or 00) to another country than the phone's. A number
	 * without a country code is in the phone's country; with the phone's country unknown every number is.
	 */
	public boolean isSameCountry()
	{
		for (String number : getPhoneNumbers())
		{
			// Only digits and + are kept: "+44 (20) 12" becomes "+442012".
			String digits = number.replaceAll("[^0-9+]", "");
			// Worked example with prefix "31": "+442012" loses its + and becomes "442012", which
			// does not start with "31", so the result is false. "0031612" becomes "31612" and
			// passes. "0612" has no + or 00, so it passes.
			if (mCountryPrefix != null && digits.matches("(\\+|00).*") && !digits.replaceFirst("^(\\+|00)", "").startsWith(mCountryPrefix))
				return false;
		}
		return true;
	}

	@Override
	public int compareTo(ContactData other)
	{
		// A null name sorts first: null against "Ann" gives 0 - 1 = -1, and two null names are
		// equal.
		if (mName == null || other.mName == null)
			return (mName == null ? 0 : 1) - (other.mName == null ? 0 : 1);
		// A favorite comes before any non-favorite, so favorite "Zed" precedes "Ann".
		if (mFavorite != other.mFavorite)
			return mFavorite ? -1 : 1;
		return mName.compareToIgnoreCase(other.mName);
	}
}
