package at.obvenor.cleanup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The database of friends' releases that the timeline screens open; they keep no table in it.
 */
public class FriendsReleaseDbHelper extends AppDbHelper {

	public FriendsReleaseDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
