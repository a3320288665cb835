/*
 * Stores per-friend mute settings in the ChatSetting table, keeping chat_ignore and group_ignore
 * as the text "true" or "false". setChatIgnored writes a friend's row and isChatIgnored reads it
 * back through Boolean.parseBoolean.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatSettingDatabase extends SQLiteOpenHelper {

    public ChatSettingDatabase(Context context) {
        super(context, "atimespace_chat_setting", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists ChatSetting (chat_setting_id integer primary key,friend_account varchar,chat_ignore varchar,group_ignore varchar)");

    }

    public boolean isChatIgnored(String friend_account) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor result = db.query("ChatSetting", new String[]{"chat_ignore"}, "friend_account=?", new String[]{friend_account}, null, null, null);
        int chat_ignore = result.getColumnIndex("chat_ignore");

        boolean value = false;
        // If several rows exist for a friend, the last one read decides; with no row the result is
        // false.
        for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
            value = Boolean.parseBoolean(result.getString(chat_ignore));
        }
        result.close();
        db.close();
        return value;
    }

    public void setChatIgnored(String friend_account, boolean chatIgnore) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("friend_account", friend_account);
        content.put("chat_ignore", chatIgnore + "");
        // Every write resets group_ignore to "false" whatever it held before.
        content.put("group_ignore", "false");

        Cursor result = db.query("ChatSetting", new String[]{"chat_ignore"}, "friend_account=?", new String[]{friend_account}, null, null, null);

        // The table has no unique key on friend_account, so this check is what keeps each friend
        // to a single row.
        if (result.getCount() != 0) {
            db.update("ChatSetting", content, "friend_account=?", new String[]{friend_account});
        } else {
            db.insert("ChatSetting", "chat_setting_id", content);
        }
        result.close();
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
