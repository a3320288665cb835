package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import at.obvenor.cleanup.AppDbHelper;
import at.obvenor.json.MapUtil;

/**
 * 会话列表数据库
 */
public class ConversationDb extends AppDbHelper {
    private Context appContext;
    String userName;

    /**
     * Opens "atimespace_conversation" at schema version 2. userName is read once here from the
     * "at.obvenor" preferences, or "" when unset. It is written into user_id of every row this
     * instance inserts.
     */
    public ConversationDb(Context context) {
        super(context, "atimespace_conversation", null, 2);
        appContext=context.getApplicationContext();
        SharedPreferences sharedPreferences=context.getApplicationContext().getSharedPreferences("at.obvenor",Context.MODE_PRIVATE);
        userName=sharedPreferences.getString("userName", "");
    }

    /**
     * 创建会话表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing in the schema makes from_user unique. The upsert methods keep one row per
        // from_user by querying before they insert. The "requestAdmin" row gathers friend
        // requests, and its message_detail holds a JSON array of {"userName": name} objects.
        db.execSQL("create table if not exists Conversation (conversation_id integer primary key,"
                + "user_id varchar,"
                + "from_user varchar,"
                + "conversation_content text,"
                + "chat_datetime datetime,"
                + "message_type varchar,"
                + "message_detail varchar,"
                + "message_weight int,"
                + "message_unread int)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This runs for every upgrade, whatever oldVersion is. If the column already exists,
        // SQLite rejects the ALTER, and the error is printed and ignored so the upgrade still
        // completes.
        try {
            db.execSQL("ALTER TABLE Conversation ADD message_detail varchar");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a friend request from from_user in the single "requestAdmin" row. An existing row is
     * passed to updateAdminMessage and handler gets message 3. Otherwise a new row is inserted
     * with detail [{"userName": from_user}] and handler gets message 11.
     */
    void insertAdminMessage(String from_user, String content, String time, String type){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        String where = "from_user=?";
        String[] whereValue = { "requestAdmin" };
        Cursor c = db.query("Conversation", new String[] { "*" }, where, whereValue, null, null, null);
        // If several rows match, the values from the last one are kept.
        if (c.getCount()!=0) {//如果已存在于数据库中，更新
            c.moveToFirst();
            int unreadCount=0;
            String detail="";
            while (!c.isAfterLast()){
                unreadCount=c.getInt(c.getColumnIndex("message_unread"));
                detail=c.getString(c.getColumnIndex("message_detail"));
                c.moveToNext();
            }//获取该会话的未读消息数量
            c.close();
            // Closed before the delegate call, because updateAdminMessage opens its own database
            // handle.
            closeDatabase(db);
            updateAdminMessage(from_user, content, time, type, unreadCount, detail);
            if (UConversationActivity.handler != null) {
                UConversationActivity.handler.sendEmptyMessage(3);
            }
            return;
        }
        //如果数据库中不存在该管理员的会话，则创建
        cv.put("user_id",userName);
        cv.put("from_user", "requestAdmin");
        cv.put("conversation_content", content);
        cv.put("chat_datetime", time);
        cv.put("message_type", type);
        cv.put("message_weight", 0);

        Map<String, String> map = new HashMap<>();
        map.put("userName", from_user);
        List<Map<String, String>> list = new ArrayList<>();
        list.add(map);
        cv.put("message_detail", new JSONArray(list).toString());

        // The new row is unread (1) unless the request conversation is the one currently open.
        if (UConversationActivity.currentChatUser == null || UConversationActivity.currentChatUser.equals("requestAdmin") == false) {
            //当前聊天界面不是该会话时标记为未读
            cv.put("message_unread", 1);
        } else {
            cv.put("message_unread", 0);
        }
        db.insert("Conversation", "conversation_id", cv);
        c.close();
        closeDatabase(db);
        if (UConversationActivity.handler != null) {
            UConversationActivity.handler.sendEmptyMessage(11);
        }
    }

    /**
     * Removes every detail entry for from_user and lowers the unread count by the number removed,
     * never below 0. Example: unread 3 with two entries for the user gives 1. Unread 1 with two
     * entries gives 0.
     */
    private void removeUserFromAdmin(String from_user){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        String where = "from_user=?";
        String[] whereValue = { "requestAdmin" };
        // from_user is always set, so the update below never gets empty values. With no row, or
        // with the user absent from detail, it only rewrites the same from_user value.
        cv.put("from_user", "requestAdmin");

        Cursor c = db.query("Conversation", new String[] { "*" }, where, whereValue, null, null, null);
        if (c.getCount()!=0) {//如果已存在于数据库中，更新
                int adminUnreadCount=0;
                String detail="";
                c.moveToFirst();
                while (!c.isAfterLast()){
                    adminUnreadCount=c.getInt(c.getColumnIndex("message_unread"));
                    detail=c.getString(c.getColumnIndex("message_detail"));
                    c.moveToNext();
                }//获取该会话的未读消息数量
                c.close();
                // The substring test on the quoted name is only a pre-filter. The loop below
                // removes entries whose "userName" matches exactly.
                if (detail!=null && !detail.equals("") && detail.contains("\"" + from_user + "\"")) {//删除不用管这人有没有消息，有则删，无则跳过
                    Gson gson = new Gson();
                    java.lang.reflect.Type listType = new TypeToken<List<Map>>() {
                    }.getType();
                    List<Map> list = gson.fromJson(detail, listType);
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> map = (Map) iterator.next();
                        String from = MapUtil.getString(map, "userName", null);
                        if (from != null && from.equals(from_user)) {
                            iterator.remove();
                            adminUnreadCount--;
                        }
                    }

                    cv.put("message_detail", new JSONArray(list).toString());
                    cv.put("message_unread", adminUnreadCount>0 ? adminUnreadCount:0);
                }
        }
        try{
            db.update("Conversation", cv, where, whereValue);
        } catch (Exception e){
            e.printStackTrace();
        }
        closeDatabase(db);
    }
    /**
     * Adds one to the unread count on every call, even for a sender already listed. from_user is
     * appended to detail only when its quoted name is not yet in the JSON. A null or empty detail
     * leaves message_detail unchanged. Returns the number of rows updated.
     */
    private int updateAdminMessage(String from_user, String content, String time, String type, int unreadCount, String detail){
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        int rowId=0;

        String where = "from_user=?";
        String[] whereValue = { "requestAdmin" };
        cv.put("from_user", "requestAdmin");
        if (content != null) {
            cv.put("conversation_content", content);
        }
        if (time != null) {
            cv.put("chat_datetime", time);
        }
        if (type != null) {
            cv.put("message_type", type);
        }
        cv.put("message_unread",(unreadCount +1));

        if (detail!=null && !detail.equals("") && !detail.contains("\""+from_user+"\"")) {
            Gson gson = new Gson();
            java.lang.reflect.Type listType = new TypeToken<List<Map>>() {
            }.getType();
            List<Map> list = gson.fromJson(detail, listType);
            Map<String, String> map = new HashMap<>();
            map.put("userName", from_user);
            list.add(map);//新加入的用户继续添加
            cv.put("message_detail",new JSONArray(list).toString());
        }

        try{
            rowId = db.update("Conversation", cv, where, whereValue);
        } catch (Exception e){
            e.printStackTrace();
        }
        closeDatabase(db);

        return rowId;
    }

    /**
     * Inserts or updates the row for from_user. The existing-row path hands the last stored unread
     * count to updateConversation, which adds one unless read is true or that chat is open.
     */
    void upsertConversation(String from_user, String content, String time, String type, boolean read) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        String where = "from_user=?";
        String[] whereValue = { from_user };
        Cursor c = db.query("Conversation", new String[] { "*" }, where, whereValue, null, null, null);
        if (c.getCount()!=0) {//如果已存在于数据库中，更新
            c.moveToFirst();
            int unreadCount=0;
            while (!c.isAfterLast()){
                unreadCount=c.getInt(c.getColumnIndex("message_unread"));
                c.moveToNext();
            }//获取该会话的未读消息数量
            c.close();
            closeDatabase(db);
            updateConversation(from_user, content, time, type, 0, unreadCount, read);
            if (UConversationActivity.handler != null) {
                UConversationActivity.handler.sendEmptyMessage(3);
            }
            return;
        }

        // 如果数据库中不存在该用户的会话，则创建
        cv.put("user_id",userName);
        cv.put("from_user", from_user);
        cv.put("conversation_content", content);
        cv.put("chat_datetime", time);
        cv.put("message_type", type);
        cv.put("message_weight", 0);

        // A new row starts unread (1) only when the message is not read and the chat with
        // from_user is not the one open.
        if(!read && (UConversationActivity.currentChatUser==null || from_user.equals(UConversationActivity.currentChatUser)==false)){
            //当前聊天界面不是该用户时标记为未读
            cv.put("message_unread", 1);
        }else{
            cv.put("message_unread", 0);
        }
        db.insert("Conversation", "conversation_id", cv);
        c.close();
        closeDatabase(db);
        if (UConversationActivity.handler != null) {
            UConversationActivity.handler.sendEmptyMessage(11);
        }
    }

    /**
     * Adds a batch of unreadCount messages to the row. The value passed is old+unreadCount-1
     * because updateConversation adds one itself. Example: stored 2 plus a batch of 3 passes 4 and
     * stores 5. If that chat is open, it stores 0. No handler message is sent on either path.
     */
    void upsertUnreadConversation(String from_user, String content, String time, String type, int unreadCount) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        String where = "from_user=?";
        String[] whereValue = { from_user };
        Cursor c = db.query("Conversation", new String[] { "*" }, where, whereValue, null, null, null);
        if (c.getCount()!=0) {//如果已存在于数据库中，更新
            int oldUnreadCount=0;
            c.moveToFirst();
            while (!c.isAfterLast()){
                oldUnreadCount=c.getInt(c.getColumnIndex("message_unread"));
                c.moveToNext();
            }//获取该会话的未读消息数量
            c.close();
            closeDatabase(db);
            updateConversation(from_user, content, time, type, 0, oldUnreadCount+unreadCount-1, false);
            return;
        }
        //如果数据库中不存在该用户的会话，则创建
        cv.put("message_weight", 0);
        cv.put("user_id",userName);
        cv.put("from_user", from_user);
        cv.put("conversation_content", content);
        cv.put("chat_datetime", time);
        cv.put("message_type", type);
        cv.put("message_unread", unreadCount);//如果数据库中不存在该用户的会话，添加一行并标记为未读
        db.insert("Conversation", "conversation_id", cv);
        c.close();
        closeDatabase(db);
    }


    /**
     * Order: delete the row, then remove the user from the request list, then delete the draft.
     * Returns only the count from the first delete.
     */
    public int deleteConversation(String from_user, String draftKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rowId = db.delete("Conversation","from_user= ?",new String[]{from_user});
        closeDatabase(db);
        removeUserFromAdmin(from_user);
        new DraftDbHelper(appContext, "atimespace_chat_draft", null, 1).deleteDraft(from_user, draftKey);
        if (UConversationActivity.handler != null) {
            UConversationActivity.handler.sendEmptyMessage(11);
        }
        return rowId;
    }

    public void clearConversations(){
        SQLiteDatabase db=this.getWritableDatabase();
        String sql="delete from Conversation";
        db.execSQL(sql);
        closeDatabase(db);
        if (UConversationActivity.handler != null) {
            UConversationActivity.handler.sendEmptyMessage(11);
        }
    }


    //从本地会话表中读取会话信息
    public List<Map> getConversations() {
        // Rows come out by weight, then time, both descending, so pinned rows come first. The
        // "requestAdmin" row is hidden while there are no pending requests, but it is not deleted.
        // Any exception ends the loop, and the rows collected so far are returned.
        FriendRequestDb requestDb = new FriendRequestDb(appContext);
        SQLiteDatabase db = this.getReadableDatabase();
        List<Map> result = new ArrayList<>();
        try {
            //读取本用户保存的所有会话信息实例
            Cursor cursor = db.query("Conversation", new String[] { "from_user",
                    "conversation_content", "chat_datetime", "message_type", "message_unread", "message_weight", "message_detail"
            }, null, null, null, null, "message_weight DESC , chat_datetime DESC", null);
            //按权重、会话最后修改时间降序排序
            int from_userid = cursor.getColumnIndex("from_user");
            int message_id = cursor.getColumnIndex("conversation_content");
            int chat_datetime = cursor.getColumnIndex("chat_datetime");
            int message_type_id = cursor.getColumnIndex("message_type");
            int message_unread_id = cursor.getColumnIndex("message_unread");
            int message_info_id = cursor.getColumnIndex("message_detail");
            int message_weight_id = cursor.getColumnIndex("message_weight");

            //***************若指针当前位置不在记录集合的最后一个元素则循环*****************
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, Object> item = new HashMap<>();
                String message_info = cursor.getString(message_info_id);
                String from_user = cursor.getString(from_userid);
                int unreadCount =  cursor.getInt(message_unread_id);
                if (from_user.equals("requestAdmin") && requestDb.getPendingRequests().size()==0){
                    cursor.moveToNext();
                    continue;
                }   //若该会话为好友请求会话，且当前无请求，则忽略该记录
                String message = cursor.getString(message_id);
                String time = cursor.getString(chat_datetime);
                int weight = cursor.getInt(message_weight_id);
                String type = cursor.getString(message_type_id);

                String vipDisplay = "";
                String versionDisplay = "";
                String remark = "";
                String nickname = "";
                FriendDbHelper helper = new FriendDbHelper(appContext);
                List<Map> friendList = helper.getFriendInfo(from_user);//获取vip显示，版本号，备注
                if (friendList.size() != 0) {
                    vipDisplay = friendList.get(0).get("vip").toString();
                    versionDisplay = friendList.get(0).get("headVersion").toString();
                    remark = friendList.get(0).get("friendRemarks").toString();
                    nickname = friendList.get(0).get("friendNickname").toString();

                    // Display name precedence is remark, then nickname, then from_user. With no
                    // friend record, friendRemarks stays "".
                    if (remark.equals("")) {
                        if (nickname.equals("")) {
                            remark = from_user;
                        } else {
                            remark = nickname;
                        }
                    }//根据优先级设置显示的备注名
                }

                item.put("friendRemarks", remark);
                item.put("name", from_user);
                item.put("vip", vipDisplay);
                item.put("headVersion", versionDisplay);

                // Shows the decoded message content when the stored text parses as a ChatMessage,
                // otherwise the raw text.
                ChatMessage chatMessage = MessageCodec.fromJson(message);
                if (chatMessage != null) {
                    item.put("message", chatMessage.getContent());
                } else {
                    item.put("message", message);
                }

                item.put("time", time);
                item.put("type", type);
                item.put("unread", unreadCount);
                item.put("weight", weight);
                item.put("detail", message_info);

                result.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().toString(), e.toString());
            e.printStackTrace();
        }
        closeDatabase(db);
        return result;
    }

    /**
     * A null argument leaves its column unchanged. weight 0 means keep the stored weight, so a pin
     * is not cleared. Unread becomes lastUnreadCount+1, or 0 when read is true or that chat is
     * open. To store N, pass N-1. Returns the number of rows updated.
     */
    public int updateConversation(String from_user, String message,
                                  String time, String type, int weight, int lastUnreadCount, boolean read) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        int rowId = 0;

        if (from_user != null) {
            cv.put("from_user", from_user);
        }
        if (message != null) {
            cv.put("conversation_content", message);
        }
        if (time != null) {
            cv.put("chat_datetime", time);
        }
        if (type != null) {
            cv.put("message_type", type);
        }
        if(weight!=0){
            cv.put("message_weight", weight);
        }
        if(!read && (UConversationActivity.currentChatUser==null || from_user==null || from_user.equals(UConversationActivity.currentChatUser)==false)){
            //当前聊天界面不是该用户时累加未读数
            cv.put("message_unread",(lastUnreadCount+1));
        }else{
            cv.put("message_unread", 0);
        }

        String where = "from_user=?";
        String[] whereValue = { from_user };
        try {
            rowId = db.update("Conversation", cv, where, whereValue);
        } catch (Exception e){
            e.printStackTrace();
        }
        closeDatabase(db);

        return rowId;
    }

    /**
     * Reads the highest weight in the table (LIMIT 1) and gives it to from_user, or 1 when that
     * highest is 0. Example: max 0 gives 1, max 3 gives 3. Pinned rows therefore share one weight
     * and are ordered among themselves by time. An empty table changes nothing.
     */
    public void bumpTopWeight(String from_user){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("Conversation", new String[] { "from_user",
                "message_weight"
        }, null, null, null, null, "message_weight DESC ", "1");
        int message_weight_id = cursor.getColumnIndex("message_weight");
        //取当前最大的权重
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int currentWeight=cursor.getInt(message_weight_id);
            ContentValues cv = new ContentValues();
            cv.put("message_weight", currentWeight==0?(currentWeight+1):currentWeight);
            String where = "from_user=?";
            String[] whereValue = { from_user };
            try{
                if(db.update("Conversation", cv, where, whereValue)!=0 && UConversationActivity.handler != null){
                    UConversationActivity.handler.sendEmptyMessage(11);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        closeDatabase(db);
    }

    /**
     * Unpins from_user. Handler message 11 is sent only if a row changed.
     */
    public void resetWeight(String from_user){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_weight", 0);
        String where = "from_user=?";
        String[] whereValue = { from_user };
        try{
            if(db.update("Conversation", cv, where, whereValue)!=0 && UConversationActivity.handler != null){
                UConversationActivity.handler.sendEmptyMessage(11);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        closeDatabase(db);
    }

    /**
     * Returns 0 when from_user has no row. With duplicate rows, the last one wins.
     */
    public int getUnreadCount(String from_user) {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Conversation", new String[] { "message_unread"
        }, "from_user=?", new String[]{from_user}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            count=Integer.parseInt(cursor.getString(cursor.getColumnIndex("message_unread")));
            cursor.moveToNext();
        }
        cursor.close();
        closeDatabase(db);
        return count;
    }

    /**
     * Returns 0 without writing when the result would be negative. It passes count-1 because
     * updateConversation adds one back. Example: unread 5 minus 2 passes 2 and stores 3. If that
     * chat is open, it stores 0. chat_datetime is set to now, which moves the row in the list
     * order.
     */
    public int decreaseUnread(String userName, int number){
        int count=getUnreadCount(userName)-number;
        if (count<0) return 0;
        int result=updateConversation(userName, null, DateFormatter.currentTime(), null, 0, count-1, false);
        if (result!=0) {
            if (UConversationActivity.handler != null) {
                UConversationActivity.handler.sendEmptyMessage(11);
            }
        }
        return result;
    }
}
