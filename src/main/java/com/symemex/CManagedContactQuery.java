/*
 * Gives callers one contact-query interface over two contact provider APIs, chosen once per
 * process by SDK level. getInstance builds the implementation lazily and caches it in a static
 * field, so every later call returns the same object. The get* column methods name columns of the
 * rows at getUri, and setDependency must supply a Context before photos are loaded or an observer
 * is registered.
 */
package com.symemex;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public abstract class CManagedContactQuery
{

	private static CManagedContactQuery cInstance;
	
	public abstract Uri getUri();
	
	public abstract String getName();
	public abstract String getNumber();
	public abstract String getId();
	public abstract String getFavorite();
	public abstract String getType();	
	public abstract String getTypeLabel(int nType,Context context);
	
	public abstract void setDependency(Context context);
	
	public abstract Bitmap loadContactPhoto(String cId);	
	public abstract Bitmap loadLargeContactPhoto(String cId);	
	
	public abstract void registerContentObserver(ContentObserver observer);
	
	public boolean UniqueContactIds() {return true;}
	
	public static CManagedContactQuery getInstance()
	{
		if(cInstance == null)
		{
			String sClassName = "";
			
			
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT)
        	{
				sClassName = "com.symemex.CManagedContactQueryOld";
        	}
        	else
        	{
        		sClassName = "com.symemex.CManagedContactQueryNew";
        	}
        	        	
			// Loading the class by name means only the picked implementation is loaded; any
			// reflection or construction failure is rethrown as an unchecked
			// IllegalStateException.
			try {									
				Class<? extends CManagedContactQuery> clazz = Class.forName(sClassName).asSubclass(CManagedContactQuery.class);
				cInstance = clazz.newInstance();									
			}
        	catch (Exception e)
			{
        		throw new IllegalStateException(e);				
			}
		}
		
		return cInstance;
	}
	
}
