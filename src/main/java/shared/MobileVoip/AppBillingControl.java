/*
 * Runs in-app purchases through the IMarketBillingService binder. The two-argument constructor
 * stores the context and AppUserControl in static fields and binds. onServiceConnected then checks
 * billing support and reports it to AppUserControl. request_purchase sends REQUEST_PURCHASE,
 * remembers the returned request id and opens the purchase page. The class also handles billing
 * broadcasts: RESPONSE_CODE is matched against the remembered ids and reported to the
 * application's mUserControl, IN_APP_NOTIFY asks for purchase information, and
 * PURCHASE_STATE_CHANGED forwards signed data to UserAccount. All service state is static, so
 * instances built with the no-argument constructor share what the binding instance set up.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.symemex.MobileVoipApplication;
import com.symemex.R;

import java.lang.reflect.Method;
import java.util.HashSet;

public class AppBillingControl extends BroadcastReceiver implements ServiceConnection
{
	private static final String TAG = "in-app billing";
	/**
	 * success becomes true once the service accepted the request and returned a purchase intent.
	 * requestId is the id that the later RESPONSE_CODE broadcast carries.
	 */
	public static class PurchaseResult
	{
		boolean success;
		long requestId;
	};

	/**
	 * Null until onServiceConnected runs, and set back to null after a RemoteException or a
	 * disconnect.
	 */
	private static IMarketBillingService mService;
	private static Method mStartIntentSender;
	private static Object[] mStartIntentSenderArgs = new Object[5];
	private static AppUserControl mAppUserControl;
	private static Context mContext;
	/**
	 * Ids of purchase requests still waiting for a RESPONSE_CODE broadcast. It is static so that a
	 * receiver instance sees ids added by the binding instance.
	 */
	private static HashSet<Long> mHashSet = new HashSet<Long>();
	/**
	 * Indexed by response-code ordinal, so the order must follow AppBillingConsts.ResponseCode.
	 */
	private String[] ErrorMessages = new String[7];
	
	public AppBillingControl()
	{
		// Depends on the static mContext, which only the two-argument constructor sets.
		ErrorMessages[0] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_OK);
		ErrorMessages[1] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_USER_CANCELED);
		ErrorMessages[2] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_SERVICE_UNAVAILABLE);
		ErrorMessages[3] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_BILLING_UNAVAILABLE);
		ErrorMessages[4] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_ITEM_UNAVAILABLE);	
		ErrorMessages[5] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_DEVELOPER_ERROR);
		ErrorMessages[6] = mContext.getResources().getString(R.string.AppBillingControl_RESULT_ERROR);
	}
	
	//bind to service
	//init AppBillingControl object 
  	public AppBillingControl(Context context, AppUserControl appUserControl)
	{
		mContext = context;
		mAppUserControl = appUserControl;
		// Binding is asynchronous. The service becomes usable only in onServiceConnected.
		bindToMarketBillingService();
		
	}
	
	//**** function: make billing object 
  	protected static Bundle makeRequestBundle(String method)
  	{
  		// Every request carries the method name, API version 1 and the package name.
  		Bundle request = new Bundle();
  		request.putString("BILLING_REQUEST", method);
  		request.putInt("API_VERSION", 1);
  		request.putString("PACKAGE_NAME", mContext.getPackageName());
  		return request;
  	}

  	//**** function: check billing supported
	   private boolean Check_Billing_Supported()
	   {
		   boolean bRet = false;
		   Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		   Bundle response;
			try {
				// Called from onServiceConnected right after mService is assigned.
				response = mService.sendBillingRequest(request);
			} catch (RemoteException e) {
				onRemoteException(e);
	
				return bRet;
			}
		    if(response == null)
			  return bRet;
		    
			int responseCode = response.getInt("RESPONSE_CODE");
	
	        // The numeric code is compared with an enum ordinal, so the enum order mirrors the
	        // service codes.
	        if(responseCode == AppBillingConsts.ResponseCode.RESULT_OK.ordinal())
	        {
	            //if the CHECK_BILLING_SUPPORTED response code is "RESULT_OK." then the API is supported.
	        	bRet = true;
	        }
	        else
	        {
	        	bRet = false;
	        }
			return bRet;

	   }
	   
	   //******function: make purchase request
	   public PurchaseResult request_purchase(String ProductId, String DeveloperPayload)
	   {
		   
		   PurchaseResult ret = new PurchaseResult();
		   ret.success = false;
		   ret.requestId = 0;
		   
		   // With no service connected, binding starts again and failure is returned so the caller
		   // can retry later.
		   if (mService == null) 
		   	{
			    bindToMarketBillingService();
			    return ret;
		   	}
		   //make new request
		   	Bundle request = makeRequestBundle("REQUEST_PURCHASE");

   			request.putString("ITEM_ID", ProductId);   			
   			request.putString("DEVELOPER_PAYLOAD", DeveloperPayload);
   			Log.i("BILLING", String.format(
				"BILLING_REQUEST_ITEM_ID='%s', " +
				"BILLING_REQUEST_DEVELOPER_PAYLOAD='%s'",
				ProductId, DeveloperPayload));

   			Bundle response;
			try {
				response = mService.sendBillingRequest(request);
				ret.success = true;
				// If REQUEST_ID is missing, the invalid-id constant is returned and also added to
				// the set.
				ret.requestId = response.getLong("REQUEST_ID", AppBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				// The id is recorded before the purchase page opens, so an early RESPONSE_CODE
				// broadcast still finds it.
				mHashSet.add(ret.requestId);
			} catch (RemoteException e) {	//In case service fails, we can retry in new request
				ret.success = false;
				onRemoteException(e);

				return ret;
			}

   			PendingIntent pendingIntent
   						= (PendingIntent) response.getParcelable("PURCHASE_INTENT");

            //Without a purchase intent there is nothing to buy
   			if(pendingIntent == null)
   			{
   				ret.success = false;
   				Log.e(TAG,"Error with requestPurchase");
   				return ret;
   			}

   			Intent intent = new Intent();
   			// The purchase page is launched with an empty Intent as the fill-in intent.
   			startBuyPageActivity(pendingIntent, intent);
   			return ret;

	   }

	   //**** function: Confirm if product is received
	   public void confirmNotifications(String[] notifyIds)
	   {
		   Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notifyIds);
			try {
				// A RemoteException here clears mService, so the next purchase request rebinds.
				mService.sendBillingRequest(request);
			} catch (RemoteException e) {
				onRemoteException(e);

				return;
			}
		   
	   }

	   //**** function : JAVA IPC call to start market frame
   	private static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) 
   	{
		// While mStartIntentSender is null, the page is opened with PendingIntent.send on the
		// stored context.
		if (mStartIntentSender != null) 
		{
			try {
				// Reflective call of Context.startIntentSender(intentSender, intent, 0, 0, 0)
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				
				mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "error starting activity", e);
			}
	} 
		else 
		{
			try {
				pendingIntent.send(mContext, 0 /* code */, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}

    
	//**** function : JAVA IPC interface of service
      public void onServiceConnected(ComponentName name, IBinder service) 
      {
    	  
    	  Log.i(TAG, "Billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);

		{
			CLock.getInstance().myLock(); 
			try
			{
				// Holding CLock serializes this update with the other calls into AppUserControl
				// and the user control.
				mAppUserControl.SetBillingSupportResolved(Check_Billing_Supported());
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		

      }
  	
      //****** function: close
      public void unbind()
      {
    	  try 
    	  {
		    	mContext.unbindService(this);	  
    	  }
    	  catch(IllegalArgumentException ex)
    	  {
    		  //Service was not bound
    	  }
      }
 	// This is how we communicate with the MarketBillingService
      //****** function: change state
  		private boolean bindToMarketBillingService() 
  		{
  			boolean bRet = false;
  			try 
  			{
  				Log.i(TAG, "binding to Market billing service");
  	
  				// True only means binding has started. The outcome arrives in onServiceConnected.
  				bRet = mContext.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"),  this, Context.BIND_AUTO_CREATE);

  				if (bRet) 
  				{
  				
	  			} 
  				else
  				{
  					// A failed bind reports billing as unsupported right away, since
  					// onServiceConnected will not follow.
  					Log.e(TAG, "Could not bind to service.");
		  			CLock.getInstance().myLock(); 
		  			try
		  			{
		  				mAppUserControl.SetBillingSupportResolved(bRet);
		  			}
		  			finally
		  			{
		  				CLock.getInstance().myUnlock();
		  			}
	  			}
  			} 
  			catch (SecurityException e) 
  			{
  				// A SecurityException is reported as unsupported too, with bRet still false.
  				Log.e(TAG, "Security exception: " + e);
	  			CLock.getInstance().myLock(); 
	  			try
					{
	  				mAppUserControl.SetBillingSupportResolved(bRet);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
  			}
  			

  			return bRet;
  		
  		}
      
  			
  		//******function: bradcast RX 
  		public void onReceive(Context context, Intent intent) 
  		{
  			//Called by Android, so get our MobileVoipApplication from the given context
  			MobileVoipApplication app = (MobileVoipApplication)context.getApplicationContext();
  			
  			String action = intent.getAction();
  			if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) 
  			{
  				
  				String notifyId = intent.getStringExtra("notification_id");
  				// The single notification id is wrapped in an array for the NOTIFY_IDS field.
  				String[] notifyIds = new String[] {notifyId};
  				GetPurchaseInformation(notifyIds);
  			}
  			else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) 
  			{
  				// A missing response_code is treated as RESULT_ERROR. A missing request_id becomes
  				// -1.
  				int responseCodeIndex = intent.getIntExtra("response_code", (AppBillingConsts.ResponseCode.RESULT_ERROR).ordinal());
				
				long requestId = intent.getLongExtra("request_id", -1);
  				final String ResponseCode_String = AppBillingConsts.ResponseCode.values()[responseCodeIndex].toString();
  				// remove returns true only for ids this process sent and has not yet answered. If
  				// request 42 gets two broadcasts, only the first reaches mUserControl, and unknown
  				// ids are ignored.
  				if(mHashSet.remove(requestId))
  				{
  					CLock.getInstance().myLock(); 
  					try
  					{
  						// On success the code name is passed on. Otherwise the localized message
  						// at the same index is passed.
  						if (ResponseCode_String == "RESULT_OK")
  							app.mUserControl.RequestPurchaseResult(requestId, true, ResponseCode_String);
  						else
  	  						app.mUserControl.RequestPurchaseResult(requestId, false, ErrorMessages[responseCodeIndex]);
  					}
  					finally
  					{
  						CLock.getInstance().myUnlock();
  					}
  				}
  			}
  			else
  			if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) 
  			{
  				String signedData = intent.getStringExtra("inapp_signed_data");
  				String signature = intent.getStringExtra("inapp_signature");
  				// The signed data and signature are passed to UserAccount exactly as received.
  				UserAccount.getInstance().SendPurchaseStateChanged(signedData, signature);
  			} 
  			else 
  			{
				Log.w(TAG, "unexpected action: " + action);
  			}
  		}

  		//**** function: forget the crashed service
  		protected static void onRemoteException(RemoteException e) 
  		{
  			Log.w(TAG, "remote billing service crashed");
			// Clearing mService makes the next request_purchase rebind before sending.
			mService = null;
  		}

  		//**** function: remote connection uninit service ,interface
  		public void onServiceDisconnected(ComponentName name) 
  		{
  			Log.w(TAG, "billing service disconnected");
  			mService = null;
  		}

  		//**** function: get purchase intent & information
  		private void GetPurchaseInformation(String[] notifyIds)
  		{
  			// The nonce is 0 for every request.
  			long nonce = 0L;
  			try 
  			{
  				Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
  				request.putLong("NONCE", nonce);
  				request.putStringArray("NOTIFY_IDS", notifyIds);
  				// The response bundle is not read here.
  				mService.sendBillingRequest(request); 				
  			} 
  			catch (RemoteException e) 
  			{
  				e.printStackTrace();
  			}
  		}
	
}
