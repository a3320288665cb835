/*
 * Stores per-user album data in a local SQLite table, with the picture count and picture list kept
 * as text. getPictureList reads a user's first non-empty list, and savePictureList inserts a new
 * row for the user or overwrites the existing one. Each call opens the database and closes it
 * again before returning.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlbumDbHelper extends SQLiteOpenHelper {

	AlbumDbHelper(Context context) {
		super(context, "atimespace_personal_album", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists PersonalAlbum " +
				"(personal_album_id integer primary key," +
				"user_id varchar,"+
				"picture_count varchar,"+
				"picture_list varchar)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Rows whose picture_list is null or empty are skipped, so the result is null both when the
	 * user has no row and when no row holds a list.
	 */
	String getPictureList(String user_id){
		SQLiteDatabase db=getReadableDatabase();

		Cursor cursor=db.query("PersonalAlbum",new String[]{"picture_list"},"user_id=?",new String[]{user_id},
				null, null,null);

		int userListIndex = cursor.getColumnIndex("picture_list");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String list = cursor.getString(userListIndex);
			if(list == null || list.equals("")){
				cursor.moveToNext();
				continue;
			}
			cursor.close();
			db.close();
			return list;
		}
		cursor.close();
		db.close();
		return null;
	}



	void savePictureList(String user_id,int count,String list){
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PersonalAlbum",new String[]{"picture_list"},"user_id=?",new String[]{user_id},
				null, null,null);
		ContentValues cv =new ContentValues();
		cv.put("user_id",user_id);
		cv.put("picture_count",count);
		cv.put("picture_list",list);
		// An existing row for the user is overwritten rather than joined by a new one, so repeated
		// saves keep one row per user.
		if(cursor.getCount()!=0){
			db.update("PersonalAlbum",cv,"user_id=?",new String[]{user_id});
		}else{
			db.insert("PersonalAlbum","personal_album_id",cv);
		}
		cursor.close();
		db.close();
	}
}
