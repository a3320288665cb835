/*
 * Keeps chat drafts per friend and own account in the SQLite table ChatDraft. insertDraft first
 * deletes any draft for the same pair and then inserts the new text, so repeated saves replace the
 * draft instead of adding rows. queryDrafts reads the drafts into maps keyed friendAccount,
 * userName and draftContent. Each method opens the database through the helper and closes it
 * before returning.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 草稿箱数据库操作帮助类 SQLiteOpenHelper
 */
public class DraftDbHelper extends SQLiteOpenHelper {

    DraftDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // chat_draft_id is an integer primary key, so SQLite assigns it when an insert leaves it
        // out.
        db.execSQL("create table if not exists ChatDraft (chat_draft_id integer primary key,friend_id varchar,user_name varchar,chat_draft varchar)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * 存储草稿
     *
     * @param f_name  对方账号
     * @param account 己方账号
     * @param content 草稿内容
     */
    int insertDraft(String f_name, String account, String content) {
        //清除以前的草稿
        deleteDraft(f_name, account);
        int flag;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("friend_id", f_name);
        values.put("user_name", account);
        values.put("chat_draft", content);
        // The second argument names the column to write NULL into if values were empty; insert
        // returns the new row id, or -1 on failure.
        long value = db.insert("ChatDraft", "chat_draft_id", values);
        //插入成功返回 1，否则返回 0
        flag = value > 0 ? 1 : 0;
        db.close();
        return flag;
    }

    /**
     * 清除草稿
     *
     * @param f_name  对方账号
     * @param account 己方账号
     */
    public int deleteDraft(String f_name, String account) {
        SQLiteDatabase db = getWritableDatabase();
        // Returns the number of rows removed, which is zero when the pair has no draft.
        int row = db.delete("ChatDraft", "friend_id=? and user_name=?", new String[]{f_name, account});
        db.close();
        return row;
    }

    /**
     * 获取草稿内容
     *
     * @param f_name  对方账号
     * @param account 己方账号
     * @return 草稿内容
     */
    public List<Map> queryDrafts(String f_name, String account) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        List<Map> list = new ArrayList<>();
        // Selects every column for the pair, but only chat_draft is read below.
        Cursor cursor = sqLiteDatabase.query("ChatDraft", new String[]{"*"}, "friend_id=? and user_name=?", new String[]{f_name, account}, null, null, null);
        int DRUserName = cursor.getColumnIndex("chat_draft");
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String drUserName = cursor.getString(DRUserName);
            Map<String, Object> map = new HashMap<>();
            // Both account values come from the arguments, not from the row.
            map.put("friendAccount", f_name);
            map.put("userName", account);
            map.put("draftContent", drUserName);
            list.add(map);
            //读下一条操作记录
            cursor.moveToNext();
        }
        cursor.close();
        sqLiteDatabase.close();
        return list;
    }

}
