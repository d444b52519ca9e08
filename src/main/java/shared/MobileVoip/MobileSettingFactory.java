/*
 * Chooses the settings store: an encrypted file store on devices flagged by PhoneSpecific, shared
 * preferences elsewhere. It also keeps one cached store per group and preference name for the life
 * of the process.
 */
package shared.MobileVoip;

import android.content.Context;

import java.util.HashMap;

import shared.Media.PhoneSpecific;

public class MobileSettingFactory {

    private static HashMap<String, MobileSettings> groupSettings = new HashMap<String, MobileSettings>();


    public static MobileSettings Create(String preferenceName, Context context) {
        return PhoneSpecific.isGalaxyS() ? new EncryptedFileSettings(preferenceName, context) : new SharedPreferenceSettings(preferenceName, context);
    }

    public static MobileSettings GetCachedGroupSettings(String groupName, String preferenceName, Context context){
        // Both names are lower-cased and joined with no separator. Example: group Main with
        // preference Prefs gives the key mainprefs and a store named Groupmainprefs.
        String lcGroupName = groupName.toLowerCase() + preferenceName.toLowerCase();
        if (!groupSettings.containsKey(lcGroupName)){
            groupSettings.put(lcGroupName, Create("Group" + lcGroupName, context));
        }
        return groupSettings.get(lcGroupName);
    }
}
