/*
 * Stores one record per file in the SQLite table FileCode: code content, size, a type derived from
 * the file name, remarks, subtitle, public flag, a security value and photo parameters. Remarks
 * and security values are passed through AesUtil.encrypt on every write and AesUtil.decrypt on
 * every read. file_name is the key for lookups, updates and deletes, and insertFile first removes
 * any rows that already have the same name. replaceAll empties the table and bulk-inserts maps
 * with different key names, reporting progress through the listener. Each method opens and closes
 * its own database handle.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import at.obvenor.LCustomClass.media.MediaFiles;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileCodeDbHelper extends SQLiteOpenHelper {
    /**
     * Used only by replaceAll, which calls it with the running count of inserted rows. When it is
     * null, no progress is reported.
     */
    private ProgressListener progressListener;

    public interface ProgressListener {
        public void onProgress(int progress);
    }

    /**
     * The schema version is fixed at 5. A database stored at a lower version is passed through
     * onUpgrade when it is first opened.
     */
    public FileCodeDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 存储我的zcode文件之类的
        db.execSQL("create table if not exists FileCode (" +
                "filecode_id integer primary key," +
                "file_name varchar," +
                "file_size varchar," +
                "file_type int," +
                "code_content varchar," +
                "file_remarks varchar," +
                "subtitle varchar," +
                "file_public varchar," +
                "photo_params varchar," +
                "file_security varchar)");
    }

    /**
     * Encrypts the remark and security value, then deletes every existing row with this name
     * before inserting. The result is the new row id as an int, 0 when the name is null or empty
     * and nothing is written, or -1 if SQLite rejects the insert.
     */
    public synchronized int insertFile(String fileName, String zcode, String remark, String fileSize, String file_security, String subtitle, String file_public, String photo_params) {
        // 插入单个code
        String newRemark = AesUtil.encrypt(remark);
        String newSecurity = AesUtil.encrypt(file_security);

        // 删除同名文件
        List<Map> fileList = findByFileName(fileName);
        // Each listed row carries the same name, so the first delete removes all of them and any
        // later call removes 0 rows.
        for (Map map : fileList) {
            String string = map.get("file_name").toString();

            deleteByFileName(string);
        }

        SQLiteDatabase db = this.getWritableDatabase();
        int id = 0;
        ContentValues values = new ContentValues();
        if (fileName != null && !fileName.equals("")) {
            values.put("file_name", fileName);
            // Video names are stored as type 2, image names as type 1, and everything else as type
            // 5.
            if (MediaFiles.isVideoFile(fileName))
                values.put("file_type", "2");
            else if (MediaFiles.isImageFile(fileName))
                values.put("file_type", "1");
            else
                values.put("file_type", "5");
            values.put("file_size", fileSize);
            values.put("code_content", zcode);
            values.put("file_remarks", newRemark);
            values.put("subtitle", subtitle);
            values.put("file_public", file_public);
            values.put("file_security", newSecurity);
            values.put("photo_params", photo_params);

            id = (int) db.insert("FileCode", "filecode_id", values);
            db.close();
        }
        return id;
    }

    /**
     * Deletes every row and returns how many were removed.
     */
    public int clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();

        int rows = db.delete("FileCode", null, null);

        db.close();

        return rows;
    }

    /**
     * Matches the name exactly and returns one map per row, with file_type as an Integer and the
     * remarks and security decrypted. It returns an empty list when nothing matches or the query
     * throws, in which case the stack trace is printed.
     */
    public List<Map> findByFileName(String file_name) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Map> list = new ArrayList<>();

        try {
            Cursor cursor = db.query("FileCode", new String[]{
                            "file_name",         // 0
                            "file_size",         // 1
                            "file_type",         // 2
                            "code_content",      // 3
                            "file_remarks",       // 4
                            "subtitle",           // 5
                            "file_public",        // 6
                            "file_security",      // 7
                            "photo_params"        // 8
                    },
                    "file_name =?", new String[]{file_name},
                    null, null, null, null);

            int nameColumn = cursor.getColumnIndex("file_name");
            int fileSizeColumn = cursor.getColumnIndex("file_size");
            int fileTypeColumn = cursor.getColumnIndex("file_type");
            int zcodeColumn = cursor.getColumnIndex("code_content");
            int remarkColumn = cursor.getColumnIndex("file_remarks");
            int subtitleColumn = cursor.getColumnIndex("subtitle");
            int fileColumn = cursor.getColumnIndex("file_public");
            int SecurityColumn = cursor.getColumnIndex("file_security");
            int photoParamsColumn = cursor.getColumnIndex("photo_params");

            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, Object> map = new HashMap<>();
                String fileName = cursor.getString(nameColumn);
                int file_type = cursor.getInt(fileTypeColumn);
                String file_size = cursor.getString(fileSizeColumn);
                String code_content = cursor.getString(zcodeColumn);
                String file_remarks = cursor.getString(remarkColumn);
                String subtitle = cursor.getString(subtitleColumn);
                String file_public = cursor.getString(fileColumn);
                String file_security = cursor.getString(SecurityColumn);
                String photo_params = cursor.getString(photoParamsColumn);

                String newRemark = AesUtil.decrypt(file_remarks);
                String newSecurity = AesUtil.decrypt(file_security);

                map.put("file_name", fileName);
                map.put("file_size", file_size);
                map.put("file_type", file_type);
                map.put("code_content", code_content);
                map.put("file_security", newSecurity);
                map.put("subtitle", subtitle);
                map.put("file_public", file_public);
                map.put("file_remarks", newRemark);
                map.put("photo_params", photo_params);

                list.add(map);

                cursor.moveToNext();
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns every row in no stated order. Unlike findByFileName, the maps have no file_size or
     * photo_params keys.
     */
    public List<Map> listAll() {
        SQLiteDatabase db = this.getReadableDatabase();

        List<Map> list = new ArrayList<>();

        try {
            Cursor cursor = db.query("FileCode", new String[]{
                            "file_name",         // 0
                            "file_type",         // 1
                            "file_remarks",      // 2
                            "code_content",      // 3
                            "subtitle",            // 4
                            "file_public",       // 5
                            "file_security",     // 6
                            "photo_params"       // 7
                    },
                    null, null,
                    null, null, null, null);

            int nameColumn = cursor.getColumnIndex("file_name");
            int fileTypeColumn = cursor.getColumnIndex("file_type");
            int zcodeColumn = cursor.getColumnIndex("code_content");
            int remarkColumn = cursor.getColumnIndex("file_remarks");
            int subtitleColumn = cursor.getColumnIndex("subtitle");
            int fileColumn = cursor.getColumnIndex("file_public");
            int SecurityColumn = cursor.getColumnIndex("file_security");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, Object> map = new HashMap<>();
                String file_name = cursor.getString(nameColumn);
                int file_type = cursor.getInt(fileTypeColumn);
                String code_content = cursor.getString(zcodeColumn);
                String file_remarks = cursor.getString(remarkColumn);
                String subtitle = cursor.getString(subtitleColumn);
                String file_public = cursor.getString(fileColumn);
                String file_security = cursor.getString(SecurityColumn);

                String newRemark = AesUtil.decrypt(file_remarks);

                String newSecurity = AesUtil.decrypt(file_security);

                map.put("file_name", file_name);
                map.put("file_type", file_type);
                map.put("code_content", code_content);
                map.put("file_security", newSecurity);
                map.put("subtitle", subtitle);
                map.put("file_public", file_public);
                map.put("file_remarks", newRemark);

                list.add(map);

                cursor.moveToNext();
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has this name.
     */
    public int deleteByFileName(String file_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = db.delete("FileCode", "file_name =?", new String[]{file_name});
        db.close();

        return rows;
    }

    /**
     * Stores the subtitle unchanged on every row with this name and returns the number of rows
     * changed.
     */
    public int updateSubtitle(String file_name, String subtitle) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("subtitle", subtitle);

        int rows = db.update("FileCode", values, "file_name=? ", new String[]{file_name});
        db.close();

        return rows;
    }

    /**
     * Stores the flag unchanged, not encrypted, and returns the number of rows changed.
     */
    public int updatePublicFlag(String file_name, String publicFlag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_public", publicFlag);

        int rows = db.update("FileCode", values, "file_name=? ", new String[]{file_name});
        db.close();

        return rows;
    }

    /**
     * Encrypted here so that the AesUtil.decrypt call in the two finders turns it back into the
     * remark.
     */
    public int updateRemarks(final String file_name, final String remarks) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        final String newRemark = AesUtil.encrypt(remarks);

        values.put("file_remarks", newRemark);

        int rows = db.update("FileCode", values, "file_name=? ", new String[]{file_name});
        db.close();

        return rows;
    }


    /**
     * A failure to empty the table is only logged, and the insert loop still runs. Each row is
     * inserted on its own, outside a transaction. A map missing fileName, fileSize, erCode, remark
     * or antiFake throws at toString, which ends the loop through the outer catch and keeps the
     * rows already inserted. The method always returns 0.
     */
    public int replaceAll(List<Map> erList) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("DELETE FROM FileCode");
        } catch (Exception e) {
            Log.e(getClass().toString(), e.toString());
        }

        try {
            int receiveCount = 0;
            for (Map oneMap : erList) {
                String fileName = oneMap.get("fileName").toString();
                String fileSize = oneMap.get("fileSize").toString();
                String code = oneMap.get("erCode").toString();
                if (fileName.contains("20181210101005999.MP4"))
                    Log.e("e", "");
                // The remark is URL-decoded first, turning %xx escapes and '+' into characters,
                // and only then encrypted, so it is stored the same way insertFile stores remarks.
                String remark = AesUtil.encrypt(URLDecoder.decode(oneMap.get("remark").toString()));
                String subtitle;
                // Subtitle, public flag and photo parameters are optional and become empty strings
                // when absent.
                if (oneMap.get("subtitle") != null)
                    subtitle = oneMap.get("subtitle").toString();
                else
                    subtitle = "";
                String publicFlag;
                if (oneMap.get("publicFlag") != null)
                    publicFlag = oneMap.get("publicFlag").toString();
                else
                    publicFlag = "";

                String antiFake = AesUtil.encrypt(oneMap.get("antiFake").toString());

                String photoParams = "";
                if (oneMap.get("photoParams") != null)
                    photoParams = oneMap.get("photoParams").toString();

                ContentValues values = new ContentValues();
                // Maps with an empty name are skipped and not counted, so the progress count can
                // end up below the list size.
                if (fileName != null && !fileName.equals("")) {
                    values.put("file_name", fileName);
                    if (MediaFiles.isVideoFile(fileName))
                        values.put("file_type", "2");
                    else if (MediaFiles.isImageFile(fileName))
                        values.put("file_type", "1");
                    else
                        values.put("file_type", "5"); // 其它文件
                    values.put("file_size", fileSize);
                    values.put("code_content", code);
                    values.put("file_remarks", remark);
                    values.put("subtitle", subtitle);
                    values.put("file_public", publicFlag);
                    values.put("file_security", antiFake);
                    values.put("photo_params", photoParams);
                    // Each insert is timed and its duration in milliseconds is logged at error
                    // level.
                    Long t1 = System.currentTimeMillis();
                    db.insert("FileCode", "filecode_id", values);
                    receiveCount++;
                    if (progressListener != null) {
                        progressListener.onProgress(receiveCount);
                    }
                    Long t2 = System.currentTimeMillis();
                    Log.e("单条", "花了" + (t2 - t1));
                }
            }
        } catch (Exception e) {
            Log.e(getClass().toString(), e.toString());
        }
        db.close();

        return 0;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Attempts to add all three columns whatever the old version is. Each ALTER runs in its own
     * try, so a column that already exists raises an error that is ignored, and the next ALTER
     * still runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            List<String> listSQL = new ArrayList<>();
            listSQL.add("alter table FileCode add column photo_params varchar;");
            listSQL.add("alter table FileCode add column file_public varchar;");
            listSQL.add("alter table FileCode add column subtitle varchar;");

            for (String sql : listSQL) {
                try {
                    db.execSQL(sql);
                } catch (Exception e) {

                }
            }
        }
    }
}
