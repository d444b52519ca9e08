package shared.MobileVoip;

import android.graphics.Bitmap;
import android.net.Uri;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import shared.Data.ContactData;

/**
 * A class used to manage the phone data, ie call log, contacts and sms.
 * Changes are announced via internal broadcast ids such as BROADCASTID_CONTACTS_CHANGED.
 */
public interface PhoneDataControl extends CallLogResolver.CallLogReceiver, ContactsControl.ContactReceiver
{
    /**
     * Broadcast action strings; senders and receivers must use identical values.
     */
    public static final String BROADCASTID_CONTACTS_CHANGED = "com.symemex.BroadCastId.CONTACTS_CHANGED";
    public static final String BROADCASTID_CALL_LOG_CHANGED = "com.symemex.BroadCastId.CALL_LOG_CHANGED";
    public static final String BROADCASTID_CONTACT_HINTS = "com.symemex.BroadCastId.CONTACT_HINTS";
    /**
     * Receivers match on the string value, which differs from this constant's name.
     */
    public static final String BROADCASTID_CONTACT_RESOLVED = "com.symemex.BroadCastId.AVATAR_LOADED";
    public static final String BROADCASTID_SMS_LOADED = "com.symemex.BroadCastId.SMS_LOADED";
    public static final String BROADCASTID_SMSBNR_LOADED = "com.symemex.BroadCastId.SMSBNR_LOADED";
    
    /**
     * Used to indicate that the telephone country is unknown
     */
    public static final int UNKNOWN_TELEPHONE_COUNTRY = -1;
   
    /**
     * Used to indicate that an operator is unknown
     */
    public static final int UNKNOWN_TELEPHONE_OPERATOR = -1;

    /**
     * Used to indicate the current roaming state. 
     */
    public enum Roaming
    {
        roaming,
        not_roaming,
        no_mobile_network,
        no_valid_Operator
    }
    
    /**
     * Indicates which contact view should be viewed
     */
    public enum ContactView
    {
        favorites,
        voip,
        combined,
        all
    }

    /**
     * The explicit ids let parse(int) rebuild the state from an integer; any value other than 0, 1
     * or 2 throws InvalidParameterException.
     */
    public enum EResolveState
    {
        Idle(0),
        Resolving(1),
        Resolved(2);

        private final int id;

        EResolveState(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        public static EResolveState parse(int id)
        {
            switch (id)
            {
            case 0: return Idle;
            case 1: return Resolving;
            case 2: return Resolved;
            default:
                throw new InvalidParameterException();
            }
        }
    }
    
    /**
     * Returns the photo of the contact with the given number.
     * @param number the number to search for
     * @return the photo
     */
     public Bitmap loadContactPhoto(String number);
    
    /**
     * Mark a contact persistent as favorite.
     * 
     * @param id Id of the contact to mark as favorite.
     * @param favorite true for make it a favorite, false to remove from favorite list.
     */
    public void setFavoriteContact(String id, boolean favorite);
    
    /**
     * Same operation as the String overload, but takes the contact as a Uri.
     */
    public void setFavoriteContact(Uri contactId, boolean favorite);
    
    public void removeContact(String id);
    
    /**
     * Get the list of contacts to be displayed.
     * 
     * @return The list of contacts
     */
    public ContactData[] getContacts();

    /**
     * Returns the mobile country code as decoded from the phone.
     * 
     * @return The mobile country code.
     */
    public int getMobileCountryCode();
    
    /**
     * Returns the country of the phone.
     * 
     * @return The phone country.
     */
    public int getPhoneIsoCountry();

    
    /**
     * Returns the mobile operator as decoded from the phone.
     * 
     * @return The mobile operator code.
     */
    public int getMobileOperatorCode();
    
    /**
     * Returns the country code of the operator.
     * 
     * @return The country code of the operator.
     */
    public int getMobileCountryCodeOperator();

    /**
     * Returns whether the phone is in roaming.
     * 
     * @return The roaming state.
     */
    public Roaming IsRoaming();

    /**
     * Retrieve and return a list of calls for the number. 
     * @param number The phone number the calls are returned for
     * @return The calls for the number
     */
    public ArrayList<CallLogResolver.Call> GetHistoryCalls(String number);
    
    /**
     * Retrieve and return a list of HistorySequenceCallElement. This 
     * list represents the call log in a form used for presenting the logs to the user
     * via a view. A single HistorySequenceCallElement describes a number of calls of 
     * the same person.
     * 
     * @return The grouped call log
     */
    public ArrayList<HistorySequenceCallElement> GetHistorySequenceCalls();
    
    /**
     * Element of the sequence history element returned by GetHistorySequenceCalls
     */
    public static class HistorySequenceCallElement 
    {
        /**
         * One group of consecutive calls with the same person, built by GetHistorySequenceCalls.
         * The fields are public and are filled in directly by code outside this class.
         */
        public String mName;
        public String mNumber;
        /**
         * Keyed by the call's position in the group, starting at 1, so the first call's type is
         * stored under key 1.
         */
        public HashMap<Integer, Integer> mType = new HashMap<Integer, Integer>();
        public int mCount;
        public Date mMinDate;
        public Date mMaxDate;
        public Bitmap mAvatar;
        
        /**
         * Package-private, so only code in shared.MobileVoip creates elements. Every element
         * starts as a group of exactly one call.
         */
        HistorySequenceCallElement(String name, String number, Date date, Integer type)
        {
            mName = name;
            mNumber = number;
            // Both dates point to the same Date object until one of them is reassigned. Mutating
            // it in place changes both.
            mMinDate = date;
            mMaxDate = date;
            mCount = 1;
            mType.put(mCount, type);
            // The avatar is filled in later, so readers must handle null.
            mAvatar = null;
        }
    }
    
    /**
     * Set the search query.
     * 
     * @param query The search query to be used and/or null
     * if no search shall be performed 
     */
    public void SetSearchQuery(String query);
    
    /**
     * Returns the last search query.
     * 
     * @return The last search query.
     */
    public String GetSearchQuery();
    
    /**
     * Set the contact view to be used.
     * 
     * @param contactView - The contact view to set.
     */
    public void setContactView(ContactView contactView);

    
    /**
     * Returns the current contact view set.
     * @return The current contact view set.
     */
    public ContactView getContactView();
    
    /**
     * Search for names in the contacts that might match the given criteria.
     *  
     * @param name The query to search for names in the contacts
     *  
     * @return The query, used to check for and retrieve the result.
     */
    public GetContactHintsQuery beginGetContactHints(String name);

    /**
     * A pending search for contact hints.
     */
    public interface GetContactHintsQuery
    {
        /**
         * Check if the query is done
         *      
         * @return TRUE if query is done.
         */
        public boolean IsDone();
        
        /**
         * Get the found result.
         * 
         * @return The contacts found.
         */
        public ContactData[] GetResult();

        /**
         * Cancel the current query.
         *
         */
        public void Cancel();
    }

    /**
     * Delete all calls from and to the address given. 
     * @param address The phone number the calls are deleted for
     * @param dateLow The lowest event date to delete
     * @param dateMax The highest event date to delete
     */
    public void deleteAllCallsFrom(String address, Date dateLow, Date dateMax);
    
    /**
     * Delete an sms of the address given. 
     * @param from The address the sms belongs to
     * @param smsId The id of the sms
     */
    public void deleteSms(PhoneAddress from, long smsId);
    
    /**
     * Delete the sms of the address given. 
     * @param from The address the sms belongs to
     */
    public void deleteSms(PhoneAddress from);
    
    /**
     * Insert the sms structure.
     * 
     * @param insert The structure containing the sms to be inserted.
     */
    public void insertSms(SmsStorage.Sms insert);
    
    /**
     * Update the stored data of a previously inserted sms.
     * 
     * @param insert The structure containing the data to be changed.
     */
    public void updateSmsResult(SmsStorage.Sms insert);
    
    /**
     * Returns the sms history.
     * 
     * @return The sms history.
     */
    public ArrayList<SmsStorage.Sms> getSmsHistory();


    /**
     * Returns the sms history for the address.
     * 
     * @param from
     * @return
     */
    public ArrayList<SmsStorage.Sms> getSmsHistory(PhoneAddress from);

    /**
     * Returns the conversation with all sms related for the address. 
     * 
     * @param addresses
     * @return
     */
    public SmsThreads.Conversation getSmsConversation(PhoneAddress addresses);
    
    /**
     * Returns the conversations with all sms related for the addresses. 
     * 
     * @param addresses
     * @return
     */
    public ArrayList<SmsThreads.Conversation> getSmsConversation(ArrayList<PhoneAddress> addresses);
    
    /**
     * Returns all conversations.
     * 
     * @return
     */
    public ArrayList<SmsThreads.Conversation> getSmsConversations();
    
    /**
     * Returns the sms history for the addresses.
     * 
     * @param currentDate 
     * 
     * @param addresses
     * @return
     */
    public ArrayList<SmsStorage.Sms> getSmsHistory(Date currentDate, ArrayList<PhoneAddress> addresses);

    /**
     * Retrieve the contact data of a certain address.
     * @param address The address of the contact.
     * @return the contact data.
     */
    public ContactData getContact(String address);
    
    /**
     * Retrieve the match from the contact information using the phoneNumberFull.
     * @param phoneNumberFull the full number used for the search. 
     * @return the match. 
     */
    public ContactsControl.Match GetMatch(String phoneNumberFull);
}
