/*
 * Implements the contact query on the ContactsContract API, reading one row per phone number from
 * the phone data table. The column methods return ContactsContract column names for queries on
 * getUri, and getTypeLabel turns a code from the type column into a localized string. Photos are
 * read through the Context given to setDependency: thumbnails through the contact photo stream,
 * large photos through the contact's display_photo file. registerContentObserver watches raw
 * contacts, so the observer hears of changes to any of them.
 */
package com.symemex;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CManagedContactQueryNew extends CManagedContactQuery {

	private Context context;
	private static Context mContext;
	
	/**
	 * Each phone number of a contact is its own row here, so one contact with two numbers yields
	 * two rows with the same CONTACT_ID value.
	 */
	public Uri getUri()
	{
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}
	
	public String getName()
	{		
		return Contacts.DISPLAY_NAME;
	}
	
	public String getNumber()
	{
		return Phone.NUMBER;
	}
	
	public String getId()
	{
		return Phone.CONTACT_ID;			
	}
	
	public String getFavorite()
	{
		return Phone.STARRED;
	}
	
	public String getType()
	{
		return Phone.TYPE;
	}
	
	/**
	 * Maps Phone.TYPE_* values to localized labels. Any other value, including TYPE_CUSTOM, gets
	 * the unspecified label. The context is also kept in the static mContext.
	 */
	public String getTypeLabel(int nType,Context context)
	{		
		mContext = context;
		String sType ="";
		switch(nType)
		{		
			case Phone.TYPE_ASSISTANT:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_ASSISTANT);
				break;
			case Phone.TYPE_CALLBACK:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_CALLBACK);
				break;
			case Phone.TYPE_CAR:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_CAR);
				break;
			case Phone.TYPE_COMPANY_MAIN:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_COMPANY_MAIN);
				break;
			case Phone.TYPE_FAX_HOME:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_FAX_HOME);
				break;
			case Phone.TYPE_FAX_WORK:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_FAX_WORK);
				break;			
			case Phone.TYPE_HOME:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_HOME);
				break;
			case Phone.TYPE_ISDN:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_ISDN);
				break;
			case Phone.TYPE_MAIN:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_MAIN);
				break;
			case Phone.TYPE_MMS:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_MMS);
				break;
			case Phone.TYPE_MOBILE:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_MOBILE);
				break;			
			case Phone.TYPE_OTHER_FAX:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_OTHER_FAX);
				break;
			case Phone.TYPE_OTHER: 
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_OTHER);
				break;
			case Phone.TYPE_PAGER:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_PAGER);
				break;
			case Phone.TYPE_RADIO:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_RADIO);
				break;
			case Phone.TYPE_TELEX:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_TELEX);
				break;
			case Phone.TYPE_TTY_TDD:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_TTY_TDD);
				break;
			case Phone.TYPE_WORK:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_WORK);
				break;
			case Phone.TYPE_WORK_MOBILE:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_WORK_MOBILE);
				break;
			case Phone.TYPE_WORK_PAGER:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_TYPE_WORK_PAGER);
				break;	
			default:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
				break;
		}
		
	
		return sType;
	}
	
	
	/**
	 * Must be called before loadContactPhoto, loadLargeContactPhoto or registerContentObserver,
	 * because they use this context.
	 */
	public void setDependency(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns null on every failure: a non-numeric id, a missing Context when setDependency was
	 * not called, or any error while reading. Each failure is logged under the tag mobilevoip. For
	 * example "42" parses to 42 and loads that contact's thumbnail.
	 */
	public Bitmap loadContactPhoto(String cId)
	{
		Bitmap b;
		
		b=null;
		
		try{
			long lId = Long.parseLong(cId);
			b = loadContactPhoto(context.getContentResolver(), lId);
			
		} catch (Throwable t){
			Log.e("mobilevoip", "",t);
			b=null;
		}
		
		return b;
	}
	
		
	private Bitmap loadContactPhoto(ContentResolver cr, long contactID) throws IOException {
		
		
		// For id 42 this is the Contacts content URI with /42 appended; the photo stream is null
		// when the contact has no photo, and that gives a null result.
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);

		if (input == null) {
			return null;
		}
		// decodeStream returns null for data it cannot decode, and that null is returned as is.
		Bitmap b = BitmapFactory.decodeStream(input);
		input.close();
		return b;
	}
	
	/**
	 * Unlike loadContactPhoto, nothing is caught here, so a non-numeric id throws
	 * NumberFormatException to the caller; a contact without a display photo gives null.
	 */
	public Bitmap loadLargeContactPhoto(String cId) {
		Bitmap b;
		long contactID = Long.parseLong(cId);
		InputStream inputStream = openDisplayPhoto(contactID);
		if(inputStream != null)
		{
			b = BitmapFactory.decodeStream(inputStream);
			// closing the stream closes its asset file descriptor too
			try { inputStream.close(); } catch (IOException e) {}
		}
		else
		{
			b = null;
		}
		return b;
	}
	
	
	private InputStream openDisplayPhoto(long contactId) {
	      FileInputStream fis = null;

		  // getInstance picks this class only above DONUT, so this check holds for instances made
		  // there; on older platforms the method returns null.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		  {
	      
		      Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		      // The display_photo subpath addresses the full-size photo file. It is opened
		      // read-only, and an IOException such as a missing file yields null.
		      Uri photoUri = Uri.withAppendedPath(contactUri, "display_photo");
		      
		      try {
		          AssetFileDescriptor fd =context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
	              fis = fd.createInputStream();
		          return fis;
		      } catch (IOException e) {
		          return null;
		      }
		  }
		  return null;
	  }


	public void registerContentObserver(ContentObserver observer)
	{						
		// Passing true also reports changes to URIs below the raw-contacts URI, not only to that
		// URI itself.
		context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
	}

}
