/*
 * Gives the name to show for an account, building a new FriendDbHelper on each call. It tries the
 * first row's remarks, then nickname, then account, and returns an account with no row unchanged.
 */
package at.obvenor.Ufrend;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class FriendNames {
    public static String getDisplayName(Context context,String account){
        FriendDbHelper friendDbHelper = new FriendDbHelper(context);
        List<Map> info = friendDbHelper.getFriendInfo(account);
        if(info.size()>0){
            String result = info.get(0).get("friendRemarks").toString();
            if(result.equals("")){
                result = info.get(0).get("friendNickname").toString();
                if(result.equals("")){
                    result = info.get(0).get("friendAccount").toString();
                }
            }
            return result;
        }
        return account;
    }
}
