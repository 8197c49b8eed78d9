/*
 * Stores entries in the entry table and assembles them with their fields, tags, topics and
 * attachments, which sibling DAOs keep and which come from the shared DatabaseHelper. createEntry
 * writes the child rows first and the entry row last; getEntry reads everything back. The list and
 * search methods each load a narrower set of columns and children. mergeEntry either inserts a new
 * entry or replaces a stored one, and it reuses attachment records through updateEntryAttachments
 * so that matched attachments keep their id, hash, local path and access flags. deleteEntry
 * removes link rows, downloaded pdf and epub files, and then the entry row.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;

/**
 * Entry method and table interface
 */
public class EntryDao {

    /**
     * Shared helper that supplies the database connections and every sibling DAO this class hands
     * child rows to.
     */
    DatabaseHelper dbh;

    public EntryDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    private static final String TABLE_ENTRY = "entry";
    private static final String TABLE_ENTRY_TAG = "entry_tag";
    private static final String TABLE_TAG = "tag";
    private static final String TABLE_FIELD = "field";
    private static final String TABLE_ENTRY_TOPIC = "entry_topic";
    private static final String TABLE_TOPIC = "topic";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_STRUCTURE = "structure";
    private static final String KEY_OVERVIEW = "overview";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TAG_ID = "tag_id";
    private static final String KEY_TAG_NAME = "tag_name";
    private static final String KEY_PROTECTED = "protected";
    private static final String KEY_TOPIC_ID = "topic_id";
    private static final String KEY_TOPIC_NAME = "topic_name";
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_VALUE = "value";
    private static final String KEY_ATTACHMENTS_TITLE = "attachments_title";


    /**
     * The id column is filled by createEntry from the entry's own id, not generated. protected
     * holds the 1 or 0 written by createEntry and reads back as true for any value above zero.
     * structure holds the string form of the entry's structure.
     */
    private static final String CREATE_TABLE_ENTRY = "CREATE TABLE " + TABLE_ENTRY + "("
            + KEY_ID + " LONG PRIMARY KEY,"
            + KEY_TITLE + " TEXT, "
            + KEY_STRUCTURE + " TEXT, "
            + KEY_VERSION + " TEXT, "
            + KEY_OVERVIEW + " TEXT, "
            + KEY_PROTECTED + " BOOLEAN, "
            + KEY_ATTACHMENTS_TITLE  + " TEXT "
            + ")";


    /**
     * Runs a plain CREATE TABLE on the given connection, which fails if the table already exists,
     * so dropTable must run first when rebuilding.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
    }

    /**
     * Enter new entry into db
     * @param entry The entry object
     */
    public void createEntry(Entry entry) {
        // Fields, tags, topics and attachments are all written under entry.getId() before the
        // entry row is inserted, so the entry must already carry its final id.
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, entry.getId());
        values.put(KEY_TITLE, entry.getTitle());
        values.put(KEY_STRUCTURE, entry.getStructure().toString());
        values.put(KEY_VERSION, entry.getVersion());
        values.put(KEY_PROTECTED, entry.isPasswordProtected() ? 1 : 0);

        // Each field's order number is overwritten with its list position, on the caller's own
        // field objects; for example, the third field gets 2.
        for (int i = 0; i < entry.getFields().size(); i++) {
            EntryField f = entry.getFields().get(i);
            f.setOrderNumber(i);
            dbh.getEntryFieldDao().createEntryField(entry.getId(), f);
        }

        values.put(KEY_OVERVIEW, entry.generateOverview());

        for (Tag tag : entry.getTags()) {
            dbh.getEntryTagDao().createEntryTag(entry.getId(), tag);
        }

        for (Topic topic: entry.getTopics()) {
            dbh.getEntryTopicDao().createEntryTopic(entry.getId(), topic);
        }

        values.put(KEY_ATTACHMENTS_TITLE, entry.getAttachmentsTitle());
        for (int i = 0; i < entry.getAttachments().size(); i++) {
            Attachment a = entry.getAttachments().get(i);
            a.setOrderNumber(i);
            // The -1 id argument creates a fresh attachment record; updateEntryAttachments passes
            // a stored id here instead, to reuse an existing record.
            dbh.getEntryAttachmentDao().createAttachment(entry.getId(), a, -1);
        }

        // insert row
        db.insert(TABLE_ENTRY, null, values);
    }

    /**
     * Get single entry by id
     * @param id to get
     * @return the entry
     */
    public Entry getEntry(long id) {

        // id is the primary key, so at most one row comes back; when none matches, the cursor is
        // empty and null is returned.
        String selectQuery = "SELECT  * FROM " + TABLE_ENTRY + " WHERE "
                + KEY_ID + " = " + id;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        Entry e = null;

        EntryTagDao entryTagDao = this.dbh.getEntryTagDao();
        EntryTopicDao entryTopicDao = this.dbh.getEntryTopicDao();
        EntryFieldDao entryFieldDao = this.dbh.getEntryFieldDao();
        EntryAttachmentDao entryAttachmentDao = this.dbh.getEntryAttachmentDao();
        BackpackDao backpackDao = this.dbh.getBackpackDao();

        // Unlike the list methods, this fills every stored column plus fields, tags, topics,
        // attachments and the backpack flag, each through its own query keyed by the entry id.
        if (c.moveToFirst()) {
            e = new Entry();
            e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
            e.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));
            e.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
            e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
            e.setFields(entryFieldDao.getEntryFields(e.getId()));
            e.setTags(entryTagDao.getTagsForEntry(e.getId()));
            e.setTopics(entryTopicDao.getTopicsForEntry(e.getId()));
            e.setAttachmentsTitle(c.getString(c.getColumnIndex(KEY_ATTACHMENTS_TITLE)));
            e.setAttachments(entryAttachmentDao.getAttachmentsForEntry(e.getId()));
            e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
            e.setInBackpack(backpackDao.isEntryInBackpack(e.getId()));
        }
        c.close();
        return e;
    }

    public void deleteEntry(Entry entry, Context applicationContext) {
        dbh.getEntryTagDao().deleteTagsForEntry(entry);
        dbh.getEntryTopicDao().deleteTopicsForEntry(entry);
        dbh.getEntryFieldDao().deleteFieldsForEntry(entry);
        dbh.getEntryAttachmentDao().deleteAttachmentsForEntry(entry);

        //delete any downloaded documents
        String [] formats = new String[]{"pdf", "epub"};

        // Downloaded copies are found by entry id and format. For example, entry 42 maps to
        // <external storage>/<root_folder string>/pdf/42.pdf and to the matching epub path; a file
        // that is absent is skipped.
        for (String format : formats) {
            String fileName = entry.getId() + "." + format;
            String folderName = Environment.getExternalStorageDirectory() + File.separator
                    + applicationContext.getString(R.string.root_folder)
                    + File.separator + format;

            File file = new File(folderName, fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.delete(TABLE_ENTRY, KEY_ID + " = ?",
                new String[]{String.valueOf(entry.getId())});
    }

    /**
     * getting all entries
     * */
    public List<Entry> getAllEntries() {

        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery = "SELECT  * FROM " + TABLE_ENTRY;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // Each row gets title, version, protected flag, overview, attachments title, fields, tags
        // and topics, and costs three extra queries. Structure, attachments and the backpack flag
        // are left unset.
        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                e.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
                e.setFields(this.dbh.getEntryFieldDao().getEntryFields(e.getId()));
                e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                e.setTags(this.dbh.getEntryTagDao().getTagsForEntry(e.getId()));
                e.setTopics(this.dbh.getEntryTopicDao().getTopicsForEntry(e.getId()));
                e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                e.setAttachmentsTitle(c.getString(c.getColumnIndex(KEY_ATTACHMENTS_TITLE)));
                entries.add(e);
            } while (c.moveToNext());
        }
        c.close();

        return entries;
    }

    /**
     * Get all entry ids and their versions
     * */
    public List<Entry> getAllEntryIdsAndVersions() {
        // Only the id and version columns are read, so every other property of the returned
        // entries keeps its default.
        List<Entry> entries = new ArrayList<Entry>();
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c =
                db.query(TABLE_ENTRY, new String[]{KEY_ID, KEY_VERSION}, null, null,
                        null, null, null);

        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                e.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
                entries.add(e);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }

    /**
     * merge/update new entry into db
     * @param entry The entry object
     */
    public void mergeEntry(Entry entry) {

        // getEntry loads the full entry with all its child rows only to test whether it exists.
        // For an entry that is already stored, its attachment records are refreshed in place;
        // the entry row, fields, tags and topic links are replaced.
        Entry fromDb = this.dbh.getEntryDao().getEntry(entry.getId());
        // A null result means no row has this id, so the entry is inserted as given, attachments
        // included.
        if (fromDb == null) {
            createEntry(entry);
        } else {
            // Attachments are reconciled before any deletion, because updateEntryAttachments
            // compares the incoming list with the records currently stored under this id.
            updateEntryAttachments(entry);
            dbh.getEntryFieldDao().deleteFieldsForEntry(entry);
            dbh.getEntryTagDao().deleteTagsForEntry(entry);
            dbh.getEntryTopicDao().deleteTopicsForEntry(entry);
            this.dbh.getWritableDatabase().delete(TABLE_ENTRY, KEY_ID + " = ?", new String[]{String.valueOf(entry.getId())});
            List<Attachment> attachments = entry.getAttachments();
            // The list is emptied for the createEntry call because updateEntryAttachments has
            // already written every attachment, and createEntry would add each one again with id
            // -1. The original list is put back afterwards so the caller's entry keeps its
            // attachments.
            entry.setAttachments(new ArrayList<Attachment>());
            createEntry(entry);
            entry.setAttachments(attachments);
        }

    }

    /**
     * When updating an entry, need to update properly existing attachment records
     * @param entry The entry with new updated attachments
     *
     */
    public void updateEntryAttachments(Entry entry) {

        EntryAttachmentDao entryAttachmentDao = this.dbh.getEntryAttachmentDao();

        //delete attachment records for this entry in db that have no matching attachment url in the new entry
        List<Attachment> attachmentsInDb = entryAttachmentDao.getAttachmentsForEntry(entry.getId());
        List<Attachment> attachmentsInNewEntry = entry.getAttachments();
        List<Attachment> attachmentsToDelete = new ArrayList<>();

        //find the attachments in the new entry that already existed in the old entry
        //we need to replace these new entries with existing entries to maintain
        //the record (e.g. maintain pdf hash and local pdf path, accessible state, etc.)
        //an incoming attachment that matches none is created as new (-1)
        for (Attachment attachmentInNewEntry: attachmentsInNewEntry) {
            // Every incoming id is reset to -1 first, so only a URL match below can give an
            // incoming attachment a stored id.
            attachmentInNewEntry.setId(-1);
        }
        for (Attachment attachmentInDb: attachmentsInDb) {
            boolean found = false;
            // The inner loop does not stop at a match. Every incoming attachment with this URL
            // receives this record's id and state, and if two stored records share a URL, the
            // later one wins.
            for (Attachment attachmentInNewEntry: attachmentsInNewEntry) {

                // A null URL never matches, so a stored record without a URL is always deleted and
                // an incoming one without a URL is always created new.
                if (attachmentInDb.getUrl() != null && attachmentInNewEntry.getUrl() != null
                        && attachmentInDb.getUrl().equals(attachmentInNewEntry.getUrl())) {
                    found = true;
                    attachmentInNewEntry.setId(attachmentInDb.getId());
                    //replace with existing attachment to avoid duplication
                    attachmentInNewEntry.setProtected(attachmentInDb.isProtected());
                    attachmentInNewEntry.setAccessible(attachmentInDb.isAccessible());
                    attachmentInNewEntry.setHash(attachmentInDb.getHash());
                    attachmentInNewEntry.setLocalPath(attachmentInDb.getLocalPath());
                }
            }

            if (!found) {
                attachmentsToDelete.add(attachmentInDb);
            }
        }

        // Only the unmatched stored records are removed; matched ones go on, with their existing
        // ids, to createAttachment below.
        entryAttachmentDao.deleteAttachmentsForEntry(entry.getId(), attachmentsToDelete);

        //now create/replace the remaining records
        for (int i = 0; i < attachmentsInNewEntry.size(); i++) {
            // The order number becomes the position in the new list, and each attachment is
            // written with its matched id, or with -1 when it is new.
            Attachment attachment = entry.getAttachments().get(i);
            attachment.setOrderNumber(i);
            dbh.getEntryAttachmentDao().createAttachment(entry.getId(), attachment, attachment.getId());
        }
    }

    /**
     *  Run full text search over field, title tags.
     * @param str The query search string
     * @return The list of matches
     */
    public List<Entry> findEntriesOld(String str) {
        List<Entry> entries = new ArrayList<Entry>();
        // The search text is wrapped in % wildcards. For example, "tea" becomes "%tea%" and
        // matches the title "Green Tea" under NOCASE; any % or _ inside the text also acts as a
        // LIKE wildcard.
        String pattern = "%" + str + "%";
        // UNION joins the title, tag-name and field-value searches and drops duplicate rows, so an
        // entry matched in several ways appears once. The same pattern is bound to all three
        // placeholders.
        String selectQuery = "SELECT DISTINCT * FROM ( "
                + "SELECT  * FROM " + TABLE_ENTRY + " WHERE "
                + KEY_TITLE + " LIKE ? COLLATE NOCASE UNION "
                + "SELECT DISTINCT e.* "
                + "FROM entry e, entry_tag et, tag t "
                + "WHERE et.entry_id = e.id AND et.tag_id = t.id AND t.tag_name LIKE ? COLLATE NOCASE UNION "
                + "SELECT e.*  FROM entry e, field ef  WHERE e.id = ef.entry_id AND ef.value LIKE ? COLLATE NOCASE"
                + ")";

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{pattern, pattern, pattern});

        // Only summary data is loaded here (title, protected flag, tags, topics and overview);
        // fields and attachments stay unset.
        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                e.setTags(this.dbh.getEntryTagDao().getTagsForEntry(e.getId()));
                e.setTopics(this.dbh.getEntryTopicDao().getTopicsForEntry(e.getId()));
                e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                entries.add(e);
            } while (c.moveToNext());
        }
        c.close();

        return entries;
    }


    /**
     *  Run full text search over field, title tags.
     * @param str The query search string
     * @return The list of matches
     */
    public List<Entry> findEntries(String str) {

        List<Entry> entries = new ArrayList<Entry>();

        // Running the three searches one after another keeps the results grouped: title matches
        // first, then tag matches, then field matches.
        List<String> queries = new ArrayList<String>();
        String pattern = "%" + str + "%";

        queries.add("SELECT  * FROM " + TABLE_ENTRY + " WHERE "
                + KEY_TITLE + " LIKE ? COLLATE NOCASE");

        queries.add("SELECT DISTINCT e.* "
                + "FROM entry e, entry_tag et, tag t "
                + "WHERE et.entry_id = e.id AND et.tag_id = t.id AND t.tag_name LIKE ? COLLATE NOCASE");

        // An entry comes back once for each matching field row, so repeats within this query are
        // also dropped by the contains check below.
        queries.add("SELECT e.*  FROM entry e, field ef  WHERE e.id = ef.entry_id AND ef.value LIKE ? COLLATE NOCASE");

        SQLiteDatabase db = this.dbh.getReadableDatabase();

        for (String selectQuery : queries) {
            Cursor c = db.rawQuery(selectQuery, new String[]{pattern});

            if (c.moveToFirst()) {
                do {
                    Entry e = new Entry();
                    e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    // At this point e carries only its id, and contains compares it with earlier
                    // results through Entry.equals. The other columns and the tag and topic
                    // queries are spent only on entries that are kept.
                    if (!entries.contains(e)) {
                        e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                        e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                        e.setTags(this.dbh.getEntryTagDao().getTagsForEntry(e.getId()));
                        e.setTopics(this.dbh.getEntryTopicDao().getTopicsForEntry(e.getId()));
                        e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                        e.setAttachmentsTitle(c.getString(c.getColumnIndex(KEY_ATTACHMENTS_TITLE)));
                        entries.add(e);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return entries;
    }



    /**
     * getting entries linked to tag
     * @param tagId Id of tag to get linked entries for
     * @return List of entries
     * */
    public List<Entry> getEntriesForTag(long tagId) {

        List<Entry> entries = new ArrayList<Entry>();
        // The tag id is matched through entry_tag. The loaded entries carry title, protected flag,
        // tags, topics, overview and attachments title, but no fields.
        String selectQuery = "SELECT  e.* FROM entry e, entry_tag et "
                + "WHERE et.tag_id = " + tagId + " AND e.id = et.entry_id";

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                e.setTags(this.dbh.getEntryTagDao().getTagsForEntry(e.getId()));
                e.setTopics(this.dbh.getEntryTopicDao().getTopicsForEntry(e.getId()));
                e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                e.setAttachmentsTitle(c.getString(c.getColumnIndex(KEY_ATTACHMENTS_TITLE)));
                entries.add(e);
            } while (c.moveToNext());
        }
        c.close();

        return entries;
    }

    /**
     * getting password-protected entries
     * */
    public List<Entry> getProtectedEntries() {

        List<Entry> entries = new ArrayList<Entry>();
        // Only the id column is selected, so the returned entries carry nothing but their ids.
        String selectQuery = "SELECT id FROM entry WHERE " + KEY_PROTECTED + " > 0";

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                e.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                entries.add(e);
            } while (c.moveToNext());
        }
        c.close();

        return entries;
    }

    /**
     * Use this only for categories, not subcategories, to display the corresponding categories icon
     * In case the entry belongs to multiple parent categories, it returns the icon name of one of it
     * @return Icon name for the first topic of the entry, or null if the entry has no topics
     */
    @Nullable
    public static String entryParentCategoryIconName(long entryId, DatabaseHelper dbh,  EntryDao entryDao) {
        String iconName = null;

        TopicDao topicDao = dbh.getTopicDao();
        Entry entry = entryDao.getEntry(entryId);
        List<Topic> topics = entry.getTopics();
        // The break keeps the first topic returned by the topic join, which has no ORDER BY; the
        // icon name itself comes from TopicDao.categoryIconName.
        for (Topic topic: topics) {
            iconName = TopicDao.categoryIconName(topic.getId(), topicDao);
            break;
        }

        return iconName;
    }


    /**
     * In case the entry belongs to multiple topics, it returns the id of one of them
     * @return Id of the first topic linked to the entry, or 0 if there is none
     */
    public static long entryParentTopicId(long entryId, DatabaseHelper dbh) {
        EntryDao entryDao = dbh.getEntryDao();
        Entry entry = entryDao.getEntry(entryId);
        List<Topic> topics = entry.getTopics();
        long id = 0;
        // The same first-topic rule as entryParentCategoryIconName applies, and id stays 0 when
        // the entry has no topics.
        for (Topic topic: topics) {
            id = topic.getId();
            break;
        }

        return id;
    }
}
