/*
 * Keeps a many-to-many join between entries and tags. createEntryTag writes the tag through the
 * tag DAO and then the link, getTagsForEntry joins back to the tag table, and deleteTagsForEntry
 * clears one entry's links.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Tag;

/**
 * Links entries to tags through the entry_tag table. The tags themselves are kept in the tag
 * table, where search finds them by name.
 */
public class EntryTagDao {

    DatabaseHelper dbh;

    public EntryTagDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    private static final String TABLE_ENTRY_TAG = "entry_tag";

    /**
     * KEY_ID and KEY_TAG_NAME name columns of the tag table, read from the join in
     * getTagsForEntry; entry_tag itself has only entry_id and tag_id.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_TAG_ID = "tag_id";
    private static final String KEY_TAG_NAME = "tag_name";

    /**
     * The UNIQUE pair stops the same entry and tag from being linked twice.
     */
    private static final String CREATE_TABLE_ENTRY_TAG = "CREATE TABLE " + TABLE_ENTRY_TAG
            + "(" + KEY_ENTRY_ID + " LONG," + KEY_TAG_ID + " LONG,"
            + " UNIQUE (" + KEY_ENTRY_ID + ", " + KEY_TAG_ID + "))";

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY_TAG);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_TAG);
    }

    /**
     * Stores the tag (or its new name) and links it to the entry.
     */
    public void createEntryTag(long entryId, Tag tag) {
        // Merging first makes sure the tag row exists with this name before the link points at it.
        dbh.getTagDao().merge(tag);

        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entryId);
        values.put(KEY_TAG_ID, tag.getId());
        // With CONFLICT_IGNORE, a repeated pair of entry and tag is skipped silently instead of
        // failing.
        db.insertWithOnConflict(TABLE_ENTRY_TAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<Tag> getTagsForEntry(long entryId) {
        List<Tag> tags = new ArrayList<Tag>();
        // Sorted by tag name; an entry without links gives an empty list.
        String selectQuery = "SELECT t.* FROM tag t, entry_tag et "
                + "WHERE et.entry_id = ? AND t.id = et.tag_id ORDER BY t.tag_name";

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(entryId)});
        if (c.moveToFirst()) {
            do {
                Tag t = new Tag();
                t.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                t.setName(c.getString(c.getColumnIndex(KEY_TAG_NAME)));
                tags.add(t);
            } while (c.moveToNext());
        }
        c.close();
        return tags;
    }

    public void deleteTagsForEntry(Entry entry) {
        // Only the links are removed; the tags stay in the tag table for other entries and for
        // search.
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.delete(TABLE_ENTRY_TAG, KEY_ENTRY_ID + " = ?",
                new String[]{String.valueOf(entry.getId())});
    }
}
