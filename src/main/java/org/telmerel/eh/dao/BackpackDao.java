package org.telmerel.eh.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;

/**
 * The backpack table holds only entry ids. Titles and other entry data are read from the entry
 * table.
 */
public class BackpackDao {

	private static final String TABLE_BACKPACK = "backpack";
	private static final String TABLE_ENTRY = "entry";

	private static final String KEY_ENTRY_ID = "entry_id";

	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_OVERVIEW = "overview";
	private static final String KEY_PROTECTED = "protected";

	/**
	 * UNIQUE on entry_id makes add() idempotent through INSERT OR IGNORE.
	 */
	private static final String CREATE_TABLE_BACKPACK = "CREATE TABLE "
			+ TABLE_BACKPACK + "(" + KEY_ENTRY_ID + " LONG" + ", UNIQUE("
			+ KEY_ENTRY_ID + ") )";

	DatabaseHelper dbh;

	public BackpackDao(DatabaseHelper dbh) {
		this.dbh = dbh;
	}

	public void createTable(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_BACKPACK);
	}

	public void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKPACK);
	}

	/**
	 * Sync this backpack with the given backpack (delete existing entries and
	 * add new entries)
	 * 
	 * @param backpack
	 */
	public void sync(Backpack backpack) {
		// delete all existing entries
		truncate();

		// copy all entries from the given backpack into this one
		for (Entry e : backpack.getEntries()) {
			// Duplicate entries in the given backpack collapse into one row.
			add(e.getId());
		}
	}

	/**
	 * Retrieves backpack entries from DB.
	 * 
	 * @return
	 */
	public Backpack getBackpack() {
		Backpack backpack = new Backpack();

		// This is an inner join, so backpack ids with no matching entry row are left out. Without
		// ORDER BY, the row order is not fixed.
		String selectQuery = "SELECT e.*" + " FROM " + TABLE_ENTRY + " e, "
				+ TABLE_BACKPACK + " b" + " WHERE b." + KEY_ENTRY_ID + " = e."
				+ KEY_ID;

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding entries to list
		if (c.moveToFirst()) {
			do {
				Entry entry = new Entry();
				entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
				entry.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
				entry.setPasswordProtected((c.getInt(c
						.getColumnIndex(KEY_PROTECTED)) > 0 ? true : false));
				// This runs one extra topic query per entry.
				entry.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(entry.getId()));
				entry.setOverview(c.getString(c
						.getColumnIndex(KEY_OVERVIEW)));
				backpack.addEntry(entry);
			} while (c.moveToNext());
		}
		c.close();
		return backpack;
	}

	/**
	 * Add an entry to the backpack
	 * 
	 * @param entryId
	 */
	public void add(long entryId) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		String query = "INSERT OR IGNORE INTO " + TABLE_BACKPACK + "(" + KEY_ENTRY_ID + ") VALUES("
				+ entryId + ")";
		db.execSQL(query);
	}

	/**
	 * Removes an entry from the backpack
	 * 
	 * @param entryId
	 */
	public void remove(long entryId) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.delete(TABLE_BACKPACK, KEY_ENTRY_ID + " = ?",
				new String[] { String.valueOf(entryId) });
	}

	/**
	 * Removes all entries from the backpack
	 */
	public void truncate() {
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_BACKPACK);
	}

	/**
	 * Checks if entry is in backpack
	 * 
	 * @param entryId
	 * @return
	 */
	public boolean isEntryInBackpack(long entryId) {
		// Only the backpack table is checked, so this is true even when the entry row is gone,
		// unlike getCount().
		String selectQuery = "SELECT * FROM " + TABLE_BACKPACK + " WHERE "
				+ KEY_ENTRY_ID + " = " + entryId;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	/**
	 * Returns number of entries in backpack
	 * 
	 * @return
	 */
	public int getCount() {
		// Counts joined rows, so the number matches getBackpack() rather than the raw backpack
		// table.
		String selectQuery = "SELECT COUNT(*) AS CNT" + " FROM " + TABLE_ENTRY
				+ " e, " + TABLE_BACKPACK + " b" + " WHERE b." + KEY_ENTRY_ID
				+ " = e." + KEY_ID;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(c.getColumnIndex("CNT"));
		}
		c.close();
		return count;
	}

}
