/*
 * Keeps one SQLite row per downloaded title in the titles table of elib.db, with the title id as
 * the primary key. Callers take the single instance from getInstance, test with hasTitle, then
 * call addTitle or updateTitle after a download and deleteTitle on removal. Every read goes
 * through query, which rebuilds each Title from its stored dlinfo JSON alone. The description and
 * dir columns are written from the Title but never read here.
 */
package com.galnefen.ane;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded titles, one row each, keeping the title's dlinfo.
 */
public class DBManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "elib.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "titles";
	private static final String ID_IS = "id = ?";
	/**
	 * Created once and shared by every caller; synchronized getInstance keeps two threads from
	 * making two.
	 */
	private static DBManager instance;
	/**
	 * The application context, which Title.fromJsonObject receives for every title it rebuilds.
	 */
	private final Context context;

	private DBManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DBManager getInstance(Context context) {
		if (instance == null)
			instance = new DBManager(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, description TEXT, dir TEXT, dlinfo TEXT)");
	}

	/**
	 * Only version 1 exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean hasTitle(String titleId) {
		try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id"}, ID_IS, new String[]{titleId}, null, null, null)) {
			// Only the id column is read; a row exists exactly when the cursor has a first row.
			return c.moveToFirst();
		}
	}

	/**
	 * The new row's id, or -1 when the title was not stored.
	 */
	public long addTitle(Title title) {
		// A second title with an existing id breaks the primary key, so insert returns -1 and no
		// row is changed.
		return getWritableDatabase().insert(TABLE, null, toValues(title));
	}

	public boolean updateTitle(Title title) {
		// False when no row has the title's id; no row is inserted in that case.
		return getWritableDatabase().update(TABLE, toValues(title), ID_IS, new String[]{title.getTitleId()}) > 0;
	}

	/**
	 * The stored title, or null for an unknown id.
	 */
	public Title getTitle(String titleId) throws Exception {
		List<Title> titles = query(ID_IS, new String[]{titleId});
		return titles.isEmpty() ? null : titles.get(0);
	}

	public List<Title> getTitles() throws Exception {
		return query(null, null);
	}

	public boolean deleteTitle(String titleId) {
		return getWritableDatabase().delete(TABLE, ID_IS, new String[]{titleId}) > 0;
	}

	private List<Title> query(String selection, String[] args) throws Exception {
		List<Title> titles = new ArrayList<>();
		// Rows come back ordered by id, and that order is what getTitles returns.
		try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"dlinfo"}, selection, args, null, null, "id")) {
			while (c.moveToNext()) {
				Title t = Title.fromJsonObject(context, new JSONObject(c.getString(0)));
				// The exact stored text is kept as the title's dlinfo, so writing it back later
				// stores it unchanged.
				t.setDlInfo(c.getString(0));
				titles.add(t);
			}
		}
		return titles;
	}

	/**
	 * Every column is taken from the Title, so an update replaces all of them together.
	 */
	private static ContentValues toValues(Title title) {
		ContentValues values = new ContentValues();
		values.put("id", title.getTitleId());
		values.put("description", title.getDescription());
		values.put("dir", title.getContentDirectoryName());
		values.put("dlinfo", title.getDlInfo());
		return values;
	}
}
