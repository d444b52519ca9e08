/*
 * Shows a popup of ways to reach one phone number, anchored to a given view, or starts a VoIP call
 * at once when no other way is offered. drawQuickAction adds the VoIP call item in every case,
 * then adds call back, local access and text message items only where the app's PermissionControl
 * allows them. Each call item's click starts its action through the app's communication control
 * and closes the popup. The constructor only stores the activity, number, display name and anchor,
 * so drawQuickAction can be called right after it without other setup.
 */
package shared.MobileVoip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symemex.HistoryDetailsSmsActivity;
import com.symemex.R;

import java.util.ArrayList;

import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class QuickContactAction 
{
    /**
     * View the popup is attached to when it is shown.
     */
    private View mQuickActionAttachView;
    AlertDialog mCallBackNumber;
    /**
     * Number used by every action in the popup, and sent as the "number" extra to the message
     * screen.
     */
    String mSelectedBPhoneNumber;
    PhoneAdapter mPhoneAdapter;
    /**
     * Display name passed as the "name" extra when opening the message screen.
     */
    String mFullName;
	
    private MobileApplicationActivity mMobileApplicationActivity;
	
    public QuickContactAction(MobileApplicationActivity mobileApplicationActivity, String selectedPhoneNumber, String fullName, View quickActionAttachView)
    {
        mMobileApplicationActivity = mobileApplicationActivity;
        mSelectedBPhoneNumber = selectedPhoneNumber;
        mQuickActionAttachView = quickActionAttachView;
        mFullName = fullName;
    }

    /**
     * Holds one phone number for a PhoneAdapter row.
     */
    static private class ContactPhone
    {
        public String mPhoneNumber;
        
        public ContactPhone(String phone)
        {
            mPhoneNumber = phone; 
        }
    }
    
    /**
     * List adapter that renders each ContactPhone as a phone_row layout showing its number.
     */
    static private class PhoneAdapter extends ArrayAdapter<ContactPhone> 
    {
        private ArrayList<ContactPhone> mItems;
        Context m_cContext;
        
        public PhoneAdapter(Context context, int textViewResourceId, ArrayList<ContactPhone> items) 
        {
                super(context, textViewResourceId, items);
                this.mItems = items;
                this.m_cContext = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // Reuses a recycled row view when the list hands one in, and inflates phone_row only
            // when it is null.
            View v = convertView;
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.phone_row, null);
            }
            ContactPhone o = mItems.get(position);
            if (o != null)
            {
                TextView tvPhone= (TextView) v.findViewById(R.id.phone_row_text);
                
                if (tvPhone != null)
                    tvPhone.setText(o.mPhoneNumber);
            }
            return v;                   
        }     
    }
    
    public void drawQuickAction()
    {
        // Declared final so the click listeners below can capture it and dismiss the popup after
        // starting their action.
        final QuickAction mQuickAction  = new QuickAction(mQuickActionAttachView);
        // Without further options the voip call is started directly instead of showing the quick action
        boolean bCallImmediately = true;
        ActionItem nextItemVoipCall = new ActionItem();
        
        nextItemVoipCall.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextVoipCall));
        nextItemVoipCall.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_call));
        nextItemVoipCall.setOnClickListener(new View.OnClickListener() {			
            @Override
            public void onClick(View v) 
            {
                mMobileApplicationActivity.getApp().mCommunicationControl.StartCall(mSelectedBPhoneNumber, mMobileApplicationActivity);	
                mQuickAction.dismiss();
            }
        });
        mQuickAction.addActionItem(nextItemVoipCall);
                    
        // Each optional item clears bCallImmediately, so the popup appears as soon as at least one
        // of call back, local access or text message is allowed.
        if (mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.call_back))
        {
            bCallImmediately = false;
            ActionItem nextItemCallBack = new ActionItem();
            nextItemCallBack.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextCallBack));
            nextItemCallBack.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_callback));
            nextItemCallBack.setOnClickListener(new View.OnClickListener() {			
                @Override
                public void onClick(View v) 
                {
                    // Call back and local access are started with the activity's parent rather
                    // than the activity itself.
                    mMobileApplicationActivity.getApp().mCommunicationControl.StartPhone2PhoneCall(mMobileApplicationActivity.getParent(), mSelectedBPhoneNumber);	
                    mQuickAction.dismiss();
                }
            });
            mQuickAction.addActionItem(nextItemCallBack);
        }
        
        if (mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.local_access))
        {
            bCallImmediately = false;
            ActionItem nextItemLocalAccess = new ActionItem();
            nextItemLocalAccess.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextLocalAccess));
            nextItemLocalAccess.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_local));
            nextItemLocalAccess.setOnClickListener(new View.OnClickListener() {			
                @Override
                public void onClick(View v) 
                {
                    mMobileApplicationActivity.getApp().mCommunicationControl.StartLocalAccessCall(mMobileApplicationActivity.getParent(), mSelectedBPhoneNumber);	
                    mQuickAction .dismiss();
                }
            });
            mQuickAction.addActionItem(nextItemLocalAccess);
        }
        
        if(mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms))
        {
            bCallImmediately = false;

            ActionItem item2 = new ActionItem();
            item2.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextTextMessage));
            item2.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_text));
            item2.setOnClickListener(new View.OnClickListener() {			
                @Override
                public void onClick(View v) 
                {
                    // The user check happens at click time; if sending messages is not permitted,
                    // nothing happens and the popup stays open.
                    if(mMobileApplicationActivity.getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
                    {
                        // The intent is started through the parent, cast to TabGroupActivity, so
                        // the message screen opens as its child activity.
                        Intent i = new Intent(mMobileApplicationActivity.getParent(), HistoryDetailsSmsActivity.class);
                        i.putExtra("name", mFullName);
                        i.putExtra("number", mSelectedBPhoneNumber);
                        ((TabGroupActivity)mMobileApplicationActivity.getParent()).startChildActivity("HistoryDetailsSmsActivity", i);
                        mQuickAction.dismiss();        
                    }
                }
            });
            mQuickAction.addActionItem(item2);
        }
        
        // With only the VoIP item present, as when call_back, local_access and sms are all denied,
        // the call starts directly and the popup is never shown.
        if(bCallImmediately)
            mMobileApplicationActivity.getApp().mCommunicationControl.StartCall(mSelectedBPhoneNumber, mMobileApplicationActivity);	
       else 
            mQuickAction.show();        
    }
}
