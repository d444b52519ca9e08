/*
 * add keeps the two lists the same length, so index i of each list forms one pair.
 */
package shared.Data;

import java.util.ArrayList;

/**
 * The phone's contacts as (name, number) pairs, one pair per number.
 */
public class CAsyncContactsQueryResult
{
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<String> mNumbers = new ArrayList<String>();

	void add(String sName, String sNumber)
	{
		mNames.add(sName);
		mNumbers.add(sNumber);
	}

	/**
	 * Appends the pairs to the two lists and returns how many were appended.
	 */
	public int getContactData(ArrayList<String> asNames, ArrayList<String> asNumbers)
	{
		// The lists are appended to, not replaced, so a caller that reuses them must clear them
		// first.
		asNames.addAll(mNames);
		asNumbers.addAll(mNumbers);
		return mNames.size();
	}
}
