/*
 * Stores one text draft per picture id string in a single SQLite table, and each save checks for
 * an existing row before choosing update or insert. Reads return each matching row as a map, and
 * the single-value lookup takes the first of them. Each public method opens its own database
 * handle and closes it before returning.
 */
package at.obvenor.cleanup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.obvenor.Ufrend.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraftDbHelper extends AppDbHelper {

	public DraftDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists PicInfoDraft (" +
				"picInfo_draft_id integer primary key," +
				" picInfo_id varchar," +
				"draft_content varchar" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns 1 when the update touched a row or the insert gave a row id above zero, otherwise 0;
	 * any exception is logged and also yields 0. The existence check goes through getDrafts, which
	 * opens and closes its own handle before this method opens a writable one.
	 */
	public int saveDraft(String pictureId, String draftContent) {
		int result = 0;
		ContentValues values = new ContentValues();

		values.put("picInfo_id", pictureId);
		values.put("draft_content", draftContent);

		try {
			if (getDrafts(pictureId).size() != 0) {
				SQLiteDatabase db = this.getWritableDatabase();
				int res = db.update("PicInfoDraft", values, "picInfo_id=? ", new String[] { pictureId });
				if (res > 0)
					result = 1;
				db.close();
			}else{
				SQLiteDatabase db = this.getWritableDatabase();
				long res = db.insert("PicInfoDraft", "picInfo_draft_id", values);
				if (res > 0)
					result = 1;
				db.close();
			}
		} catch (Exception e) {
			Log.e(getClass().toString(), e.toString());
		}

		return result;
	}
	
	/**
	 * Each map must hold a "pictureName" value; a missing "description" is stored as an empty
	 * draft, and the text is URL-decoded first. One writable handle serves the whole batch and is
	 * closed once at the end.
	 */
	public void saveDrafts(List<Map> drafts){
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i=0;i<drafts.size();i++){
			String pictureId = drafts.get(i).get("pictureName").toString();
			String description="";
			if(drafts.get(i).get("description") != null)
				description = drafts.get(i).get("description").toString();

			ContentValues values = new ContentValues();
			values.put("picInfo_id",pictureId);
			values.put("draft_content",MessageCodec.urlDecode(description));
			// The count query picks insert for an unknown id and update for a known one, so an id
			// repeated in one batch ends as one row holding its last description.
			Cursor cs = db.query("PicInfoDraft", new String[] { "draft_content" }, "picInfo_id=? ", new String[] { pictureId }, null, null, null);
			if(cs.getCount() <= 0) {
				long result = db.insert("PicInfoDraft", "picInfo_draft_id", values);
				if (result < 0) {

				} else if (result == 0) {

				} else {

				}
			}else{
				long result = db.update("PicInfoDraft", values, "picInfo_id=? ", new String[] { pictureId });
			}
			cs.close();
		}
		closeDatabase(db);
	}

	public int deleteDraft(String pictureId) {

		SQLiteDatabase db = this.getWritableDatabase();
		int count = db.delete("PicInfoDraft", "picInfo_id=? ", new String[] { pictureId });
		closeDatabase(db);

		return count;
	}

	/**
	 * Builds one map per matching row with keys "pictureID" (the argument) and "draftContent"; the
	 * list is empty when nothing matches.
	 */
	public List<Map> getDrafts(String pictureId) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		List<Map> drafts = new ArrayList<Map>();
		
		Cursor cs = db.query("PicInfoDraft", new String[] { "draft_content" }, "picInfo_id=? ", new String[] { pictureId }, null, null, null);

		int index = cs.getColumnIndex("draft_content");
		cs.moveToFirst();
		while (!cs.isAfterLast()) {
			Map draft = new HashMap();
			String draftContent = cs.getString(index);
			draft.put("pictureID", pictureId);
			draft.put("draftContent", draftContent);
			drafts.add(draft);
			cs.moveToNext();
		}
		cs.close();

		closeDatabase(db);
		
		return drafts;
	}
	
	public String getDraftContent(String imgfile){
		
		List<Map> drafts = getDrafts(imgfile);
		
		// An empty string means no draft; when several rows match, only the first row the query
		// returns is used.
		if(drafts.size()==0)
			return "";
		return drafts.get(0).get("draftContent").toString();
	}
}
