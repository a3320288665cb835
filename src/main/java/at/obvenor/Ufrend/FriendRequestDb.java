/*
 * Persists incoming friend requests in a local SQLite table, one row per requesting user name,
 * each with a date, a status string and a note. Writers either insert a new row or change the
 * status and note of the existing one. When UNewFriendsActivity.mHandler is set, it receives
 * message 1 after an insert, a status update or a delete that removed rows, so an open screen can
 * reload. Readers turn rows into maps with the keys requestUser, status, datetime and detail.
 * Methods open their own database handle and close it through closeDatabase before returning
 * normally.
 */
package at.obvenor.Ufrend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.obvenor.cleanup.AppDbHelper;
import at.obvenor.json.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 使用sqlite保存所有添加好友的请求，包括已验证，待验证，已拒绝,
 */
public class FriendRequestDb extends AppDbHelper {


	public FriendRequestDb(Context context) {
		super(context, "atimespace_request", null, 1) ;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// from_user is not declared unique; saveRequest's check before inserting is what keeps one
		// row per user.
		db.execSQL("create table if not exists request "
				+ "(request_id integer primary key," //主键
				+ "from_user varchar," //请求用户名
				+ "request_datetime datetime,"  //请求时间
				+ "request_status varchar," //请求状态：待验证，已拒绝
				+ "request_detail varchar)"); //请求附言
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 保存好友请求，该用户的请求已存在时只更新状态和附言
	 */
	public void saveRequest(String request_account, String datetime, String request_status, String request_detail){
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		Cursor cursor = db.query("request", new String[] {"*"},
				"from_user=?", new String[] {request_account}, null, null, null);
		// When a row exists, the handle is closed first because updateRequestStatus opens its own.
		// The stored request_datetime stays unchanged, and the new datetime argument is discarded.
		if (cursor.getCount() != 0) { //就更新记录
			cursor.close();
			closeDatabase(db);
			updateRequestStatus(request_account, request_status, request_detail);
			return;
		}
		cursor.close();
		// A null or empty account inserts nothing and sends no handler message.
		if(request_account == null || request_account.equals("")) {
			closeDatabase(db);
			return;
		}
		values.put("from_user", request_account);
		values.put("request_datetime", datetime);
		values.put("request_status",request_status);
		values.put("request_detail", request_detail);

		db.insert("request", "request_id", values);
		closeDatabase(db);
		if(UNewFriendsActivity.mHandler != null){
			UNewFriendsActivity.mHandler.sendEmptyMessage(1);
		}
	}
	
	public int deleteRequest(String request_account) {
		SQLiteDatabase db = getWritableDatabase();
		int delete = db.delete("request", "from_user= ?", new String[] {request_account});
		closeDatabase(db);
		// Only an actual removal notifies the handler; deleting an unknown user returns 0 and
		// sends nothing.
		if(delete >0 && UNewFriendsActivity.mHandler != null){
			UNewFriendsActivity.mHandler.sendEmptyMessage(1);
		}
		return delete;
	}

	/**
	 * 删除所有好友请求
	 */
	public int clearRequests(){
		SQLiteDatabase db = getWritableDatabase();
		// Unlike the other writers, clearing sends no handler message; the return value is the
		// number of rows removed.
		int delete = db.delete("request", null, null);
		closeDatabase(db);
		return delete;
	}

	/**
	 * 获取所有待验证好友请求
	 */
	public List<Map> getPendingRequests() {
        SQLiteDatabase db = getReadableDatabase();
		List<Map> list = new ArrayList<Map>();
		try {
			// Filters on the exact pending status literal, the same one isRequestPending checks.
			Cursor cursor = db.query("request",
                    new String[]{"from_user","request_datetime","request_status","request_detail"},
                    "request_status=?", new String[]{"待验证"}, null, null, null, null);
			int userNameIndex = cursor.getColumnIndex("from_user");
			int timeIndex = cursor.getColumnIndex("request_datetime");
			int statusIndex = cursor.getColumnIndex("request_status");
			int detailIndex = cursor.getColumnIndex("request_detail");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Map item = new HashMap();
				String friendName = cursor.getString(userNameIndex);
				String time = cursor.getString(timeIndex);
				String status = cursor.getString(statusIndex);
				String detail = cursor.getString(detailIndex);
				item.put("requestUser", friendName);
				item.put("status", status);
				item.put("datetime", time);
				// A null note becomes an empty string, so every map holds detail; the other values
				// may still be null.
				if(detail == null){
					item.put("detail", "");
				}else{
					item.put("detail", detail);
				}
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception e){
			e.printStackTrace();
		}
        // Runs after both normal reads and caught errors, so a failed read still returns the rows
        // collected so far.
        closeDatabase(db);
		return list;
	}

	/**
	 * 获取所有好友请求
	 */
	public List<Map> getAllRequests() {
        SQLiteDatabase db = getReadableDatabase();
		List<Map> list = new ArrayList<Map>();
		try {
			// Uses the same row-to-map conversion as getPendingRequests, but with no status filter
			// and no ordering clause.
			Cursor cursor = db.query("request",
					new String[] { "from_user", "request_datetime",
							"request_status", "request_detail" }, null,
					null, null, null, null, null);
			int userNameIndex = cursor.getColumnIndex("from_user");
			int timeIndex = cursor.getColumnIndex("request_datetime");
			int statusIndex = cursor.getColumnIndex("request_status");
			int detailIndex = cursor.getColumnIndex("request_detail");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Map item = new HashMap();
				String friendName = cursor.getString(userNameIndex);
				String time = cursor.getString(timeIndex);
				String status = cursor.getString(statusIndex);
				String detail = cursor.getString(detailIndex);
				item.put("requestUser", friendName);
				item.put("status", status);
				item.put("datetime", time);
				if (detail == null) {
					item.put("detail", "");
				} else {
					item.put("detail", detail);
				}
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception e){
			e.printStackTrace();
		}
        closeDatabase(db);
		return list;
	}

	/**
	 * 更改好友请求的状态：已拒绝，已验证；附言不为空时一并更新
	 */
	public int updateRequestStatus(String name, String status, String request_detail) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("request_status", status);

		// A null note leaves the stored note as it is, while an empty string overwrites it.
		if(request_detail != null) {
			cv.put("request_detail", request_detail);
		}
		int result=0;
		try {
			result = db.update("request", cv, "from_user=?", new String[]{name});
		}catch (Exception e){
			e.printStackTrace();
		}
		closeDatabase(db);
		// The handler is notified even when no row matched and result is 0.
		if(UNewFriendsActivity.mHandler != null){
			UNewFriendsActivity.mHandler.sendEmptyMessage(1);
		}
		return result;
	}

	/**
	 * 根据用户名，来读取用户好友请求
	 */
	public  List<Map> getRequestsFrom(String name) {
		SQLiteDatabase db= getReadableDatabase();
		List<Map> list = new ArrayList<>();
		// Unlike the other readers, this one has no try block, so a database error reaches the
		// caller.
		Cursor cursor = db.query("request",
				new String[] { "from_user", "request_datetime",
						"request_status", "request_detail" }, "from_user=?",
				new String[] { name }, null, null, null);

		int userNameIndex = cursor.getColumnIndex("from_user");
		int timeIndex = cursor.getColumnIndex("request_datetime");
		int statusIndex = cursor.getColumnIndex("request_status");
		int detailIndex = cursor.getColumnIndex("request_detail");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Map item = new HashMap();
			String friendName = cursor.getString(userNameIndex);
			String time = cursor.getString(timeIndex);
			String status = cursor.getString(statusIndex);
			String detail = cursor.getString(detailIndex);
			item.put("requestUser", friendName);
			item.put("status", status);
			item.put("datetime", time);
			if (detail == null) {
				item.put("detail", "");
			} else {
				item.put("detail", detail);
			}
			list.add(item);
			cursor.moveToNext();
		}
		cursor.close();
        closeDatabase(db);
		return list;

	}

	/**
	 * 根据用户名来判断好友请求状态：为待验证状态时返回false，否则返回true
	 */
	public boolean isRequestPending(String account){
		List<Map> list = getRequestsFrom(account);
		// An account with no request counts as not pending and returns true. Only the first
		// returned row is checked, which is enough while saveRequest keeps one row per user.
		if(list.size() <= 0){
			return true;
		}
		Map map = list.get(0);
		String status = MapUtil.getString(map, "status", "");
		if(status.equals("待验证")){
			return false;
		}else{
			return true;
		}
	}
	

}
