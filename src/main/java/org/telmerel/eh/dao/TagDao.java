/*
 * Keeps tags, each an id and a name, in the tag SQLite table, with create, read, update and delete
 * calls plus merge, which inserts or updates depending on whether the id is already stored. Every
 * row method takes its own database handle from the DatabaseHelper, while createTable and
 * dropTable use the handle the caller passes. The id column is declared LONG rather than INTEGER,
 * so it is not SQLite's rowid alias and the caller must supply every id.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Tag;

public class TagDao {
    // Table name
    private static final String TABLE_TAG = "tag";

    // Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG_NAME = "tag_name";

    DatabaseHelper dbh;

    // Table create statements
    // Tag table create statement
    private static final String CREATE_TABLE_TAG = "CREATE TABLE " + TABLE_TAG + "(" +
            KEY_ID + " LONG PRIMARY KEY," + KEY_TAG_NAME + " TEXT" + " )";

    public TagDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db){
        //creating required tables
        db.execSQL(CREATE_TABLE_TAG);
    }

    public void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
    }

    // ------------------------ "tag" table methods ----------------//

    public void createTag(Tag tag) {

        SQLiteDatabase db = this.dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, tag.getId());
        values.put(KEY_TAG_NAME, tag.getName());
        // Plain insert, not replace: the primary key rejects a second row with an existing id, and
        // insert then returns -1 instead of throwing and leaves the old row as it was; merge
        // avoids this by checking for the id first.
        db.insert(TABLE_TAG, null, values);
    }

    public Tag getTag(long id) {
        Tag tag = null;
        String selectQuery = "SELECT  * FROM " + TABLE_TAG + " WHERE "
                + KEY_ID + " = " + id;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            tag = new Tag();
            tag.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            tag.setName(c.getString(c.getColumnIndex(KEY_TAG_NAME)));
        }
        c.close();
        return tag;
    }

    public List<Tag> getAllTags() {
        List<Tag> tags = new ArrayList<Tag>();
        // No ORDER BY is given, so callers must not rely on the list being sorted by id or by
        // name.
        String selectQuery = "SELECT  * FROM " + TABLE_TAG;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Tag tag = new Tag();
                tag.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                tag.setName(c.getString(c.getColumnIndex(KEY_TAG_NAME)));
                tags.add(tag);
            } while (c.moveToNext());
        }
        c.close();
        return tags;
    }

    public int updateTag(Tag tag) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TAG_NAME, tag.getName());
        // Changes only the name of the row whose id matches and returns the number of rows
        // changed, which is 0 when the id is not stored.
        return db.update(TABLE_TAG, values, KEY_ID + " = ?",
                new String[]{String.valueOf(tag.getId())});
    }

    public void deleteTag(Tag tag) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.delete(TABLE_TAG, KEY_ID + " = ?",
                new String[]{String.valueOf(tag.getId())});
    }
    /**
     * Looks the id up with getTag, then inserts when nothing was found and updates otherwise; the
     * lookup and the write are two separate calls.
     */
    public void merge(Tag tag) {
        if (getTag(tag.getId()) == null) {
            createTag(tag);
        } else {
            updateTag(tag);
        }
    }
}
