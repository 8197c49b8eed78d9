/*
 * Persists a tree of topics in the topic SQLite table, where each row points to its parent through
 * parent_id, and answers queries over that tree. Rows are written by merge, which checks with
 * getTopic and then calls createTopic or the private updateTopic. They are read back by id, all at
 * once, or as the children of one parent sorted by name. Two static helpers walk the tree
 * recursively through a TopicDao: one goes down through getChildTopics to find entries via an
 * EntryTopicDao, the other goes up through parent ids to find an icon name.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Topic;

public class TopicDao {

    // Table name
    private static final String TABLE_TOPIC = "topic";

    // Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_NAME = "topic_name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PARENT_ID = "parent_id";
    private static final String KEY_HAS_SEE_ALL_ENTRIES = "has_see_all_entries";
    private static final String KEY_CSS_CLASS_NAME = "css_class_name";
    private static final String KEY_NUMBER_OF_DESCENDANT_ENTRIES = "descendants";
    private static final String KEY_ORDER_NUMBER = "order_number";

    DatabaseHelper dbh;

    /**
     * id is declared LONG, so it is not an alias of SQLite's rowid and each insert must carry an
     * explicit id; has_see_all_entries has BOOLEAN type but holds the 1 or 0 that a Boolean in
     * ContentValues is bound as.
     */
    private static final String CREATE_TABLE_TOPIC = "CREATE TABLE " + TABLE_TOPIC + "("
            + KEY_ID + " LONG PRIMARY KEY,"
            + KEY_TOPIC_NAME + " TEXT,"
            + KEY_TYPE + " TEXT,"
            + KEY_PARENT_ID + " LONG,"
            + KEY_HAS_SEE_ALL_ENTRIES + " BOOLEAN,"
            + KEY_DESCRIPTION + " TEXT,"
            + KEY_CSS_CLASS_NAME + " TEXT,"
            + KEY_NUMBER_OF_DESCENDANT_ENTRIES + " INTEGER,"
            + KEY_ORDER_NUMBER + " INTEGER" + " )";

    public TopicDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    // ------------------------ "topic" table methods ----------------//

    public void createTopic(Topic topic) {

        SQLiteDatabase db = this.dbh.getWritableDatabase();

        // The parent id and order number are stored as given; a topic whose parent id is 0 or NULL
        // counts as a root in getNonRootTopicSize.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, topic.getId());
        values.put(KEY_TOPIC_NAME, topic.getName());
        values.put(KEY_TYPE, topic.getType());
        values.put(KEY_PARENT_ID, topic.getParentCategoryId());
        values.put(KEY_HAS_SEE_ALL_ENTRIES, topic.isHasSeeAllEntries());
        values.put(KEY_DESCRIPTION, topic.getDescription());
        values.put(KEY_CSS_CLASS_NAME, topic.getCssClassName());
        values.put(KEY_ORDER_NUMBER, topic.getOrder());
        // insert topic record
        db.insert(TABLE_TOPIC, null, values);
    }

    public Topic getTopic(long id) {
        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC + " WHERE "
                + KEY_ID + " = " + id;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        Topic topic = null;
        if (c.moveToFirst()) {
            topic = new Topic();
            topic.setId(c.getLong(c.getColumnIndex(KEY_ID)));
            topic.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
            topic.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
            topic.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
            // The flag was stored as 1 or 0, so testing the int for greater than zero turns 1 back
            // into true and 0 into false.
            topic.setHasSeeAllEntries(c.getInt(c.getColumnIndex(KEY_HAS_SEE_ALL_ENTRIES)) > 0);
            topic.setCssClassName(c.getString(c.getColumnIndex(KEY_CSS_CLASS_NAME)));
            topic.setParentCategoryId(c.getLong(c.getColumnIndex(KEY_PARENT_ID)));
            topic.setOrder(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
        }
        c.close();
        return topic;
    }

    public List<Topic> getAllTopics() {
        List<Topic> topics = new ArrayList<Topic>();
        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Topic topic = new Topic();
                topic.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                topic.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
                topic.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
                topic.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                topic.setHasSeeAllEntries(c.getInt(c.getColumnIndex(KEY_HAS_SEE_ALL_ENTRIES)) > 0);
                topic.setCssClassName(c.getString(c.getColumnIndex(KEY_CSS_CLASS_NAME)));
                topic.setParentCategoryId(c.getLong(c.getColumnIndex(KEY_PARENT_ID)));
                topic.setOrder(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
                topics.add(topic);
            } while (c.moveToNext());
        }
        c.close();
        return topics;
    }

    public long getNonRootTopicSize() {
        // Root topics are those with no parent or with parent 0, so rows with parents 0, 0, 3 and
        // 3 give a count of 2. COUNT(*) returns one row even on an empty table, so moveToFirst and
        // getInt(0) always have a row to read.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_TOPIC + " WHERE " + KEY_PARENT_ID + " IS NOT NULL AND " + KEY_PARENT_ID + " != 0" ;
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(countQuery, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public void deleteTopic(Topic topic) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.delete(TABLE_TOPIC, KEY_ID + " = ?",
                new String[]{String.valueOf(topic.getId())});
    }

    public void merge(Topic topic) {
        // Updates when getTopic finds the id and inserts otherwise; only the insert path writes
        // the id column, because updateTopic matches rows on it rather than setting it.
        if (getTopic(topic.getId()) == null) {
            createTopic(topic);
        } else {
            updateTopic(topic);
        }
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this id; merge does not use
     * the value.
     */
    private int updateTopic(Topic topic) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TOPIC_NAME, topic.getName());
        values.put(KEY_TYPE, topic.getType());
        values.put(KEY_PARENT_ID, topic.getParentCategoryId());
        values.put(KEY_HAS_SEE_ALL_ENTRIES, topic.isHasSeeAllEntries());
        values.put(KEY_DESCRIPTION, topic.getDescription());
        values.put(KEY_CSS_CLASS_NAME, topic.getCssClassName());
        values.put(KEY_ORDER_NUMBER, topic.getOrder());
        // updating row
        return db.update(TABLE_TOPIC, values, KEY_ID + " = ?",
                new String[]{String.valueOf(topic.getId())});
    }

    public void createTable(SQLiteDatabase db) {
        //creating required tables
        db.execSQL(CREATE_TABLE_TOPIC);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPIC);
    }

    public List<Topic> getChildTopics(long topicId) {
        List<Topic> childTopics = new ArrayList<>();
        // Matches parent_id exactly, so getChildTopics(0) lists topics stored with parent 0 but
        // not those with a NULL parent; results are sorted by name, not by the order column.
        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC + " WHERE "
                + KEY_PARENT_ID + "=" + String.valueOf(topicId) + " ORDER BY " + KEY_TOPIC_NAME;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Topic topic = new Topic();
                topic.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                topic.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
                topic.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
                topic.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                topic.setHasSeeAllEntries(c.getInt(c.getColumnIndex(KEY_HAS_SEE_ALL_ENTRIES)) > 0);
                topic.setCssClassName(c.getString(c.getColumnIndex(KEY_CSS_CLASS_NAME)));
                topic.setParentCategoryId(c.getLong(c.getColumnIndex(KEY_PARENT_ID)));
                topic.setOrder(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
                childTopics.add(topic);
            } while (c.moveToNext());
        }
        c.close();
        return childTopics;
    }

    /**
     * Depth-first search that returns true as soon as the topic itself has entries according to
     * entryTopicDao; otherwise it recurses into each child and stops at the first one that has
     * any. For example, topic 1 with no entries, child 2 with none and grandchild 3 with one entry
     * gives true after three lookups. topicId must name a stored topic, because the result of
     * getTopic is dereferenced at once.
     */
    public static boolean doesTopicContainAtLeastOneEntry(long topicId, TopicDao topicDao, EntryTopicDao entryTopicDao) {
        Topic topic = topicDao.getTopic(topicId);
        if (entryTopicDao.getNumberOfEntriesForTopic(topic.getId()) > 0) {
            return true;
        } else {
            for (Topic childTopic : topicDao.getChildTopics(topic.getId())) {
                if (doesTopicContainAtLeastOneEntry(childTopic.getId(), topicDao, entryTopicDao)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    public static String categoryIconName(long topicId, TopicDao topicDao) {
        Topic topic = topicDao.getTopic(topicId);
        // Falls back to the parent topic's icon when this topic has none
        String iconName = topic.getIconName();
        // Recurses up the parent chain until it finds a topic with a non-null icon name; a topic
        // without an icon whose parent has one returns the parent's icon. The walk relies on some
        // ancestor having an icon, because each step dereferences the topic loaded for the parent
        // id.
        return iconName == null ? categoryIconName(topic.getParentCategoryId(), topicDao) : iconName;
    }
}
