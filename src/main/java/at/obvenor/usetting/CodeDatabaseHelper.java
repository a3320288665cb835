/*
 * Stores scan records in one SQLite table named Code, at schema version 5, and turns them back
 * into ScanRecord objects. insertCode, queryCodes and deleteCode each open the database themselves
 * and close it before returning, so callers hold no connection between calls. queryCodes returns
 * the rows of one account, newest sweep_datetime first, capped at a caller-given count.
 */
package at.obvenor.usetting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class CodeDatabaseHelper extends SQLiteOpenHelper {

    public CodeDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        // Version 5 goes to SQLiteOpenHelper: a new database runs onCreate, and an existing one
        // stored at a lower version runs onUpgrade first.
        super(context, name, factory, 5);
    }


    /**
     * Any upgrade, whatever the old version, runs the same three ALTER statements. Each one has
     * its own try, so a column that already exists makes only that statement fail and the other
     * two still run. For example, a table that already has sweep_type still gains code_type and
     * code_function_type.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //随次数迭代增加升级语句
        if (oldVersion < newVersion) {
            List<String> sqlList = new ArrayList<String>();
            sqlList.add("alter table Code add column sweep_type integer;");
            sqlList.add("alter table Code add column code_type varchar;");
            sqlList.add("alter table Code add column code_function_type varchar;");
            for (String sql : sqlList) {
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    // 列已存在时忽略
                }
            }
        }
    }


    /**
     * The create statement already holds the three columns that onUpgrade adds, so a fresh install
     * needs no upgrade. Because code_id is an integer primary key, it is the rowid and SQLite
     * fills it in on insert.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建Code表格
        db.execSQL("create table if not exists Code (" +
                "code_id integer primary key," +
                "user_account varchar," +
                "to_user text," +
                "sweep_datetime datetime," +
                "sweep_type integer," +
                "code_function_type varchar," +
                "sweep_address varchar," +
                "code_type varchar)");//表格中列如下
    }

    /**
     * 根据传入的参数插入一条扫码记录
     *
     * @param user_account
     * @param to_user
     * @param sweep_datetime
     * @param sweep_address
     */
    public void insertCode(String user_account, String to_user, String sweep_datetime, String sweep_address, int sweep_type, String code_type, String code_function_type) {
        //获取数据操作工具
        SQLiteDatabase db = this.getWritableDatabase();
        //查询后立即关闭游标
        Cursor cursor = db.query("Code", new String[]{"*"}, null, null, null, null, null);
        cursor.close();
        //用来存放字段对应值的容器
        ContentValues values = new ContentValues();
        // code_id is never put, so SQLite assigns the next rowid to the new row.
        values.put("user_account", user_account);
        values.put("to_user", to_user);
        values.put("sweep_datetime", sweep_datetime);
        values.put("sweep_type", sweep_type);
        values.put("sweep_address", sweep_address);
        values.put("code_type", code_type);
        values.put("code_function_type", code_function_type);
        try {
            // "code_id" is passed as the null-column hack, which only matters for empty values;
            // here all seven columns are always put.
            db.insert("Code", "code_id", values);//将一行记录插入数据库中
        } catch (Exception je) {
            je.printStackTrace();
        }
        db.close();//关闭工具
    }

    /**
     * 查询当前账号的缓存，按时间倒序排序，最多返回size条
     *
     * @param user_account
     */
    public List<ScanRecord> queryCodes(String user_account, int size) {
        //获取数据操作工具
        List<ScanRecord> scanRecordList = new ArrayList<ScanRecord>();
        // The limit is passed as text, so a size of 20 becomes "20". In SQLite, LIMIT 0 returns no
        // rows and a negative limit returns all rows.
        SQLiteDatabase db = this.getReadableDatabase();
        //查询语句（表名，列，条件，参数，分组，筛选，排序，数量）
        Cursor cursor = db.query("Code", new String[]{"*"}, "user_account=?",
                new String[]{user_account}, null, null, "sweep_datetime DESC", "" + size);

        //指向to_user这个String类型的列的索引
        int to_userIndex = cursor.getColumnIndex("to_user");
        //指向sweep_datetime这个String类型的列的索引
        int sweep_datetimeIndex = cursor.getColumnIndex("sweep_datetime");
        //指向sweep_address这个String类型的列的索引
        int sweep_addressIndex = cursor.getColumnIndex("sweep_address");
        // Column indexes are looked up once, before the loop, and reused for every row.
        int sweep_typeIndex = cursor.getColumnIndex("sweep_type");

        int scan_idIndex = cursor.getColumnIndex("code_id");
        int code_typeIndex = cursor.getColumnIndex("code_type");
        int code_function_typeIndex = cursor.getColumnIndex("code_function_type");

        //指向游标第一行
        cursor.moveToFirst();

        //只要没有越过最后一行
        while (!cursor.isAfterLast()) {

            String to_user = cursor.getString(to_userIndex);
            String sweep_datetime = cursor.getString(sweep_datetimeIndex);
            String sweep_address = cursor.getString(sweep_addressIndex);
            String code_type = cursor.getString(code_typeIndex);
            String code_function_type = cursor.getString(code_function_typeIndex);

            int scan_id = cursor.getInt(scan_idIndex);
            int sweep_type = cursor.getInt(sweep_typeIndex);

            //封装成为一个对象，然后移动指向下一行
            ScanRecord scanRecord = new ScanRecord(scan_id, user_account, to_user, sweep_datetime, sweep_address, sweep_type, code_type, code_function_type);

            scanRecordList.add(scanRecord);

            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return scanRecordList;
    }

    /**
     * 根据code_id删除数据库对应的历史扫码记录
     *
     * @param code_id
     * @return
     */
    public int deleteCode(int code_id) {
        //获取数据操作工具
        SQLiteDatabase db = this.getWritableDatabase();
        // code_id is the primary key, so the count returned is 1 if the record existed and 0 if it
        // did not.
        int deletedCode = db.delete("Code", "code_id=?", new String[]{String.valueOf(code_id)});

        db.close();//关闭工具
        return deletedCode;
    }
}
