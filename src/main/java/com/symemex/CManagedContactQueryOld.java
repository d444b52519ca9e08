/*
 * Implements the contact query on the legacy Contacts.People API, whose rows are people with a
 * primary number, name, starred flag and phone type. getTypeLabel covers the seven legacy phone
 * types and maps anything else to the unspecified label, storing the context in the static
 * mContext on each call. Thumbnails are read through the Context given to setDependency, and large
 * photos are not supported.
 */
package com.symemex;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

public class CManagedContactQueryOld extends CManagedContactQuery 
{

	private Context context;
	private static Context mContext;
	
	public CManagedContactQueryOld()
	{		
	}

	
	public Uri getUri()
	{
		return Contacts.People.CONTENT_URI;
	}

	public String getName()
	{
		return Contacts.People.NAME;
	}
		
	public String getNumber()
	{
		return Contacts.People.NUMBER;
	}
	
	public String getId()
	{
		return Contacts.People._ID;
	}
	
	public String getFavorite()
	{
		return Contacts.People.STARRED;
	}
	
	public String getType()
	{
		return Contacts.People.TYPE;
	}

	public boolean UniqueContactIds() {return false;}
	
	public String getTypeLabel(int nType,Context context)
	{
		mContext = context;
		String sType ="";
		switch(nType)
		{
			case Contacts.People.Phones.TYPE_FAX_HOME:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_FAX_HOME);
				break;
			case Contacts.People.Phones.TYPE_FAX_WORK:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_FAX_WORK);
				break;
			case Contacts.People.Phones.TYPE_HOME:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_HOME);
				break;
			case Contacts.People.Phones.TYPE_MOBILE:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_MOBILE);
				break;
			case Contacts.People.Phones.TYPE_OTHER: 
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_OTHER);
				break;
			case Contacts.People.Phones.TYPE_PAGER:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_PAGER);
				break;
			case Contacts.People.Phones.TYPE_WORK:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_TYPE_WORK);
				break;
			default:
				sType = mContext.getResources().getString(R.string.CManagedContactQueryOld_UNSPECIFIED);
				break;
		}		
		
		return sType;
	}
	
	public void setDependency(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Watches the people URI and, because of true, every URI below it.
	 */
	public void registerContentObserver(ContentObserver observer)
	{		
		context.getContentResolver().registerContentObserver(Contacts.People.CONTENT_URI, true, observer);
	}
	
	/**
	 * Returns null on a non-numeric id, a missing Context or any other error, after logging it
	 * under the tag mobilevoip.
	 */
	public Bitmap loadContactPhoto(String cId)
	{
		Bitmap b;
		
		b=null;
		
		try{
			long lId = Long.parseLong(cId);
			b = loadContactPhoto(lId);
			
		} catch (Throwable t){
			Log.e("mobilevoip", "",t);
			b=null;
		}
		
		return b;
	}
	
		
	private Bitmap loadContactPhoto(long contactID) {
				
		Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID);
		
		// When the person has no photo, this returns the bitmap of R.drawable.contact_foto_blank
		// instead, so a found id normally yields a non-null bitmap. The null options mean default
		// decoding.
		return Contacts.People.loadContactPhoto(context, uri, R.drawable.contact_foto_blank, null);
	}


	/**
	 * Always null, so callers must cope with having no large photo on this API.
	 */
	@Override
	public Bitmap loadLargeContactPhoto(String cId) {
		return null;
	}

}
