/*
 * Unlike an AIDL-generated Stub, this one has no onTransact, so a binder call from another process
 * never reaches sendBillingRequest.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the Market's in-app billing interface, which apps compiled from the Market's AIDL
 * file and no package registry serves. It has the shape that AIDL generates, with only the members
 * the app calls. No Market here hands over a binder from another process; such a binder is
 * answered by an unpaid stand-in that reports billing unavailable to every request. A Stub of
 * this process (the host's stand-in Market service, or a test's own) answers itself.
 */
public interface IMarketBillingService extends IInterface
{
	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		/** RESULT_BILLING_UNAVAILABLE of the Market's response codes. */
		private static final int RESULT_BILLING_UNAVAILABLE = 3;

		private static final IMarketBillingService sUnpaid = new Stub()
		{
			@Override
			public Bundle sendBillingRequest(Bundle request)
			{
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return response;
			}
		};

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService)
				return (IMarketBillingService) iin;
			return sUnpaid;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
