/*
 * Links entries to attachments through the entry_attachment table, which holds the entry id, the
 * display order and the attachment id. Creating a link first writes the attachment row through
 * AttachmentDao and then records the id it returns, so the attachment row exists before the link.
 * Reading joins the link table to the attachment rows and orders them by order_number. Deleting
 * removes every link for an entry, then each attachment row, and deletes a local file only when no
 * remaining attachment row shares its hash.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;

public class EntryAttachmentDao {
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
	 * This column is named id in the link table as well, but the join query selects only
	 * order_number from that table, so id in the result always comes from the attachment row.
	 */
	private static final String KEY_ATTACHMENT_ID = "id";
	
	private static final String CREATE_TABLE_ENTRY_ATTACHMENT = "CREATE TABLE "
			+ TABLE_ENTRY_ATTACHMENT + "(" + KEY_ENTRY_ID + " LONG"
			+ ", " + KEY_ORDER_NUMBER + " INTEGER" + ", "
			+ KEY_ATTACHMENT_ID + " INTEGER )";

	public EntryAttachmentDao(DatabaseHelper dbh) {
		this.dbh = dbh;
	}

	public void createTable(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_ENTRY_ATTACHMENT);
	}
	
	public void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_ATTACHMENT);
	}

	protected void createAttachment(long entryId,
			Attachment attachment, long id) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ENTRY_ID, entryId);
		values.put(KEY_ORDER_NUMBER, attachment.getOrderNumber());
		// The id returned by AttachmentDao is written back into the caller's Attachment object, so
		// the caller sees the assigned or synced id after this call.
		attachment.setId(dbh.getAttachmentDao().createAttachment(attachment, id));
		values.put(KEY_ATTACHMENT_ID, attachment.getId());
		db.insert(TABLE_ENTRY_ATTACHMENT, null, values);
	}

	public List<Attachment> getAttachmentsForEntry(long entryId) {
		List<Attachment> attachmentList = new ArrayList<Attachment>();
		// also select order_number to be able to order result
		String selectQuery = "SELECT  a.*, ea." + KEY_ORDER_NUMBER
				+ " FROM " + TABLE_ENTRY_ATTACHMENT + " ea, "
				+ TABLE_ATTACHMENT + " a " + " WHERE ea." + KEY_ATTACHMENT_ID
				+ " = a." + KEY_ID + " AND ea." + KEY_ENTRY_ID + " = "
				+ entryId + " ORDER BY " + KEY_ORDER_NUMBER;

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding entries to list
		if (c.moveToFirst()) {
			do {
				Attachment a = new Attachment();
				a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				a.setName(c.getString(c.getColumnIndex(KEY_ATTACHMENT_NAME)));
				a.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
				a.setUrl(c.getString(c.getColumnIndex(KEY_URL)));
				a.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
				a.setHash(c.getString(c.getColumnIndex(KEY_HASH)));
				a.setOrderNumber(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
				a.setProtected((c.getInt(c.getColumnIndex(KEY_PROTECTED))) > 0 ? true
						: false);
				a.setAccessible((c.getInt(c.getColumnIndex(KEY_ACCESSIBLE))) > 0 ? true
						: false);
				attachmentList.add(a);
			} while (c.moveToNext());
		}

		c.close();
		return attachmentList;
	}

	/**
	 * Counts attachment rows with this id; because id is the primary key, the result is 0 or 1.
	 */
	public int getAttachmentsById(long id) {
		int nr = 0;
		String selectQuery = "SELECT  COUNT(*) AS cnt "
				+ " FROM " + TABLE_ATTACHMENT + " a " + " WHERE a."
				+ KEY_ID + " = " + id;

		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {			
				nr = c.getInt(c.getColumnIndex("cnt"));			
		}

		c.close();
		return nr;
	}

	public void deleteAttachmentsForEntry(Entry entry) {
		List<Attachment> attachments = this.getAttachmentsForEntry(entry
				.getId());
		this.deleteAttachmentsForEntry(entry.getId(), attachments);
	}

	public void deleteAttachmentsForEntry(long entryId,
			List<Attachment> attachments) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		// All links for the entry are removed in one statement before the attachment rows are
		// handled one by one.
		db.delete(TABLE_ENTRY_ATTACHMENT, KEY_ENTRY_ID + " = ?",
				new String[] { String.valueOf(entryId) });
		for (Attachment a : attachments) {
			// The row is deleted before the hash lookup so that it does not count itself as a
			// remaining user of the file.
			dbh.getAttachmentDao().deleteAttachment(a.getId());
			// if there is no other attachment with the same hash
			// then delete the actual file
			if (dbh.getAttachmentDao().getAttachmentByHash(a.getHash()) == null) {
				if (a.getLocalPath() != null) {
					File myFile = new File(a.getLocalPath());
					if (myFile.exists()) {
						myFile.delete();
					}
				}
			}
		}
	}
}
