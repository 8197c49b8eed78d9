/*
 * Manages the entry_topic link table that ties entries to topics, and answers queries across it by
 * joining with the entry and topic tables. createEntryTopic adds one link and deleteTopicsForEntry
 * removes all links of an entry. The read methods turn links into Topic objects, Entry objects or
 * a count. otherEntriesInParentTopic builds on getEntriesForTopic to list the other entries in a
 * topic.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Topic;

public class EntryTopicDao {

    /**
     * Shared helper that supplies the database connections and the sibling DAOs.
     */
    DatabaseHelper dbh;

    public EntryTopicDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    private static final String TABLE_ENTRY_TOPIC = "entry_topic";
    private static final String TABLE_ENTRY = "entry";
    private static final String TABLE_TOPIC = "topic";

    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_ID = "topic_id";
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_OVERVIEW = "overview";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TOPIC_NAME = "topic_name";
    private static final String KEY_PROTECTED = "protected";

    /**
     * The UNIQUE constraint lets each entry–topic pair be stored at most once; createEntryTopic
     * relies on it to skip repeated links.
     */
    private static final String CREATE_TABLE_ENTRY_TOPIC = "CREATE TABLE " + TABLE_ENTRY_TOPIC
            + "(" + KEY_ID + " LONG PRIMARY KEY,"
            + KEY_ENTRY_ID + " LONG," +
            KEY_TOPIC_ID + " LONG "
            + ",CONSTRAINT " + "UNQ_ENTRY_TOPIC" + " UNIQUE (entry_id, topic_id)"
            + ")";

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY_TOPIC);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_TOPIC);
    }

    /**
     * Create entry to topic linking
     * @param entryId;
     * @param topic;
     * @return id
     */
    public long createEntryTopic(long entryId, Topic topic) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entryId);
        values.put(KEY_TOPIC_ID, topic.getId());

        // With CONFLICT_IGNORE, a pair that is already linked is skipped without an error, so
        // linking the same entry and topic twice leaves one row.
        return db.insertWithOnConflict(TABLE_ENTRY_TOPIC, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Get topics for entry
     * @param entryId;
     * @return list of topics
     */
    public List<Topic> getTopicsForEntry(long entryId) {
        List<Topic> topics = new ArrayList<>();

        // Topics are reached through the link table. Only id and topic_name are read into each
        // Topic, and row order is whatever the join yields.
        String selectQuery = "SELECT  t.* FROM topic t, entry_topic et "
                + "WHERE et.entry_id = " + entryId + " AND t.id = et.topic_id";

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Topic t = new Topic();
                t.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                t.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
                topics.add(t);
            } while (c.moveToNext());
        }
        c.close();

        return topics;
    }

    /**
     * Delete topics for entry
     * @param entry The entry to delete topic associations for
     */
    public void deleteTopicsForEntry(Entry entry) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        // Removes only the link rows; the topics and the entry row are left untouched.
        db.delete(TABLE_ENTRY_TOPIC, KEY_ENTRY_ID + " = ?",
                new String[]{String.valueOf(entry.getId())});
    }


    /**
     * getting entries for topic
     * @param topicId Id of topic to get entries for
     * @return List of entries
     * */
    public List<Entry> getEntriesForTopic(long topicId) {

        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery = "SELECT  e.* FROM entry e, entry_topic et "
                + "WHERE et.topic_id = " + topicId + " AND et.entry_id = e.id";
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // Entries come back with title, version, protected flag, fields and overview, but without
        // tags, topics or attachments; fields cost one extra query per entry.
        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                e.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
                e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                e.setFields(this.dbh.getEntryFieldDao().getEntryFields(e.getId()));
                e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                entries.add(e);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }

    /**
     * How many entries exist for topic.
     * @param topicId Id of topic to count entries for
     * @return Number of entries
     * */
    public int getNumberOfEntriesForTopic(long topicId) {
        int count = 0;

        // The join with entry means links whose entry row no longer exists are not counted; a
        // topic with no links yields 0.
        String query = "SELECT COUNT(*) AS cnt FROM entry e, entry_topic et WHERE et.topic_id = " + topicId + " AND et.entry_id = e.id";
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("cnt"));
        }
        cursor.close();

        return count;
    }

    /**
     * Other entries from the entry's parent topic
     * Returns null when parentTopicId is -1
     * @return List of entries
     */
    @Nullable
    public static List<Entry> otherEntriesInParentTopic(long entryId, long parentTopicId, DatabaseHelper dbh) {
        List<Entry> entries = null;
        // A parentTopicId of -1 yields null, while a real topic with no other entries yields an
        // empty list. The entry itself is filtered out by id; for example, topic entries 3, 5 and
        // 8 with entryId 5 give 3 and 8.
        if (parentTopicId != -1) {
            entries = new ArrayList<>();

            EntryTopicDao entryTopicDao = dbh.getEntryTopicDao();
            List<Entry> otherEntries = entryTopicDao.getEntriesForTopic(parentTopicId);
            for (Entry otherEntry: otherEntries) {
                if (otherEntry.getId() != entryId) {
                    entries.add(otherEntry);
                }
            }
        }

        return entries;
    }
}
