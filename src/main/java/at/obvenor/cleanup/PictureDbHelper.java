/*
 * Keeps a local SQLite copy of a user's picture metadata, along with queues of pending upload and
 * delete notices, and answers list, count and filtered search queries over it. Write methods build
 * ContentValues from a FileInfoRecord and open and close a handle per call. replacePictures wipes
 * the Picture table and refills it, reporting each insert to an optional ProgressListener that
 * must be set beforehand. searchPictures builds a parameterised WHERE clause from QueryParams,
 * narrows rows by a bounding box in SQL, then drops rows beyond the exact radius in Java.
 */
package at.obvenor.cleanup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.Limagegroup.map.geo.GeoUtils;
import at.obvenor.util2.EmptyChecks;

import com.google.android.exoplayer2.util.Log;
import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.shape.Rectangle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import at.obvenor.model.FileInfoRecord;
import at.obvenor.model.QueryParams;

import org.json.JSONArray;

public class PictureDbHelper extends AppDbHelper {
	
	/**
	 * Optional; while null, replacePictures reports no progress.
	 */
	private ProgressListener progressListener;

	public PictureDbHelper(Context context) {
		// Fixed database name and version 1, so onCreate runs only when the database file is first
		// created.
		super(context, "atimespace_picture", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/********************************************** picture table **********************************************/
		db.execSQL("create table if not exists Picture (picture_id integer primary key," +
				"file_name varchar," +
				"username varchar," +
				"shoot_time datetime," +
				"longitude varchar," +
				"latitude varchar," +
				"position_description varchar," +
				"title varchar," +
				"public_flag varchar," +
				"subtitle varchar," +
				"id varchar," +
				"remark varchar," +
				"file_type varchar" +
				")");
		/********************************************** picture table **********************************************/
		// Files waiting to be uploaded and deletions to report, each with notification "N" until sent.
		db.execSQL("create table if not exists UploadRecord (record_id integer primary key," +
				"file_name varchar," +
				"username varchar," +
				"file_display_name varchar," +
				"longitude varchar," +
				"latitude varchar," +
				"position_description varchar," +
				"file_url varchar," +
				"type varchar," +
				"notification varchar," +
				"notification_msg varchar" +
				")");
		db.execSQL("create table if not exists DeleteRecord (record_id integer primary key," +
				"file_url varchar," +
				"username varchar," +
				"notification varchar" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Inserts one row with the title URL-decoded first; returns the new row id, or -1 when the
	 * insert fails.
	 */
	public long addPicture(FileInfoRecord info){
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("file_name", info.getFileName());
        values.put("username", info.getUsername());
        values.put("shoot_time", info.getShootTime());
        values.put("longitude", info.getLongitude());
        values.put("latitude", info.getLatitude());
        values.put("position_description", info.getPositionDescription());
        values.put("id", info.getId());
        values.put("public_flag", info.getPublicFlag());
        values.put("subtitle", info.getSubtitle());
        values.put("title", MessageCodec.urlDecode(info.getTitle()));
        values.put("file_type", info.getFileType());
        values.put("remark", info.getRemark());
        long pictureId = db.insert("Picture", "picture_id", values);
        closeDatabase(db);
        return pictureId;
	}
	
	public long replacePictures(List<FileInfoRecord> records){
		SQLiteDatabase db = this.getWritableDatabase();
		long result = 0;
		try {
			// A failed wipe is only printed, and the inserts below still run.
			db.execSQL("DELETE FROM Picture");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Progress is the 1-based count of records inserted so far, so a list of 3 reports 1, 2,
		// 3; it only advances while a listener is set.
		int progress = 0;
		for (FileInfoRecord info : records) {
			long st = System.currentTimeMillis();
			ContentValues values = new ContentValues();
	        values.put("file_name", info.getFileName());
	        values.put("username", info.getUsername());
	        values.put("shoot_time", info.getShootTime());
	        values.put("longitude", info.getLongitude());
	        values.put("latitude", info.getLatitude());
	        values.put("position_description", info.getPositionDescription());
	        values.put("id", info.getId());
	        values.put("public_flag", info.getPublicFlag());
	        values.put("subtitle", info.getSubtitle());
	        values.put("title", MessageCodec.urlDecode(info.getTitle()));
	        values.put("file_type", info.getFileType());
	        values.put("remark", info.getRemark());
			long pictureId = db.insert("Picture", "picture_id", values);
			result += pictureId;
			if (progressListener != null) {
				progress++;
				progressListener.loadProgress(progress);
			}
			Log.e("writePicture", "time:" + String.valueOf(System.currentTimeMillis() - st));
		}
		closeDatabase(db);
		return result;
	}
	
	/**
	 * Partial update keyed by file name: public_flag is written only when non-empty, and remark
	 * and subtitle only when non-null, so a null field leaves the stored value as it was. Returns
	 * the number of rows changed, 0 when no row has that file name.
	 */
	public int updatePicture(FileInfoRecord info){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		if(!EmptyChecks.isEmpty(info.getPublicFlag()))
			values.put("public_flag", info.getPublicFlag());
		if(info.getRemark() != null)
			values.put("remark", info.getRemark());
		if(info.getSubtitle() != null)
			values.put("subtitle", info.getSubtitle());
		String whereClause ="file_name=?";
		String[] whereArgs={info.getFileName()};
		int count = db.update("Picture", values, whereClause, whereArgs);
		closeDatabase(db);
		return count;
	}
	
	/**
	 * Removes every row with that file name and returns how many were removed.
	 */
	public int deletePicture(String pictureName){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause ="file_name=?";
		String[] whereArgs={pictureName};
		int count = db.delete("Picture", whereClause, whereArgs);
		closeDatabase(db);
		return count;
	}
	
	/** Returns the new row id, or -1 if the insert fails. */
	public long addUploadRecord(FileInfoRecord info){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("file_name", info.getFileName());
		values.put("username", info.getUsername());
		values.put("file_display_name", info.getShootTime());
		values.put("longitude", info.getLongitude());
		values.put("latitude", info.getLatitude());
		values.put("position_description", info.getPositionDescription());
		values.put("file_url", info.getFileUrl());
		values.put("type", info.getType());
		values.put("notification", info.getNotification());
		values.put("notification_msg", info.getNotificationMsg());
		long recordId = db.insert("UploadRecord", "record_id", values);
		closeDatabase(db);
		return recordId;
	}

	/** The record's file name is the deleted file's url. Returns the new row id, or -1. */
	public long addDeleteRecord(FileInfoRecord info){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("file_url", info.getFileName());
		values.put("username", info.getUsername());
		values.put("notification", info.getNotification());
		long recordId = db.insert("DeleteRecord", "record_id", values);
		closeDatabase(db);
		return recordId;
	}

	/**
	 * Clears the Picture table for all users, not just one, and returns the number of rows
	 * removed.
	 */
	public int deleteAll(){
		SQLiteDatabase db = this.getWritableDatabase();
		int count = db.delete("Picture", null, null);
		db.close();
		return count;
	}
	
	/**
	 * Returns local file paths for the user's pictures, highest id first, capped at 100000 rows;
	 * each stored file name is turned into a path by ShareUrlParser.getLocalFile.
	 */
	public List<String> getPicturePaths(String username){
		
		List<String> result = new ArrayList<String>();
		
		SQLiteDatabase db = this.getReadableDatabase();

		String sqlOrderBy = "";
        StringBuilder selection = new StringBuilder();
        selection.append("username=?");
        Collection<String> args = new ArrayList<String>();
        args.add(username);
        String[] selectionArgs = args.toArray(new String[args.size()]);
		sqlOrderBy = sqlOrderBy + "" + "id DESC";
		// The limit "0,100000" means offset 0, at most 100000 rows.
		String limit = "0" + "," + "100000";
		
		Cursor cs = db.query("Picture", new String[] { "*" },
				selection.toString(), selectionArgs, null, null, sqlOrderBy, limit);

		// file_name
		int index1 = cs.getColumnIndex("file_name");

		cs.moveToFirst();
		while (!cs.isAfterLast()) {
			String fileName = cs.getString(index1);
			String savePath = ShareUrlParser.getLocalFile(fileName).getPath();
			result.add(savePath);
			cs.moveToNext();
		}

		cs.close();
		closeDatabase(db);
		
		return result;
	}
	
	/**
	 * Counts the user's rows by walking the cursor, so the result shares the query's 100000-row
	 * cap and is 0 for an unknown user.
	 */
	public int countPictures(String username){
		
		int result = 0;
		
		SQLiteDatabase db = this.getReadableDatabase();

		String sqlOrderBy = "";
        StringBuilder selection = new StringBuilder();
        selection.append("username=?");
        Collection<String> args = new ArrayList<String>();
        args.add(username);
        String[] selectionArgs = args.toArray(new String[args.size()]);
		sqlOrderBy = sqlOrderBy + "" + "id DESC";
		String limit = "0" + "," + "100000";
		
		Cursor cs = db.query("Picture", new String[] { "*" },
				selection.toString(), selectionArgs, null, null, sqlOrderBy, limit);

		// file_name
		int index1 = cs.getColumnIndex("file_name");

		cs.moveToFirst();
		while (!cs.isAfterLast()) {
			result++;
			cs.moveToNext();
		}

		cs.close();
		closeDatabase(db);
		
		return result;
	}
	
	public List<Map> searchPictures(QueryParams params){
		
		List<Map> result = new ArrayList<Map>();
		
		SQLiteDatabase db = this.getReadableDatabase();

		// Radius, longitude and latitude arrive as strings; a null value leaves its default of 0.
		String radius = params.getRadius();
		String lon = params.getLongitude();
		String lat = params.getLatitude();
		
        // The box half-width passed to calcBoxByDistFromPt is the kilometre radius times the fixed
        // factor 0.008993203677616635; the box only pre-filters, and the exact distance check
        // happens per row.
        double dis = 0.0;
        double lonTmp = 0.0;
        double latTmp = 0.0;

        if(radius != null) {
        	// Radius is read in metres and turned into kilometres for the box, e.g. "500" gives
        	// dis 0.5; a radius that parses to 0 turns off the box filter below.
        	dis = Double.parseDouble(radius);
            dis /= 1000d;
        }

        if(lon != null) {
        	lonTmp = Double.parseDouble(lon);
		}

        if(lat != null) {
        	latTmp = Double.parseDouble(lat);
		}

        // 矩形的左上角的经度，左上角的纬度，右下角的经度，右下角的纬度
        double leftLon = 0.0,topLat = 0.0,rightLon = 0.0,bottomLat = 0.0;

        //用以计算点的四个方向对象
        SpatialContext ctx = SpatialContext.GEO;

        //根据中心点和距离半径取得box
        Rectangle box = ctx.getDistCalc().calcBoxByDistFromPt(ctx.makePoint(lonTmp, latTmp),
                dis * 0.008993203677616635, ctx, null);

        //中心点的四个方向的点
        leftLon = box.getMinX();
        rightLon = box.getMaxX();
        bottomLat = box.getMinY();
        topLat = box.getMaxY();
		
		String sqlOrderBy = "";
        StringBuilder selection = new StringBuilder();
        selection.append("username=?");
        Collection<String> args = new ArrayList<String>();
        args.add(params.getUsername());
        // Optional filters are appended as "and" clauses, each adding its bound values in the same
        // order as its placeholders, because selectionArgs are matched to each ? by position.
        if(!EmptyChecks.isEmpty(params.getShootTimeStart())) {
            selection.append(" and shoot_time>?");
            args.add(params.getShootTimeStart());
        }
        if(!EmptyChecks.isEmpty(params.getShootTimeEnd())) {
        	selection.append(" and shoot_time<?");
        	args.add(params.getShootTimeEnd());
		}
        if(!EmptyChecks.isEmpty(params.getKeyword())) {
    		// The keyword is bound twice, once per placeholder, and wrapped in % on both sides for
    		// a substring match on title or subtitle.
    		selection.append(" and(title like '%'||?||'%' or subtitle like '%'||?||'%')");
			args.add(params.getKeyword());
			args.add(params.getKeyword());
		}
        String sortOrder = params.getSortOrder();
        // Keyset paging: with ASC order (any letter case) rows after lastId are fetched, otherwise
        // rows before it, matching the id ordering chosen below so the next page continues from
        // where the last one ended.
        if(!EmptyChecks.isEmpty(params.getLastId())) {
        	if(!EmptyChecks.isEmpty(sortOrder) && sortOrder.toUpperCase().equals("ASC"))
        		selection.append(" and id>?");
        	else
        		selection.append(" and id<?");
			args.add(params.getLastId());
		}
        if(dis!=0){
        	// The four bounds are bound in min-lon, max-lon, min-lat, max-lat order against the
        	// stored coordinate columns.
        	selection.append(" and longitude between ? and ? and latitude between ? and ?");
        	args.add(String.valueOf(leftLon));
        	args.add(String.valueOf(rightLon));
        	args.add(String.valueOf(bottomLat));
        	args.add(String.valueOf(topLat));
        	Log.e(getClass().toString(), String.valueOf(leftLon) + "|" + String.valueOf(rightLon));
        	Log.e(getClass().toString(), String.valueOf(bottomLat) + "|" + String.valueOf(topLat));
        }
        String fileType = params.getFileType();
        if(!EmptyChecks.isEmpty(fileType)){
			selection.append(" and file_type=?");
			args.add(fileType);
        }
        String[] selectionArgs = args.toArray(new String[args.size()]);
		sqlOrderBy = sqlOrderBy + "" + (!EmptyChecks.isEmpty(sortOrder) && sortOrder.toUpperCase().equals("ASC")?"id ASC":"id DESC");
		// Offset is always 0 with the caller's limit; later pages come from lastId, not from the
		// offset.
		String limit = "0" + "," + params.getLimit();
		
		Cursor cs = db.query("Picture", new String[] { "*" },
				selection.toString(), selectionArgs, null, null, sqlOrderBy, limit);

		// file_name
		int index = cs.getColumnIndex("file_name");
		int index1 = cs.getColumnIndex("username");
		int index2 = cs.getColumnIndex("shoot_time");
		int index3 = cs.getColumnIndex("longitude");
		int index4 = cs.getColumnIndex("latitude");
		int index5 = cs.getColumnIndex("position_description");
		int index6 = cs.getColumnIndex("title");
		int index7 = cs.getColumnIndex("public_flag");
		int index8 = cs.getColumnIndex("subtitle");
		int index9 = cs.getColumnIndex("file_type");
		int index10 = cs.getColumnIndex("remark");
		int index11 = cs.getColumnIndex("id");

		// The try/finally closes cursor and handle even if a coordinate string fails to parse
		// partway through the loop.
		try {
		cs.moveToFirst();
		while (!cs.isAfterLast()) {
            Map map = new HashMap();
			String fileName = cs.getString(index);
			String userName = cs.getString(index1);
			String shootTime = cs.getString(index2);
			String longitude = cs.getString(index3);
			String latitude = cs.getString(index4);
			String positionDescription = cs.getString(index5);
			String id = cs.getString(index11);
			String title = cs.getString(index6);
			String publicFlag = cs.getString(index7);
			String subTitle = cs.getString(index8);
			String remark = cs.getString(index10);
			String rowFileType = cs.getString(index9);
			
			// With a radius given, a row is kept only if its distance in metres from the centre is
			// not greater than the radius, e.g. radius "500" keeps a row 499.9 m away and drops
			// one 500.1 m away. Rows dropped here were already counted toward the SQL limit, so a
			// page can hold fewer rows than asked for.
			if(EmptyChecks.isEmpty(radius) || !(GeoUtils.distanceMeters(lonTmp, latTmp, Double.parseDouble(longitude), Double.parseDouble(latitude)) > Double.parseDouble(radius))) {
                map.put("fileName",fileName);
                map.put("userName",userName);
                map.put("shoot_time",shootTime);
                map.put("longitude",longitude);
                map.put("latitude",latitude);
                map.put("positionDescription",positionDescription);
                map.put("id",id);
                map.put("title",title);
                map.put("publicFlag",publicFlag);
                map.put("subtitle",subTitle);
                map.put("remark", remark);
                map.put("fileType", rowFileType);
				result.add(map);
			}

			cs.moveToNext();
		}

		} finally {
			cs.close();
			closeDatabase(db);
		}
		Log.e(getClass().toString(), new JSONArray(result).toString());
		
		return result;
	}
	
	/**
	 * Set before calling replacePictures; the listener stays until it is replaced.
	 */
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	/**
	 * Receives the running count of inserted records during replacePictures.
	 */
	public interface ProgressListener {
		void loadProgress(int progress);
	}
}
