/*
 * Lets the user pick one credit product from the pending BuyCreditRequest held by mUserControl.
 * onResume reads the currency symbol and the allowed products while holding the CLock singleton,
 * and closes the screen when there are no products. Tapping a row records the choice with
 * SelectProduct(position) and closes the screen. onDestroy cancels the request unless a product
 * was chosen, so leaving any other way cancels the purchase. LabelAdapter shows each product as
 * the currency symbol, the amount and a credit label.
 */
package com.symemex;

import GarleLin.CLock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.UserControl;

public class InAppPurchaseActivity extends MobileApplicationActivity
{        
	private String mCurrency = null;
	private ListView mListViewLabels;
	/**
	 * Set in the click handler before finish; onDestroy reads it to decide whether to cancel the
	 * request.
	 */
	private boolean productSelected = false;
	
	/**
	 * The constructor ignores its context argument; the rows get their inflater from getParent()
	 * when getView runs.
	 */
	LabelAdapter mLabelAdapter = new LabelAdapter(this.getParent());
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{    
		super.onCreate(savedInstanceState);    
		
		LayoutInflater factory = LayoutInflater.from(this.getParent());
    	View viewToLoad = factory.inflate(R.layout.inapp_purchase, null);         	 	
		this.setContentView(viewToLoad);
		
		mListViewLabels = ((ListView)findViewById(R.id.ListViewSelectProduct));                      
		mListViewLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Recording the choice happens under the lock, and finish runs only after the lock
				// is released.
				CLock.getInstance().myLock();
				try
				{
					productSelected = true;
					// The list position is used directly as the product index, which holds because
					// the adapter's rows are the products array in order.
					getApp().mUserControl.GetBuyCredit().SelectProduct(position);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
				finish();		
			}
		});
	}
    
    @Override
	protected void onResume()
	{
		super.onResume();
		CLock.getInstance().myLock();
		try
		{
			mCurrency = getApp().mUserControl.GetCurrencySymbol();
			UserControl.InAppProduct[] products = null;
			CLock.getInstance().myLock();
			try
			{
				UserControl.BuyCreditRequest buyCreditRequest = getApp().mUserControl.GetBuyCredit();
				if(buyCreditRequest != null)				
				{
					products = buyCreditRequest.AllowedProducts();
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			// With no request, or no allowed products, the screen closes; productSelected is still
			// false then, so onDestroy cancels any request.
			if(products != null)				
			{				
				FillView(products);
			}
			else
			{
				finish();
			}
		}
		finally
	    {
			CLock.getInstance().myUnlock();
	    }
	}
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Any exit without a selection, such as the back button or the finish above, cancels the
    	// pending request.
    	if (!productSelected)
    	{
    		CLock.getInstance().myLock();
    		try
    		{
    			UserControl.BuyCreditRequest buyCreditRequest = getApp().mUserControl.GetBuyCredit();
    			if(buyCreditRequest != null)
    			{
    				buyCreditRequest.Cancel();
    			}
    		}
    		finally
    		{
    			CLock.getInstance().myUnlock();
    		}
    	}
    }
    
	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
	}

	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
	}

    private void FillView(UserControl.InAppProduct[] productList)
    {    	
        // The products are set before the adapter is attached, so getCount and getView have an
        // array to read once the list asks for rows.
        mLabelAdapter.setProducts(productList);
        mListViewLabels.setAdapter( mLabelAdapter);
    }
    
    public class LabelAdapter extends BaseAdapter
    {
    	private UserControl.InAppProduct[] mProductList = null;

		public LabelAdapter (Context context)
		{
		}
		
		public void setProducts(UserControl.InAppProduct[] inAppProducts)
		{
			mProductList = inAppProducts;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{			
	        View v = convertView;
	        
	        if (v == null) 
	        {
	            LayoutInflater vi = (LayoutInflater)getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.list_item_product, null);
	        }
	        
	        UserControl.InAppProduct product = mProductList[position];
	        
	        TextView tvName = (TextView)v.findViewById(R.id.TextViewProductDescription);
	        // The amount is in cents and is divided by 100 and shown with two decimals; for
	        // example 250 cents with symbol "$" shows "$ 2.50" followed by the credit label.
	        tvName.setText(String.format("%s %.02f %s", mCurrency, (double)product.GetAmountInCents()/100, getResources().getString(R.string.InAppPurchaseActivity_Credit)));
	        return v;
		}

		@Override
		public int getCount() {
			return mProductList.length;
		}

		@Override
		public Object getItem(int position) {
			return mProductList[position];
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the position, the same value the click handler passes to
			// SelectProduct.
			return position;
		}
    }
}
