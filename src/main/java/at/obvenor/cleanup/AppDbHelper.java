package at.obvenor.cleanup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's database helpers: each method opens its handle and hands it back to
 * closeDatabase when done.
 */
public abstract class AppDbHelper extends SQLiteOpenHelper {

	public AppDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	protected void closeDatabase(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
