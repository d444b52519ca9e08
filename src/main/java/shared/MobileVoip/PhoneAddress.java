/*
 * Keeps a number in two forms: the text as given, returned by toString and GetOriginalNumber, and
 * a digits-only form that equals, hashCode, compareTo and match all use. Both forms are fixed in
 * the constructor, so hashing always agrees with equality.
 */
package shared.MobileVoip;

/**
 * A phone number as given (for display) and trimmed to its digits without leading zeros (for comparing).
 * Two addresses are equal when their trimmed numbers are.
 */
public class PhoneAddress
{
	private String mOriginalNumber;
	private String mNumber;

	public PhoneAddress(String number)
	{
		mOriginalNumber = number;
		mNumber = getTrimmedPhoneNumber(number);
	}

	public String GetNumber()
	{
		return mNumber;
	}

	public String GetOriginalNumber()
	{
		return mOriginalNumber;
	}

	/**
	 * 0 when the trimmed numbers are the same.
	 */
	public int compareTo(String number)
	{
		return mNumber.compareTo(getTrimmedPhoneNumber(number));
	}

	/**
	 * Same number, or one ends with the other when that one has more than 4 digits: "0612345678" matches
	 * "31612345678".
	 */
	public boolean match(PhoneAddress other)
	{
		String a = mNumber, b = other.mNumber;
		// The length check stops short numbers from matching by suffix: "345" never matches
		// "12345", but two empty numbers still match through equals.
		return a.equals(b) || (b.length() > 4 && a.endsWith(b)) || (a.length() > 4 && b.endsWith(a));
	}

	/**
	 * Keeps digits only and drops leading zeros; null gives "".
	 */
	public static String getTrimmedPhoneNumber(String number)
	{
		StringBuilder sb = new StringBuilder();
		// A zero is dropped only while nothing has been kept yet, so "+31 06 12" gives "310612"
		// and "000" gives "", the same as null.
		if (number != null)
			for (char c : number.toCharArray())
				if (Character.isDigit(c) && (sb.length() > 0 || c != '0'))
					sb.append(c);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof PhoneAddress) && ((PhoneAddress) o).mNumber.equals(mNumber);
	}

	@Override
	public int hashCode()
	{
		return mNumber.hashCode();
	}

	@Override
	public String toString()
	{
		return mOriginalNumber;
	}
}
