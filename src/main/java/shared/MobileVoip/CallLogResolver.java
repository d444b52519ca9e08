/*
 * Reads, inserts and deletes rows of the system call log through one shared instance, which Start
 * must give a Context first. Reads and deletes each run on a new thread as a request object;
 * mRunningThreads holds the request from launch until its run ends, and Stop cancels all of them.
 * A request reports to its CallLogReceiver on that thread unless cancelled first, and each
 * finished read also replaces a shared cached array. Inserts store a charge in the cached number
 * label as "MobileVoip:<charge>", which the read path parses back for outgoing calls.
 */
package shared.MobileVoip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallLogResolver implements CallLogger 
{
	public static final int NO_MAX_LIMIT = -1;
	/**
	 * Eager singleton; mContext stays null until Start. An insert before Start throws, and a
	 * request before Start fails inside run, is logged, and never reaches its receiver.
	 */
	public static final CallLogResolver instance = new CallLogResolver();
	
	
	private Context mContext;
	/**
	 * One call-log row; Type holds a CallLog.Calls type value and Charge is -1 unless a charge was
	 * parsed from the label.
	 */
	public class Call
	{
		public Call(String name, String phoneNumber, int type, long duration, Date date, long charge)
		{
			Name = name;
			PhoneNumber = phoneNumber;
			Type = type;
			Duration = duration;
			Date = date;
			Charge = charge;
		}
		
		public String Name;
		public String PhoneNumber;
		public int Type;
		public long Duration;
		public Date Date;
		public long Charge;
	}

	/**
	 * Both callbacks run on the request's worker thread.
	 */
	public interface CallLogReceiver
	{
		public void CallLogResolved(AsyncResolveRequest cRequest, Call[] aCalls);
		public void Deleted(AsyncDeleteRequest cRequest, int iCount);
	}

	/**
	 * mSync guards mReceiver. Cancel only drops the receiver, so the work still runs, and a
	 * receiver read just before Cancel can still be called.
	 */
	public class AsyncRequest 
	{
	    protected CallLogReceiver mReceiver;
	    protected Object mSync;
	    public AsyncRequest()
	    {
	    	mSync = new Object();
	    }
	    
	    public void Cancel()
	    {
	    	synchronized (mSync)
	    	{
	    		mReceiver = null;
	    	}
	    }
	    
	    public CallLogReceiver GetReceiver()
	    {
	    	synchronized (mSync)
	    	{
	    		return mReceiver;
	    	}
	    }
	    
	}

	public class AsyncResolveRequest extends AsyncRequest implements Runnable
	{
	    private int mMax;
	    public AsyncResolveRequest(CallLogReceiver cReceiver)
	    {
	    	super();
	    	mReceiver = cReceiver;
	    	mMax = NO_MAX_LIMIT;
	    }
	    
	    public AsyncResolveRequest(CallLogReceiver cReceiver, int iMax)
	    {
	    	super();
	    	mReceiver = cReceiver;
	    	mMax = iMax;
	    }
	    
	    /**
	     * Returns the resolver-wide cache of the latest finished read by any request, or null
	     * before the first one, not this request's own result.
	     */
	    public Call[] CachedCalls()
	    {
	    	return getCachedCalls();
	    }
	    
	    @Override
	    public void run() 
	    {
	        Debug.Trace(this, "run");
	        try
	        {
	            Call[] aCalls = getRecentCalls();
	            if (aCalls != null)
	            {
	                CallLogReceiver cReceiver = GetReceiver();
	                if (cReceiver != null)
	                    cReceiver.CallLogResolved(this, aCalls);
	            }
	        }
	        catch (Throwable t)
	        {
	            Log.e("MobileVoip", "run", t);
	            t.printStackTrace();
	        }
	        // Runs after success or failure, so the finished request leaves mRunningThreads either
	        // way.
	        CallLogResolver.instance.stopped(this);
	        mReceiver = null;
	    }
	    
	    private Call[] getRecentCalls()
	    {
	        Debug.Trace(this, "getRecentCalls");
	        List<Call> lCalls = new ArrayList<Call>();
	        ContentResolver cr = instance.mContext.getContentResolver();
	        // Example: mMax 20 appends " LIMIT 20" to the sort order string, since this query call
	        // has no separate limit argument; NO_MAX_LIMIT leaves the order unchanged.
	        String max = "";
	        if (mMax!=NO_MAX_LIMIT)
	            max = String.format(" LIMIT %d", mMax);
	        Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NUMBER_LABEL}, null, null, android.provider.CallLog.Calls.DEFAULT_SORT_ORDER + max);
	        int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
	        int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
	        int typeColumn = c.getColumnIndex(CallLog.Calls.TYPE);
	        int nameColumn = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
	        int durationColumn = c.getColumnIndex(CallLog.Calls.DURATION);
	        int labelColumn = c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
	        // An empty log yields an empty array, never null.
	        if (c.getCount() > 0) {
	            while (c.moveToNext()) {
	                String name = c.getString(nameColumn);
	                String number = c.getString(numberColumn);
	                int type = c.getInt(typeColumn);
	                long duration = c.getLong(durationColumn);
	                long date = c.getLong(dateColumn);
	                long charge = -1;
	                String label = c.getString(labelColumn);
	                // The charge of outgoing calls is stored in the label as "MobileVoip:<charge>"
	                if ((type == CallLog.Calls.OUTGOING_TYPE) && (label != null))
	                {
	                	try
	                	{
	                		// Example: the label "MobileVoip:150" has length 14 and matches the
	                		// prefix, so substring(11) gives charge 150. The bare "MobileVoip"
	                		// written when no charge is known has length 10 and leaves charge at
	                		// -1. A non-numeric tail throws, is logged, and also leaves -1.
	                		if (label.length() > 11)
	                			if (label.startsWith("MobileVoip:"))
	                				charge = Long.parseLong(label.substring(11));
	                	}
	                	catch (Throwable t)
	                	{
	                		Log.e("MobileVoip", "getRecentCalls", t);
	                	}
	                }
                    Debug.Trace(this, "getRecentCalls - date=%d, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d", 
                    			date, type, label, number, name, charge, duration);
	                lCalls.add(new Call(name, number, type, duration, new java.util.Date(date), charge));
	            }
	        }
	        c.close();
	        Call[] aCalls = new Call[lCalls.size()];
	        aCalls = lCalls.toArray(aCalls);
	        // Each completed read replaces the cache.
	        setCachedCalls(aCalls);
	        return aCalls;
	    }
	}

	public class AsyncDeleteRequest extends AsyncRequest implements Runnable
	{
		Date mMinDate, mMaxDate;
	    private String mFrom;
	    public AsyncDeleteRequest(CallLogReceiver cReceiver, String from, Date minDate, Date maxDate)
	    {
	    	super();
	    	mReceiver = cReceiver;
	    	mFrom = from;
	    	mMinDate = minDate;
	    	mMaxDate = maxDate;
	    }
	    
	    @Override
	    public void Cancel() 
	    {
	    	synchronized (mSync)
	    	{
	    		mReceiver = null;			
	    	}
	    }
	    
	    @Override
	    public CallLogReceiver GetReceiver() 
	    {
	    	synchronized (mSync)
	    	{
				return mReceiver;
	    	}
	    }
	    
	    @Override
	    public void run() 
	    {
	        try
	        {
	            int iNbDeleted = deleteCallsFrom(mFrom, mMinDate, mMaxDate);
	            CallLogReceiver cReceiver = GetReceiver();
	            if (cReceiver != null)
	                cReceiver.Deleted(this, iNbDeleted);
	        }
	        catch (Throwable t)
	        {
	            Log.e("MobileVoip", "run", t);
	            t.printStackTrace();
	        }
	        CallLogResolver.instance.stopped(this);
	        mReceiver = null;
	    }

	    /**
	     * Matches rows whose cached name or number equals from and whose date lies inclusively
	     * between the two bounds in epoch milliseconds. A null from is matched as the text "null";
	     * a null date throws here, and run logs it without notifying the receiver.
	     */
	    private int deleteCallsFrom(String from, Date minDate, Date maxDate)
	    {
	    	int iRecordsDeleted = 0;
	        ContentResolver cr = instance.mContext.getContentResolver();
	        if (cr != null)
	        {
		        String selection = "(" + CallLog.Calls.CACHED_NAME + "=?" + " OR " + 
		        				   CallLog.Calls.NUMBER + "=?" + ") AND " +
		        				   CallLog.Calls.DATE + " BETWEEN " + mMinDate.getTime() + " AND " + mMaxDate.getTime();
		        String[] selectionArgs = new String[] { String.valueOf(from), String.valueOf(from) };
		        // Returns the provider's count of deleted rows, which run passes to Deleted.
		        iRecordsDeleted = cr.delete(CallLog.Calls.CONTENT_URI, selection , selectionArgs);
	        }
	        return iRecordsDeleted;
	    }
	}
	
	
	/**
	 * Maps each launched request to its thread; entries are put before the thread starts and
	 * removed by stopped when run ends.
	 */
	private HashMap<AsyncRequest, Thread> mRunningThreads;
	private Call[] cachedCalls;
	
	private CallLogResolver() 
	{
		mContext = null;
		mRunningThreads = new HashMap<AsyncRequest, Thread>();
		cachedCalls = null;
	}

	public void Start(Context c)
	{
		mContext = c;		
	}
	
    /**
     * Finds a contact id for phoneNumber through the phone filter lookup, narrows it to a raw
     * contact id, then inserts the row; returns true when an insert succeeds.
     */
    @SuppressLint("NewApi") @Override
    @TargetApi(android.os.Build.VERSION_CODES.ECLAIR)
    public boolean InsertCallLogCall(Date date, int type, String label, String phoneNumber, String name, Long charge, Long duration)
    {
    	// date must be non-null, since it is read here before any try.
    	Debug.Trace(this, 
    				"InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d",
    				date.toString(), type, label, phoneNumber, name, charge, duration);
    	boolean bResult = false;
        ContentValues values = new ContentValues();
        // "0" stays when no contact matches, and the second query then selects rows with contact
        // id 0.
        String sContactId = "0";
        ContentResolver resolver = mContext.getContentResolver();
        Uri uriGetContactsId = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projectionGetContactsId =
            new String[] {
        				  ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
        				  ContactsContract.Contacts.DISPLAY_NAME, 
        				  ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor contacts = resolver.query(uriGetContactsId, 
            							 projectionGetContactsId, 
            							 null, 
            							 null, 
            							 null);
        if (contacts != null) {
            // if there is more than one, the last one is used
            while (contacts.moveToNext()) {
            	sContactId = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            }
            contacts.close();
        }
        Uri uriGetContactId = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
        									ContactsContract.Data.RAW_CONTACT_ID
        };	
        // If no raw contact row is found, sContactId keeps the contact id from the first lookup.
        Cursor pCur = resolver.query(uriGetContactId, 
        							 projection, 
        							 ContactsContract.Data.CONTACT_ID + " = " + sContactId, 
        							 null, 
        							 null);
        if (pCur != null) {
            // if there is more than one, the last one is used
            while (pCur.moveToNext()) {
            	sContactId = pCur.getString(pCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));	
            }
            pCur.close();
        }
        try
        {
            try 
            {
                if (name != null)
                {
                	if (name.contentEquals("") == false)
                		values.put(android.provider.CallLog.Calls.CACHED_NAME, name);
                }
                if (phoneNumber != null)
                {
                    values.put(android.provider.CallLog.Calls.NUMBER, phoneNumber);
                }
                // A null charge writes the bare label, which the read path parses back as -1.
                if (charge != null)
                    values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip:" + Long.toString(charge));
    	        else
    	        	values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip");
                // A null duration is stored as 0.
                if (duration != null)
                	values.put(CallLog.Calls.DURATION, duration);
                else
                	values.put(CallLog.Calls.DURATION, 0);
                values.put(android.provider.CallLog.Calls.TYPE, type);
                values.put(android.provider.CallLog.Calls.DATE, date.getTime());
                // RAW_CONTACT_ID is added alongside the call-log columns; if the insert throws,
                // the inner catch retries without it.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, sContactId);
                mContext.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
                bResult = true;
            }
            catch (Throwable tr)
            {
                // Retry without the raw contact id
                values.remove(ContactsContract.Data.RAW_CONTACT_ID);
                mContext.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
                bResult = true;
            }
        }
        catch (Throwable t)
        {
            // Reached only when the retry insert also throws.
            Log.e("MobileVoip", "", t);
            bResult = false;
        }
        return bResult;
    }

    public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver cReceiver)
    {
    	return ResolveCallsAsync(cReceiver, NO_MAX_LIMIT);
    }
    
    public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver cReceiver, int iMax)
    {
        AsyncResolveRequest cRequest = new AsyncResolveRequest(cReceiver, iMax);
        // The thread is put in the map before start under the lock, so stopped, which takes the
        // same lock, cannot remove the entry before it exists.
        synchronized (mRunningThreads)
        {
            Thread t = new Thread(cRequest);
            mRunningThreads.put(cRequest, t);
            t.start();
        }
        return cRequest;
    }
    
    public AsyncDeleteRequest DeleteCallsAsync(CallLogReceiver cReceiver, String sFrom, Date minDate, Date maxDate)
    {
    	AsyncDeleteRequest cRequest = new AsyncDeleteRequest(cReceiver, sFrom, minDate, maxDate);
        synchronized (mRunningThreads)
        {
            Thread t = new Thread(cRequest);
            mRunningThreads.put(cRequest, t);
            t.start();
        }
        return cRequest;
    }
    
    /**
     * Synchronized on the resolver itself, a different lock from mRunningThreads, since worker
     * threads write the cache while callers read it.
     */
    private synchronized void setCachedCalls(Call[] aCalls)
    {
        cachedCalls = aCalls;
    }
    
    private synchronized Call[] getCachedCalls()
    {
        return cachedCalls;
    }
    
    private void stopped(AsyncRequest cRequest)
    {
    	synchronized (mRunningThreads)
    	{
    		mRunningThreads.remove(cRequest);
    	}
    }
    
    /**
     * Cancels every running request, so its thread runs to its end without notifying the receiver.
     * Each failure is logged and the loop goes on.
     */
    public void Stop()
    {
    	synchronized (mRunningThreads)
    	{
    		for (AsyncRequest cRequest : mRunningThreads.keySet())
    		{
    			try
    			{
    				cRequest.Cancel();
    			}
    			catch (Throwable t)
    			{
    				Log.e("MobileVoip", "", t);
    			}
    		}
    		// Threads still running later call stopped, whose remove finds nothing.
    		mRunningThreads.clear();
    	}
    }
}
