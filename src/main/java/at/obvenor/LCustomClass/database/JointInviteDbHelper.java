/*
 * Stores group invitation records in one SQLite table and returns them as string maps. Each public
 * method opens the database with getWritableDatabase, does one insert, delete or query, and closes
 * it before returning, so callers never hold a connection between calls. insertInvite adds rows,
 * deleteInvite removes them per group and creator, clearInvites removes all of them, and
 * queryInvites reads them back newest-first.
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

public class JointInviteDbHelper extends SQLiteOpenHelper {

    /**
     * The schema version is fixed at 1, so the table layout in onCreate is the only one this
     * helper knows.
     */
    public JointInviteDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // msg_id is an integer primary key, so SQLite fills it with the row id when insertInvite
        // leaves it out. The "if not exists" clause keeps a repeated create from failing.
        String sql = "create table if not exists JointInviteMsg (msg_id integer primary key" +
                ",group_name varchar" +
                ",creator_name varchar" +
                ",invite_time varchar" +
                ")";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public int insertInvite(String groupName, String creatorName, String time)
    {
        int ret = 0;
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("group_name", groupName);
        cv.put("creator_name", creatorName);
        cv.put("invite_time", time);

        // insert returns the new row id, or -1 on failure. Row ids here start at 1, so a result
        // above zero is reported as 1 and anything else as 0.
        long id = db.insert("JointInviteMsg", "msg_id", cv);
        if(id > 0)
            ret = 1;

        db.close();
        return ret;
    }

    public int deleteInvite(String groupName, String creatorName)
    {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "group_name=? and creator_name=?";
        String[] selectionArgs = {groupName, creatorName};
        // Removes every row with this exact group and creator pair and returns how many were
        // removed, or 0 if none matched.
        int ret = db.delete("JointInviteMsg", selection, selectionArgs);

        db.close();
        return ret;
    }

    public List<Map> queryInvites()
    {
        SQLiteDatabase database = getWritableDatabase();
        List<Map> invites = new ArrayList<>();

        String table = "JointInviteMsg";
        String columns[] = {"*"};
        // invite_time is a varchar, so rows are ordered by string comparison. They come out
        // newest-first only if the stored time text sorts the same way the times do.
        String orderBy = "invite_time DESC";

        Cursor cursor = database.query(table, columns, null, null, null, null, orderBy, null);

        int group_name_column_index = cursor.getColumnIndex("group_name");
        int creator_name_column_index = cursor.getColumnIndex("creator_name");
        int time_column_index = cursor.getColumnIndex("invite_time");

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String group_name = cursor.getString(group_name_column_index);
            String creator_name = cursor.getString(creator_name_column_index);
            String time = cursor.getString(time_column_index);

            // Column names are remapped to the keys groupName, creator and inviteTime that readers
            // of the list use.
            Map<String, String> map = new HashMap<>();
            map.put("groupName", group_name);
            map.put("creator", creator_name);
            map.put("inviteTime", time);
            invites.add(map);

            cursor.moveToNext();
        }

        cursor.close();
        database.close();

        return invites;
    }

    public int clearInvites()
    {
        SQLiteDatabase database = getWritableDatabase();
        int ret = database.delete("JointInviteMsg", null,null);
        database.close();

        return ret;
    }
}
