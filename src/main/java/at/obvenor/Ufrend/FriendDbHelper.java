/*
 * Keeps the signed-in user's friend list in a local SQLite table and turns rows into Maps keyed
 * friendAccount, friendNickname, friendRemarks, address, isIgnore, isScreen, headVersion and vip.
 * The constructor reads the user's own account and the value stored under userNameOther from
 * shared preferences, and lookups for that account answer from those values without a query.
 * saveFriends replaces the table contents from server-style maps, and updateFriend changes single
 * columns. The getters choose a display name by trying remarks, then nickname, then the account.
 * Query and write paths open a handle with getReadableDatabase or getWritableDatabase and close it
 * before returning.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.json.MapUtil;

public class FriendDbHelper extends SQLiteOpenHelper {
    /**
     * Both values are read once in the constructor, so a later change in the preferences is not
     * seen by an existing helper.
     */
    private String userAccount = "";
    private String otherUserAccount = "";
    private Context context;

    /**
     * The database name and schema version 3 are fixed here. Raising the version makes
     * SQLiteOpenHelper call onUpgrade on existing databases. The helper keeps only the application
     * context.
     */
    public FriendDbHelper(Context context) {
        super(context.getApplicationContext(), "atimespace_friend", null, 3);
        this.context = context.getApplicationContext();
        userAccount = context.getApplicationContext().getSharedPreferences(

                "at.obvenor", Context.MODE_PRIVATE).getString("userName", "");
        otherUserAccount = context.getApplicationContext().getSharedPreferences(
                "at.obvenor", Context.MODE_PRIVATE).getString("userNameOther", "");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New databases get every column at once, including the four that onUpgrade adds to older
        // tables. The flag and counter columns default to 0.
        String sql = "create table if not exists Friends (friend_id integer primary key,user_id varchar," +
                //用户自己的id

                "friend_account varchar,friend_nickname varchar,friend_remarks varchar," +
                //friend_account好友账号，friend_nickname昵称，friend_remarks备注


                "friend_address varchar,friend_vip_level integer DEFAULT 0,friend_head_version integer DEFAULT 0" +
                //friend_address地址位置

                ",friend_ignore integer DEFAULT 0 ,friend_screen integer DEFAULT 0)";//好友屏蔽，消息屏蔽

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any older version and tries all four ALTER statements whatever oldVersion is.
        String sql1 = "ALTER TABLE Friends ADD friend_ignore INTEGER DEFAULT 0";
        String sql3 = "ALTER TABLE Friends ADD friend_screen INTEGER DEFAULT 0";
        String sql4 = "ALTER TABLE Friends ADD friend_vip_level INTEGER DEFAULT 0";
        String sql5 = "ALTER TABLE Friends ADD friend_head_version INTEGER DEFAULT 0";
        List<String> sqls = new ArrayList<String>();
        //好友屏蔽设置，默认为否
        sqls.add(sql1);
        //对好友消息屏蔽，默认为否
        sqls.add(sql3);

        sqls.add(sql4);

        sqls.add(sql5);
        // Each ALTER runs in its own try. When a column already exists, the error is printed and
        // the remaining statements still run.
        for (String s : sqls) {
            try {
                db.execSQL(s);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Returns one Map per row stored under user_id, in cursor order. If an exception occurs, the
     * rows collected so far are returned. With isNeedExcludeAdmin true, accounts for which
     * AdminChecker.isAdmin returns true are dropped.
     */
    public List<Map> getFriends(String user_id,boolean isNeedExcludeAdmin) {
        SQLiteDatabase db = getReadableDatabase();
        List<Map> result = new ArrayList<Map>();
        try {
            Cursor cursor = db.query("Friends", new String[]{"*"}, "user_id=?", new String[]{user_id}, null, null, null, null);

            // Column indexes are resolved once by name, so the loop does not depend on column
            // order in the table.
            int accountCol = cursor.getColumnIndex("friend_account"), nicknameCol = cursor
                    .getColumnIndex("friend_nickname");
            int remarksCol = cursor.getColumnIndex("friend_remarks"), addressCol = cursor
                    .getColumnIndex("friend_address");
            int igCol = cursor.getColumnIndex("friend_ignore");
            int screenCol = cursor.getColumnIndex("friend_screen");
            int vipLevelCol = cursor.getColumnIndex("friend_vip_level");
            int headVersionCol = cursor.getColumnIndex("friend_head_version");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Map item = new HashMap();
                String account = cursor.getString(accountCol), nickname = cursor
                        .getString(nicknameCol), remarks = cursor.getString(remarksCol);
                // The VIP level and head version are read as strings, so callers get text such as
                // "0" rather than an Integer.
                String address = cursor.getString(addressCol), vip = cursor.getString(vipLevelCol);
                String headver = cursor.getString(headVersionCol);
                // Only the stored value 1 counts as set; 0 or any other number gives false.
                boolean ig = cursor.getInt(igCol) == 1;
                boolean screen = cursor.getInt(screenCol) == 1;
                //Friend nm 如果没有显示账号
                if(isNeedExcludeAdmin){
                    //需要排除技术帐号
                    if(at.obvenor.Ufrend.AdminChecker.isAdmin(account)){
                        // continue skips result.add, so an excluded account leaves no entry.
                        continue;
                    }
                }

                item.put("friendAccount", account);
                // A null or empty nickname is replaced with a fixed placeholder text, so
                // friendNickname is never empty in this method's output.
                if (nickname != null && !nickname.equals(""))
                    item.put("friendNickname", nickname);
                else
                    item.put("friendNickname", "昵称暂无");

                // The fallback order is remarks, then nickname, then account. Example: remarks ""
                // and nickname "nick1" give friendRemarks "nick1". With both empty, friendRemarks
                // is the account.
                if (remarks != null && !remarks.equals(""))
                    item.put("friendRemarks", remarks);
                else {
                    if (nickname != null && !nickname.equals(""))
                        item.put("friendRemarks", nickname);
                    else
                        item.put("friendRemarks", account);
                }
                item.put("address", address);
                item.put("isIgnore", ig);
                item.put("isScreen", screen);
                item.put("headVersion", headver);
                item.put("vip", vip);
                result.add(item);
            }
            cursor.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
        // The handle is closed after the cursor, and also when the query threw.
        db.close();
        return result;
    }

    /**
     * The default call hides the accounts that AdminChecker reports.
     */
    public List<Map> getFriends(String user_id) {
        //排除tech账号
        return getFriends(user_id,true);
    }

    /**
     * Looks up rows for one friend account under the signed-in user. The result is normally zero
     * or one Map, but each duplicate row adds its own entry.
     */
    public List<Map> getFriendInfo(String account) {
        SQLiteDatabase db = getReadableDatabase();
        List<Map> result = new ArrayList<Map>();
        // The user's own account is answered from preferences without reading the table. The
        // userNameOther value becomes both remarks and nickname, and vip is the Integer from
        // AppPrefs rather than a String as in table rows.
        if (account.equals(userAccount)) {
            //向用户本身请求好友信息


            Map map = new HashMap();
            map.put("friendRemarks",otherUserAccount);
            map.put("friendNickname", otherUserAccount);
            map.put("friendAccount", userAccount);
            map.put("vip", AppPrefs.getUserIntProperty(context,"userVIPLevel"));
            map.put("headVersion", "");
            result.add(map);
            return result;
        }

        // Both the account and userAccount are bound as parameters, so rows saved under another
        // user_id are not returned.
        try {
            //user_id 表示我自己，account表示要查询的好友账号，从好友表中查询好友的一些信息
            Cursor cursor = db.query("Friends", new String[]{"*"}, "friend_account=? and user_id=?",
                    new String[]{account, userAccount}, null, null, null, null);
            int nicknameCol = cursor.getColumnIndex("friend_nickname")
                    , remarksCol = cursor.getColumnIndex("friend_remarks"), addressCol = cursor
                    .getColumnIndex("friend_address");
            int vipLevelCol = cursor.getColumnIndex("friend_vip_level")
                    , headVersionCol = cursor.getColumnIndex("friend_head_version");

            int igCol = cursor.getColumnIndex("friend_ignore");
            int screenCol = cursor.getColumnIndex("friend_screen");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Map item = new HashMap();
                String nickname = cursor.getString(nicknameCol), remarks = cursor
                        .getString(remarksCol);
                String address = cursor.getString(addressCol);
                String vipLV = cursor.getString(vipLevelCol);
                String headVersion = cursor.getString(headVersionCol);
                boolean ig = cursor.getInt(igCol) == 1;
                boolean screen = cursor.getInt(screenCol) == 1;
                item.put("friendAccount", account);
                item.put("address", address);//好友信息地址（位置）
                // Unlike getFriends, an empty nickname stays empty here, which lets getDisplayName
                // move on to its next fallback.
                if (nickname != null && !nickname.equals(""))
                    item.put("friendNickname", nickname);//好友信息中的昵称
                else
                    item.put("friendNickname", "");
                // Only a null remark falls back here; an empty stored remark stays "". saveFriends
                // stores "" rather than null, so callers usually receive the empty string and
                // apply their own fallback.
                if (remarks != null)
                    item.put("friendRemarks", remarks);//好友信息中的备注
                else {
                    if (nickname != null && !nickname.equals(""))
                        item.put("friendRemarks", nickname);
                    else
                        item.put("friendRemarks", account);
                }
                item.put("isIgnore", ig);
                item.put("isScreen", screen);
                item.put("headVersion", headVersion);
                item.put("vip", vipLV);
                result.add(item);
            }
            cursor.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
        db.close();
        return result;
    }

    /**
     * Counts matching rows through getFriendInfo. The signed-in account always yields 1 because of
     * the self branch there.
     */
    public int getFriendCount(String account){
        return getFriendInfo(account).size();
    }

    /**
     * Deletes every row of Friends, whatever its user_id, and then inserts each map under user_id.
     */
    public void saveFriends(List<Map> friends, String user_id) {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete("Friends", null, null);
        if (count != 0)
            Log.e(getClass().toString(), "清空了【" + user_id + "】的好友数据");
        // One ContentValues is reused. Every column in it is put again on each pass, so no value
        // carries over from the previous friend.
        ContentValues values = new ContentValues();
        for (int i = 0; i < friends.size(); i++) {
            Map map = friends.get(i);
            // Input maps use the keys name, nickName, address, vipLevel and headVersion. Missing
            // keys default to empty text, or to "0" for the two numeric fields.
            String account = MapUtil.getStringOrDefault(map, "name", ""), nickname = MapUtil
                    .getStringOrDefault(map, "nickName", ""), address = MapUtil.getStringOrDefault(map, "address", "");
            String vip = MapUtil.getStringOrDefault(map, "vipLevel", "0");
            String headver = MapUtil.getStringOrDefault(map, "headVersion", "0");
            // A beizhu remark equal to the account is stored as empty, so the display fallback
            // shows the nickname or account instead. Example: name "a1" with beizhu "a1" stores
            // "".
            String remarks = friends.get(i).get("beizhu") == null
                    || friends.get(i).get("beizhu").equals(account) ? "" : friends.get(i)
                    .get("beizhu").toString();
            values.put("friend_account", account);
            values.put("friend_nickname", nickname);
            values.put("friend_remarks", remarks);
            values.put("friend_address", address);
            values.put("friend_vip_level", vip);
            values.put("friend_head_version", headver);
            values.put("user_id", user_id);
            db.insert("Friends", "friend_id", values);
        }
        db.close();
        // After the inserts and close, message 11 is sent to UFriendsActivity's handler when one
        // is set.
        if (UFriendsActivity.messageHandler != null)
            UFriendsActivity.messageHandler.sendEmptyMessage(11);
    }

    /**
     * A null argument leaves its column unchanged. isIgnore and isScreen accept only "Y" (stored
     * as 1) or "N" (stored as 0), and any other text is ignored. Returns the number of rows
     * changed, or 0 on error.
     */
    public int updateFriend(String account, String friendNickname, String remarks,
                            String address, String isIgnore, String isScreen, String vipLevel) {
        SQLiteDatabase db = getWritableDatabase();
        int result = 0;
        ContentValues cv = new ContentValues();
        if (vipLevel != null) {
            cv.put("friend_vip_level", vipLevel);
        }
        if (remarks != null) {
            cv.put("friend_remarks", remarks);
        }
        if (friendNickname != null) {
            cv.put("friend_nickname", friendNickname);
        }
        if (address != null) {
            cv.put("friend_address", address);
        }
        if (isIgnore != null) {
            if (isIgnore.equals("Y"))
                cv.put("friend_ignore", 1);
            else if (isIgnore.equals("N"))
                cv.put("friend_ignore", 0);
        }
        if (isScreen != null) {
            if (isScreen.equals("Y"))
                cv.put("friend_screen", 1);
            else if (isScreen.equals("N"))
                cv.put("friend_screen", 0);
        }
        try {
            // The match is on friend_account alone, so rows for that account under every user_id
            // change. If every argument is null, cv is empty and SQLiteDatabase.update throws; the
            // catch then leaves result at 0.
            int affectCount = db.update("Friends", cv, "friend_account=?",
                    new String[]{account});
            result = affectCount;
        } catch (Exception x) {
            Log.e(getClass().toString(), x.toString());
        }
        db.close();
        return result;
    }

    /**
     * The signed-in account shows the userNameOther value when it is not empty, and otherwise the
     * account itself.
     */
    public String getDisplayName(String account) {
        if (account.equals(userAccount)) {
            if (!otherUserAccount.equals(""))
                return otherUserAccount;
            else
                return userAccount;
        }
        List<Map> info = getFriendInfo(account);
        if (info.size() > 0) {
            // Uses the first matching row: empty remarks fall back to the nickname, then the
            // account. Example: remarks "" and nickname "" return the account.
            String result = info.get(0).get("friendRemarks").toString();
            if (result.equals("")) {
                result = info.get(0).get("friendNickname").toString();

                if (result.equals("")) {
                    result = info.get(0).get("friendAccount").toString();
                }
            }
            return result;
        }
        // An account with no row in the table is shown as itself.
        return account;
    }

    /**
     * Applies the same fallback as getDisplayName to an already loaded list, such as one from
     * getFriends, so no query runs. The first entry with a matching friendAccount wins, and no
     * match returns the account.
     */
    public String getRemarkFromList(String account, List<Map> friends) {
        int index = -1;
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).get("friendAccount").toString().equals(account)) {
                index = i;
                break;
            }
        }
        if (index == -1)
            return account;
        else {
            String result = friends.get(index).get("friendRemarks").toString();
            if (result.equals("")) {
                result = friends.get(index).get("friendNickname").toString();

                if (result.equals("")) {
                    result = friends.get(index).get("friendAccount").toString();
                }
            }
            return result;
        }
    }

    /**
     * Returns the vip value of the first matching map as text, or "0" when the account is not in
     * the list.
     */
    public String getVipFromList(String account, List<Map> friends) {
        int index = -1;
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).get("friendAccount").toString().equals(account)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            return friends.get(index).get("vip").toString();
        }

        return "0";
    }


    /**
     * Builds a friend-shaped map for the signed-in user. Here vip is turned into a String to match
     * the text values that table rows carry.
     */
    public Map getSelfInfo() {
        Map map = new HashMap();
        map.put("friendAccount", userAccount);
        map.put("friendNickname",otherUserAccount);
        map.put("friendRemarks","");
        map.put("vip", String.valueOf( AppPrefs.getUserIntProperty(context,"userVIPLevel")) );
        return map;
    }


    /**
     * Resolves many accounts over one open handle. Each matching row adds its remarks, nickname or
     * account, and an account with no row adds itself. A query error adds nothing for that
     * account, and several rows add several names. The result lines up with accountList only when
     * each account has at most one row.
     */
    public List<String> getDisplayNames(Context context, List<String> accountList) {
        SQLiteDatabase db = getReadableDatabase();
        List<String> result = new ArrayList<String>();

        for (String account : accountList) {
            try {
                //user_id 表示我自己，account表示要查询的好友账号
                Cursor cursor = db.query("Friends", new String[]{"*"}, "friend_account=? and user_id=?",
                        new String[]{account, userAccount}, null, null, null, null);
                int nicknameCol = cursor.getColumnIndex("friend_nickname")
                        , remarksCol = cursor.getColumnIndex("friend_remarks"), addressCol = cursor
                        .getColumnIndex("friend_address");
                int vipLevelCol = cursor.getColumnIndex("friend_vip_level")
                        , headVersionCol = cursor.getColumnIndex("friend_head_version");

                int igCol = cursor.getColumnIndex("friend_ignore");
                int screenCol = cursor.getColumnIndex("friend_screen");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String nickname = cursor.getString(nicknameCol), remarks = cursor
                            .getString(remarksCol);
                    String address = cursor.getString(addressCol);
                    String vipLV = cursor.getString(vipLevelCol);
                    String headVersion = cursor.getString(headVersionCol);
                    boolean ig = cursor.getInt(igCol) == 1;
                    boolean screen = cursor.getInt(screenCol) == 1;


                    //如果备注不空显示备注，如果昵称不空显示昵称，最后显示帐号名称
                    if(!TextUtils.isEmpty(remarks)){
                        result.add(remarks);
                    }else if(!TextUtils.isEmpty(nickname)){
                        result.add(nickname);
                    }else{
                        result.add(account);
                    }
                }
                if (cursor.getCount() == 0)
                    result.add(account);
                cursor.close();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        // The handle is closed once, after all accounts are done.
        db.close();
        return result;
    }


}
