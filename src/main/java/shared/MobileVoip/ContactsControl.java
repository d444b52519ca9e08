/*
 * Declares the VoIP account's contact list, which is cleared and then refilled one contact at a
 * time with parallel arrays of numbers and types. It also declares the asynchronous lookup of a
 * phone number. A resolve request is a Runnable that carries the number and its receiver and can
 * be cancelled. The receiver gets the matching contacts as Match objects.
 */
package shared.MobileVoip;

import android.graphics.Bitmap;

/**
 * The contacts of the VoIP account (sent by the engine after logon) and the matching of phone numbers to the
 * phone's contacts.
 */
public interface ContactsControl
{
	public void ClearVoipClientContacts();

	public void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName,
			int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType);

	public interface ContactReceiver
	{
		/**
		 * Called on the resolver's thread; matches is null when no contact has the number.
		 */
		public void ContactResolved(AsyncResolveRequest request, Match[] matches);
	}

	public interface AsyncResolveRequest extends Runnable
	{
		public String GetPhoneNumber();

		public void Cancel();

		public ContactReceiver GetReceiver();
	}

	/**
	 * A contact whose number matched: the contact's number as stored and trimmed, and its pictures.
	 */
	public static class Match
	{
		public String Id;
		public String Name;
		public String PhoneNumber;
		public String TrimmedPhoneNumber;
		public Bitmap Picture;
		public Bitmap LargePicture;

		public Match(String id, String name, String phoneNumber, String trimmedPhoneNumber, Bitmap picture, Bitmap largePicture)
		{
			Id = id;
			Name = name;
			PhoneNumber = phoneNumber;
			TrimmedPhoneNumber = trimmedPhoneNumber;
			Picture = picture;
			LargePicture = largePicture;
		}

		@Override
		public String toString()
		{
			// Only the id, the name and the stored number are printed; the pictures are left out.
			return String.format("Match(%s, %s, %s)", Id, Name, PhoneNumber);
		}
	}
}
