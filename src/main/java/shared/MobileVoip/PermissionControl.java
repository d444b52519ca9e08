/*
 * Declares the switchable features of the app as Permission constants, each with a fixed integer
 * id and a string resource, plus the isAllowed query that implementations answer per feature. Ids
 * convert both ways: getId gives the number, parse turns a number back into its constant, and
 * toResourceId goes through parse to pick the matching R.string entry. Callers such as the
 * quick-contact popup ask isAllowed before offering a feature, so the same constants decide what
 * the user interface shows.
 */
package shared.MobileVoip;

import com.symemex.R;

import java.security.InvalidParameterException;

/**
 * PermissionControl is responsible for setting the applications limitations, ie sign-up if you are
 * a client etc.
 */

public interface PermissionControl
{
    /**
     * Ids 0 to 25 are given explicitly and run in declaration order, so each equals the constant's
     * ordinal. Adding a constant means giving it the next unused id and adding matching cases to
     * parse and toResourceId, or those methods throw for it.
     */
    public enum Permission
    {
        sign_up(0),
        forgot_password(1),
        diagnose(2),
        feedback(3),
        caller_id(4),
        local_access(5),
        facebook(6),
        twitter(7),
        invite_friend(8),
        buy_credit(9),
        location(10),
        contact_enrichment(11),
        rotating_animation(12),
        inapp_billing(13),
        google_analytics(14),
        call_back(15),
        sms(16),
        show_balance(17),
        show_combined_contacts(18),
        detailedcontactview(19),
        sort_history(20),
        show_historyTypes(21),
        show_historyAvatars(22),
        show_SmallContactAvatars(23),
        blocked_till_signed_in(24),
        show_LargeContactAvatars(25);

        /**
         * Fixed number for the constant, set once by the constructor; parse is its inverse.
         */
        private final int id;

        Permission(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        /**
         * Maps a number back to its constant through an explicit switch rather than values(), so
         * the mapping does not depend on declaration order. Any id outside 0 to 25, such as -1 or
         * 26, throws InvalidParameterException, which extends IllegalArgumentException and is
         * therefore unchecked.
         */
        public static Permission parse(int id)
        {
            switch (id)
            {
            case 0: return sign_up;
            case 1: return forgot_password;
            case 2: return diagnose;
            case 3: return feedback;
            case 4: return caller_id;
            case 5: return local_access;
            case 6: return facebook;
            case 7: return twitter;
            case 8: return invite_friend;
            case 9: return buy_credit;
            case 10: return location;
            case 11: return contact_enrichment;
            case 12: return rotating_animation;
            case 13: return inapp_billing;
            case 14: return google_analytics;
            case 15: return call_back;
            case 16: return sms;
            case 17: return show_balance;
            case 18: return show_combined_contacts;
            case 19: return detailedcontactview;
            case 20: return sort_history;
            case 21: return show_historyTypes;
            case 22: return show_historyAvatars;
            case 23: return show_SmallContactAvatars;
            case 24: return blocked_till_signed_in;
            case 25: return show_LargeContactAvatars;
            default:
                throw new InvalidParameterException();
            }
        }

        /**
         * Returns the R.string id of the feature's text by first resolving the constant from its
         * own id, then switching on it; for example sms has id 16, parse(16) gives sms, and the
         * result is R.string.permission_sms.
         */
        public int toResourceId()
        {
            int rc;

            switch (Permission.parse(id))
            {
                case sign_up:
                    rc = R.string.permission_sign_up;
                    break;
                case forgot_password:
                    rc = R.string.permission_forgot_password;
                    break;
                case diagnose:
                    rc = R.string.permission_diagnose;
                    break;
                case feedback:
                    rc = R.string.permission_feedback;
                    break;
                case caller_id:
                    rc = R.string.permission_caller_id;
                    break;
                case local_access:
                    rc = R.string.permission_local_access;
                    break;
                case facebook:
                    rc = R.string.permission_facebook;
                    break;
                case twitter:
                    rc = R.string.permission_twitter;
                    break;
                case invite_friend:
                    rc = R.string.permission_invite_friend;
                    break;
                case buy_credit:
                    rc = R.string.permission_buy_credit;
                    break;
                case location:
                    rc = R.string.permission_location;
                    break;
                case contact_enrichment:
                    rc = R.string.permission_contact_enrichment;
                    break;
                case rotating_animation:
                    rc = R.string.permission_rotating_animation;
                    break;
                case inapp_billing:
                    rc = R.string.permission_inapp_billing;
                    break;
                case google_analytics:
                    rc = R.string.permission_google_analytics;
                    break;
                case call_back:
                    rc = R.string.permission_call_back;
                    break;
                case sms:
                    rc = R.string.permission_sms;
                    break;
                case show_balance:
                    rc = R.string.permission_show_balance;
                    break;
                case show_combined_contacts:
                    rc = R.string.permission_show_combined_contacts;
                    break;
                case detailedcontactview:
                    rc = R.string.permission_detailedcontactview;
                    break;
                case sort_history:
                    rc = R.string.permission_sort_history;
                    break;
                case show_historyTypes:
                    rc = R.string.permission_show_historyTypes;
                    break;
                case show_historyAvatars:
                    rc = R.string.permission_show_historyAvatars;
                    break;
                case show_SmallContactAvatars:
                    rc = R.string.permission_show_SmallContactAvatars;
                    break;
                case blocked_till_signed_in:
                    rc = R.string.permission_blocked_till_signed_in;
                    break;
                case show_LargeContactAvatars:
                    rc = R.string.permission_show_LargeContactAvatars;
                    break;
                // Java requires rc to be assigned on every path; with all 26 constants covered,
                // this branch is reached only by a constant that has no case here.
                default:
                    throw new InvalidParameterException();
            }
            return rc;
        }
    }

    /**
     * Check if a certain permission is allowed.
     * @param permission the permission to check
     * 
     * @return true if the permission is allowed, otherwise false.
     */
    public boolean isAllowed(Permission permission);

}
