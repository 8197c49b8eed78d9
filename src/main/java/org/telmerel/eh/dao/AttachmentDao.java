/*
 * Stores attachment metadata in the attachment SQLite table, getting connections from the shared
 * DatabaseHelper. Rows are written either with a fresh autoincrement id or, during sync, under an
 * id the caller supplies, which is inserted or else updated in place. Protection is kept as two
 * 0/1 columns, protected and accessible, and the setters write them as opposites.
 * deleteProtectedAttachments removes the local files of protected rows and blanks their path and
 * hash. resetProtectedAttachmentsAccessibility marks every inaccessible row accessible again.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.telmerel.eh.model.Attachment;

public class AttachmentDao {
	DatabaseHelper dbh;
	private static final String TABLE_ATTACHMENT = "attachment";
	private static final String TABLE_ENTRY_ATTACHMENT = "entry_attachment";

	private static final String KEY_ID = "id";
	private static final String KEY_ATTACHMENT_NAME = "field_name";
	private static final String KEY_TYPE = "type";
	private static final String KEY_URL = "url";
	private static final String KEY_HASH = "hash";
	private static final String KEY_LOCAL_PATH = "local_path";
	private static final String KEY_ORDER_NUMBER = "order_number";
	private static final String KEY_ENTRY_ID = "entry_id";
	private static final String KEY_PROTECTED = "protected";
	private static final String KEY_ACCESSIBLE = "accessible";

	/**
	 * Booleans are stored as 0/1 integers, and the cursor readers treat any value greater than 0
	 * as true.
	 */
	private static final String CREATE_TABLE_ATTACHMENT = "CREATE TABLE "
			+ TABLE_ATTACHMENT + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ "," + KEY_ATTACHMENT_NAME + " TEXT" + ", " + KEY_TYPE + " TEXT"
			+ ", " + KEY_URL + " TEXT" + ", " + KEY_HASH + " TEXT" + ", "
			+ KEY_LOCAL_PATH + " TEXT" + ", " + KEY_PROTECTED + " BOOLEAN" + ", " + KEY_ACCESSIBLE + " BOOLEAN )";

	public AttachmentDao(DatabaseHelper dbh) {
		this.dbh = dbh;
	}

	public void createTable(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_ATTACHMENT);
	}
	
	public void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENT);
	}

	/**
	 * Returns the row id of the attachment; an id of -1 means let SQLite assign one.
	 */
	protected long createAttachment(Attachment attachment, long id) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ATTACHMENT_NAME, attachment.getName());
		values.put(KEY_TYPE, attachment.getType());
		values.put(KEY_URL, attachment.getUrl());
		values.put(KEY_HASH, attachment.getHash());
		values.put(KEY_LOCAL_PATH, attachment.getLocalPath());
		values.put(KEY_PROTECTED, (attachment.isProtected() ? 1 : 0));
		values.put(KEY_ACCESSIBLE, (attachment.isAccessible() ? 1 : 0));
		// check if attachment with specific ID should be created (sync)
		if (id != -1) {
			values.put(KEY_ID, id);
			// CONFLICT_IGNORE makes an id that already exists yield -1 instead of throwing, which
			// sends the call into the update branch below.
			long result = db.insertWithOnConflict(TABLE_ATTACHMENT, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (result == -1){
				//attachment already existed, update
				db.update(TABLE_ATTACHMENT, values, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
				// Example: syncing id 42 when row 42 exists gives -1 from the insert, so row 42 is
				// overwritten and 42 is returned.
				return id;
			}else{
				return result;
			}
		} else {
			return db.insert(TABLE_ATTACHMENT, null, values);
		}
	}

	/**
	 * Retrieve an attachment from the database by its hash
	 * 
	 * @param hash
	 * @return
	 */
	public Attachment getAttachmentByHash(String hash) {
		Attachment a = null;
		
		// The IS NOT NULL clause means a row whose hash is NULL never matches, even when other
		// rows share that null hash.
		String selectQuery = "SELECT  * FROM " + TABLE_ATTACHMENT
				+ " WHERE " + KEY_HASH + " IS NOT NULL " 
				+ " AND " + KEY_HASH + " = ?";

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(hash) });

		// only the first matching row is used
		if (c.moveToFirst()) {
			
			// Only id and local path are filled in, because callers use this lookup just to check
			// whether a hash is still referenced.
			a = new Attachment();
			a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			a.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
			
		}

		c.close();
		
		return a;
	}

	public void deleteAttachment(long id) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.delete(TABLE_ATTACHMENT, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Writes only the protection flags, hash and local path; name, type and url stay as stored.
	 */
	public void updateAttachment(Attachment a) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_PROTECTED, (a.isProtected() ? 1 : 0));
		values.put(KEY_ACCESSIBLE, (a.isProtected() ? 0 : 1));
		values.put(KEY_HASH, a.getHash());
		values.put(KEY_LOCAL_PATH, a.getLocalPath());
		
		db.update(TABLE_ATTACHMENT, values, KEY_ID + " = ?",
				new String[] { String.valueOf(a.getId()) });
	}

	/**
	 * Affects every row with accessible = 0, whatever its protected flag is.
	 */
	public void resetProtectedAttachmentsAccessibility() {
		ContentValues values = new ContentValues();
		values.put(KEY_ACCESSIBLE, 1);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.update(TABLE_ATTACHMENT, values, KEY_ACCESSIBLE + "= 0" , null);
	}
	
	public void setProtectedStatusToAttachment(long id, boolean isProtected) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_PROTECTED, isProtected ? 1 : 0);
		// Accessible is always the inverse of protected, so protecting a row hides it and
		// unprotecting it exposes it.
		values.put(KEY_ACCESSIBLE, isProtected ? 0 : 1);
		db.update(TABLE_ATTACHMENT, values, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public void deleteProtectedAttachments() {
		
		SQLiteDatabase db = dbh.getReadableDatabase();
		// get paths of the files to be deleted
		Cursor c = db.query(TABLE_ATTACHMENT, // a. table
				new String[] {KEY_LOCAL_PATH, KEY_HASH}, // b. column names
				KEY_PROTECTED + " = 1", // c. selections 
				null, // d. selections args
				null, // e. group by
				null, // f. having
				null); // g. order by

		// Each file is deleted before the row update below, because the update erases the paths
		// needed to find the files.
		if (c.moveToFirst()) {
			do {
				String path = c.getString(c.getColumnIndex(KEY_LOCAL_PATH));
				// Rows without a local path have nothing on disk, so they are skipped.
				if (path != null ) {
					File myFile = new File(path);
					myFile.delete();
				}
			} while(c.moveToNext());
		}

		c.close();
		
		ContentValues values = new ContentValues();
		values.put(KEY_LOCAL_PATH, "");
		values.put(KEY_HASH, "");
		values.put(KEY_ACCESSIBLE, 0);
		// The rows stay in the table with protected still set, so they can be filled again later,
		// for example by a sync.
		db.update(TABLE_ATTACHMENT, values, KEY_PROTECTED + "= 1" , null);
	}
}
