// Stands in for the Market (package com.android.vending) on the phone with its in-app billing service: the package
// manager offers the service to the Market's bind action, and a bind connects to this service. It answers the billing
// check as supported. A purchase request gets a request id and a purchase intent that stands for the Market's checkout:
// sent, it answers at once with the Market's RESPONSE_CODE broadcast for that request that the purchase failed, for
// nothing is ever paid here, so no credit is ever added. Any other request fails (RESULT_ERROR).
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.concurrent.atomic.AtomicLong;

public class MarketBillingService extends IMarketBillingService.Stub
{
	static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	static final ComponentName COMPONENT = new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService");
	// The Market's response codes, numbered in their order (AppBillingConsts.ResponseCode).
	static final int RESULT_OK = 0;
	static final int RESULT_ERROR = 6;

	private static final AtomicLong REQUEST_ID = new AtomicLong();

	private final Context mContext;

	private MarketBillingService(Context context)
	{
		mContext = context;
	}

	/**
	 * Installs the Market on the phone, unless it is there: its billing service for the bind action, and the service
	 * that a bind connects to.
	 */
	static void install(Context context)
	{
		Intent bind = new Intent(BIND);
		if (context.getPackageManager().resolveService(bind, 0) != null)
			return;
		shadowOf(context.getPackageManager()).addServiceIfNotPresent(COMPONENT);
		shadowOf(context.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(BIND));
		shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(bind, COMPONENT, new MarketBillingService(context));
	}

	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		if ("CHECK_BILLING_SUPPORTED".equals(method))
		{
			// The Market answers RESULT_BILLING_UNAVAILABLE when billing or the request's
			// API_VERSION is not supported; here every request is supported, and its version and
			// package are never read.
			response.putInt("RESPONSE_CODE", RESULT_OK);
		}
		else if ("REQUEST_PURCHASE".equals(method))
		{
			long id = REQUEST_ID.incrementAndGet();
			Intent result = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(request.getString("PACKAGE_NAME"));
			result.putExtra("request_id", id);
			result.putExtra("response_code", RESULT_ERROR);
			response.putInt("RESPONSE_CODE", RESULT_OK);
			response.putLong("REQUEST_ID", id);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(mContext, (int) id, result, PendingIntent.FLAG_IMMUTABLE));
		}
		else
		{
			// Requests the Market serves, such as GET_PURCHASE_INFORMATION, CONFIRM_NOTIFICATIONS
			// and RESTORE_TRANSACTIONS, end here with no REQUEST_ID and no broadcast.
			response.putInt("RESPONSE_CODE", RESULT_ERROR);
		}
		return response;
	}
}
