/*
 * Keeps a log of like and comment notifications in one SQLite table. saveMsg is the single entry
 * point for writes. Like and comment types add a row through insertMsgRow, cancel-like and
 * delete-comment types remove earlier rows through deleteMsgRow, and any other type is ignored.
 * queryMsgs returns every row newest-first as string maps, and clearMsgs empties the table. Each
 * method opens the writable database and closes it before returning. onUpgrade adds the first_pic
 * column to tables that were created without it.
 */
package at.obvenor.LCustomClass.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeLineDbHelper extends SQLiteOpenHelper {
    /**
     * The caller supplies the version; passing a number above the stored one is what triggers
     * onUpgrade.
     */
    public TimeLineDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except msg_id is text, including date_time, which queryMsgs sorts on.
        String sql = "create table if not exists TimeLineMsg (msg_id integer primary key" +
                ",from_user varchar" +
                ",to_user varchar" +
                ",group_name varchar" +
                ",creator_name varchar" +
                ",comment_id varchar" +
                ",comment_content varchar" +
                ",date_time varchar" +
                ",first_pic varchar" +
                ",msg_type varchar" +
                ")";
        db.execSQL(sql);
    }

    /**
     * 存储互动消息
     * @param fromUser 消息发送方
     * @param toUser 消息接收方
     * @param groupName 群组名
     * @param creatorName 动态创建者姓名
     * @param msgType 消息类型
     * @param commentId 评论的id值
     * @param commentContent 评论内容
     * @param time 消息时间
     * @return 存储成功为1
     */
    public int saveMsg(String fromUser, String toUser, String groupName, String creatorName,
                       String commentId, String commentContent, String time,
                       String msgType, String firstPic)
    {
        int ret = 0;

        // msgType must not be null, because equals is called on it. Any type other than the four
        // listed leaves ret at 0 and writes nothing.
        if (msgType.equals("type_zan") || msgType.equals("type_comment"))       // 存储赞和评论
        {
            ret = insertMsgRow(fromUser, toUser, groupName, creatorName,
                    commentId, commentContent, time, msgType, firstPic);
        }
        else if (msgType.equals("type_cancel_zan") || msgType.equals("type_delete_comment"))    // 删除赞和评论
        {
            ret = deleteMsgRow(fromUser, toUser, groupName, creatorName,
                    commentId, commentContent, time, msgType, firstPic);
        }

        return ret;
    }

    /**
     * 向互动消息数据库插入一条消息记录
     */
    private int insertMsgRow(String fromUser, String toUser, String groupName, String creatorName,
                 String commentId, String commentContent, String time, String msgType, String firstPic)
    {
        int ret = 0;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("from_user", fromUser);
        cv.put("to_user", toUser);
        cv.put("group_name", groupName);
        cv.put("creator_name", creatorName);
        cv.put("comment_id", commentId);
        cv.put("comment_content", commentContent);
        cv.put("date_time", time);
        cv.put("msg_type", msgType);
        cv.put("first_pic", firstPic);

        // insert returns the new row id, or -1 on failure. A row id above 0 becomes 1 and the
        // failure value becomes 0.
        long id = db.insert("TimeLineMsg", "msg_id", cv);
        if(id > 0)
            ret = 1;

        db.close();
        return ret;
    }

    /**
     * 从消息数据库删除一条消息记录
     */
    private int deleteMsgRow(String fromUser, String toUser, String groupName, String creatorName,
                  String commentId, String commentContent, String time, String msgType, String firstPic)
    {
        // ret stays 0 when msgType is neither of the two delete types.
        int ret = 0;

        SQLiteDatabase db = getWritableDatabase();

        if (msgType.equals("type_cancel_zan"))
        {
            // Cancelling a like deletes the stored type_zan rows from this sender for this group
            // and creator. toUser, time and commentId play no part, so every matching like row is
            // removed at once.
            String selection = "from_user=? and group_name=? and creator_name=? and msg_type=?";
            String[] selectionArg = {fromUser, groupName, creatorName, "type_zan"};
            ret = db.delete("TimeLineMsg", selection, selectionArg);
        }
        else if (msgType.equals("type_delete_comment") )
        {
            // A deleted comment is found by its comment id alone, so rows of any type that share
            // that id are removed.
            String selection = "comment_id=?";
            String[] selectionArg = {commentId};
            ret = db.delete("TimeLineMsg", selection, selectionArg);
        }

        db.close();

        return ret;
    }

    /**
     * 获取所有消息
     */
    public List<Map> queryMsgs()
    {
        SQLiteDatabase database = getWritableDatabase();
        List<Map> invites = new ArrayList<>();

        String table = "TimeLineMsg";
        String columns[] = {"*"};
        // date_time is text, so newest-first holds only when the stored time strings sort by text
        // the way they sort in time.
        String orderBy = "date_time DESC";

        Cursor cursor = database.query(table, columns, null, null, null, null, orderBy, null);

        int group_name_column_index = cursor.getColumnIndex("group_name");
        int creator_name_column_index = cursor.getColumnIndex("creator_name");
        int from_user_column_index = cursor.getColumnIndex("from_user");
        int to_user_column_index = cursor.getColumnIndex("to_user");
        int comment_id_column_index = cursor.getColumnIndex("comment_id");
        int content_column_index = cursor.getColumnIndex("comment_content");
        int time_column_index = cursor.getColumnIndex("date_time");
        int type_column_index = cursor.getColumnIndex("msg_type");
        int pic_column_index = cursor.getColumnIndex("first_pic");

        // An empty table leaves the cursor after the last row at once, so the method returns an
        // empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String from_user = cursor.getString(from_user_column_index);
            String to_user = cursor.getString(to_user_column_index);
            String group_name = cursor.getString(group_name_column_index);
            String creator_name = cursor.getString(creator_name_column_index);
            String comment_id = cursor.getString(comment_id_column_index);
            String content = cursor.getString(content_column_index);
            String time = cursor.getString(time_column_index);
            String type = cursor.getString(type_column_index);
            String pic = cursor.getString(pic_column_index);

            Map<String, String> map = new HashMap<>();
            // The sender is stored under both fromUser and username, so readers using either key
            // get the same value.
            map.put("fromUser", from_user);
            map.put("username", from_user);
            map.put("toUser", to_user);
            map.put("group_name", group_name);
            map.put("creator", creator_name);
            // comment_content and comment_id are returned under the shorter keys content and id.
            map.put("content", content);
            map.put("id", comment_id);
            map.put("datetime", time);
            map.put("type", type);
            map.put("picture_name" , pic);

            invites.add(map);

            cursor.moveToNext();
        }

        cursor.close();
        database.close();

        return invites;
    }

    /**
     * 清除所有消息记录
     */
    public int clearMsgs()
    {
        SQLiteDatabase database = getWritableDatabase();
        // With no where clause, every row in the table is deleted.
        int ret = database.delete("TimeLineMsg", null,null);
        database.close();

        return ret;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // LIMIT 0 returns no rows but still carries the column list, which is enough to test
        // whether first_pic exists. Tables made by the current onCreate already have the column,
        // so the ALTER runs only on older layouts, and repeating the upgrade does not add the
        // column twice.
        Cursor cursor = db.rawQuery("SELECT * FROM TimeLineMsg LIMIT 0", null);
        boolean hasFirstPic = cursor.getColumnIndex("first_pic") >= 0;
        cursor.close();
        if (!hasFirstPic)
            db.execSQL("ALTER TABLE TimeLineMsg ADD first_pic varchar");
    }
}
