package org.telmerel.eh.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Topic;

/**
 * Process-wide SQLiteOpenHelper. Each DAO is created on first use and shares this one instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// Logcat tag
	private static final String LOG = "DatabaseHelper";

	// Database Version
	private static final int DATABASE_VERSION = 8;

	// Database Name
	private static final String DATABASE_NAME = "emergencyManual";

	private static DatabaseHelper instance = null;

    TagDao tagDao;
    TopicDao topicDao;
    EntryDao entryDao;
    EntryTagDao entryTagDao;
    EntryTopicDao entryTopicDao;
    EntryFieldDao entryFieldDao;
    EntryFieldImageDao entryFieldImageDao;
    EntryAttachmentDao entryAttachmentDao;
    AttachmentDao attachmentDao;
    BackpackDao backpackDao;
    UserDao userDao;
    StaticPageDao staticPageDao;
    
	/**
	 * Get a singleton instance of this class. Using this singleton makes
	 * thread-safe database accessing possible.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		// Synchronized so two threads cannot create two helpers. The context from the first call
		// is the one kept.
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	/**
	 * Singleton instance, use getHelper() instead
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The DAO getters pass the static instance, which is only set once the constructor returns.
	 * onCreate runs lazily on the first database open, after that point.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		getTagDao().createTable(db);
		getTopicDao().createTable(db);
		getEntryDao().createTable(db);
		getEntryTagDao().createTable(db);
		getEntryTopicDao().createTable(db);
		getEntryFieldDao().createTable(db);
		getEntryFieldImageDao().createTable(db);
		getEntryAttachmentDao().createTable(db);
		getAttachmentDao().createTable(db);
		getBackpackDao().createTable(db);
		getUserDao().createTable(db);
		getStaticPageDao().createTable(db);
	}

	/**
	 * Versions are ignored. Every upgrade drops all tables and recreates them empty, so all local
	 * data is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		getTopicDao().dropTable(db);
		getTagDao().dropTable(db);
		getEntryDao().dropTable(db);
		getEntryTagDao().dropTable(db);
		getEntryTopicDao().dropTable(db);
		getEntryFieldDao().dropTable(db);
		getEntryFieldImageDao().dropTable(db);
		getEntryAttachmentDao().dropTable(db);
		getAttachmentDao().dropTable(db);
		getBackpackDao().dropTable(db);
		getUserDao().dropTable(db);
		getStaticPageDao().dropTable(db);

		// create new tables
		onCreate(db);
	}
	
	
	
	/**
	 * Close database, do always if DB is no longer needed to avoid leaking.
	 */
	public void closeDB() {
		// Opens the database if it is closed, only to close it again.
		SQLiteDatabase db = getReadableDatabase();
	    if (db != null && db.isOpen())
	        db.close();
	}

	/**
	 * Get DAO for topics
	 * @return
	 */
	public TopicDao getTopicDao() {
		if (topicDao == null){
			topicDao = new TopicDao(instance);
		}
		return topicDao;
	}

	/**
	 * Get DAO for tags
	 * @return
	 */
	public TagDao getTagDao() {
		if (tagDao == null){
			tagDao = new TagDao(instance);
		}
		return tagDao;
	}

	/**
	 * Get DAO for Entries
	 * @return
	 */
	public EntryDao getEntryDao() {
		if (entryDao == null){
			entryDao = new EntryDao(instance);
		}
		return entryDao;
	}

	/**
	 * Get DAO for entry/tag mappings
	 * @return
	 */
	public EntryTagDao getEntryTagDao() {
		if (entryTagDao == null){
			entryTagDao = new EntryTagDao(instance);
		}
		return entryTagDao;
	}

	/**
	 * Get DAO for entry/topic mappings
	 * @return
	 */
	public EntryTopicDao getEntryTopicDao() {
		if (entryTopicDao == null){
			entryTopicDao = new EntryTopicDao(instance);
		}
		return entryTopicDao;
	}

	/**
	 * Get DAO for entryField
	 * @return
	 */
	public EntryFieldDao getEntryFieldDao() {
		if (entryFieldDao == null){
			entryFieldDao = new EntryFieldDao(instance);
		}
		return entryFieldDao;
	}

	/**
	 * Get DAO for entryImage
	 * @return
	 */
	public EntryFieldImageDao getEntryFieldImageDao() {
		if (entryFieldImageDao == null){
			entryFieldImageDao = new EntryFieldImageDao(instance);
		}
		return entryFieldImageDao;
	}

	/**
	 * Get DAO for entry/attachment mappings
	 * @return
	 */
	public EntryAttachmentDao getEntryAttachmentDao() {
		if (entryAttachmentDao == null){
			entryAttachmentDao = new EntryAttachmentDao(instance);
		}
		return entryAttachmentDao;
	}

	/**
	 * Get DAO for attachments
	 * @return
	 */
	public AttachmentDao getAttachmentDao() {
		if (attachmentDao == null){
			attachmentDao = new AttachmentDao(instance);
		}
		return attachmentDao;
	}

	/**
	 * Get DAO for backpacks
	 * @return
	 */
	public BackpackDao getBackpackDao() {
		if (backpackDao == null) {
			backpackDao = new BackpackDao(instance);
		}
		return backpackDao;
	}

	/**
	 * Get DAO for users
	 * @return
	 */
	public UserDao getUserDao() {
		if (userDao == null){
			userDao = new UserDao(instance);
		}
		return userDao;
	}
	
	/**
	 * Get DAO for static pages
	 * @return
	 */
	public StaticPageDao getStaticPageDao() {
		if (staticPageDao == null){
			staticPageDao = new StaticPageDao(instance);
		}
		return staticPageDao;
	}


	
	/**
	 * Returns the topics for the main menu of the emergency manual
	 * @param context
	 * @return List of topics
	 */
	public static List<Topic> getMainMenu(Context context) {
		List<Topic> menu = new ArrayList<Topic>();
		
		// The children of topic id 0 form the top level.
		for (Topic topic : getHelper(context).getTopicDao().getChildTopics(0)) {
			topic.setIcon(getIconResourceIdForTopic(topic, context));
			String drawableName = topic.getCssClassName().replace("-", "_");
			drawableName += "_background_small";
			// getIdentifier returns 0 when no drawable exists. Example: css class "health-care"
			// gives "health_care_background_small".
			int bgResId = context.getResources().getIdentifier(drawableName, "drawable", context.getString(R.string.app_id));
			topic.setBackground(bgResId);
			menu.add(topic);
		}
		
		// move the "frameworks" topic to the front
		adjustFrameworksTopicOrder(menu);
		
		return menu;
	}

	/**
	 * Get the resource name for the icon of the given topic
	 * 
	 * @param topic
	 * @return
	 */
	public static String getIconResourceNameForTopic(Topic topic) {
		// Example: css class "health-care" gives "icon_health_care". A null css class throws here.
		String drawable = "icon_" + topic.getCssClassName().replace("-", "_");
		return drawable;
	}

	public static int getIconResourceIdForTopic(Topic topic, Context context) {
		return context.getResources().getIdentifier(getIconResourceNameForTopic(topic), "drawable", context.getString(R.string.app_id));
	}
	
	/**
	 * Returns the topics for the navigation drawer. This list contains more
	 * than what is required for the Main Menu - it is a nested structure of
	 * topics, containing all categories and topics and their sub topics (if
	 * any).
	 * 
	 * @param context
	 * @return topics for the navigation drawer
	 */
	public static List<Topic> getNavigationDrawerTopics(Context context) {
		// Builds a tree from up to three levels of child topics. The order follows getChildTopics,
		// except that frameworks comes first.
		List<Topic> menu = new ArrayList<Topic>();
		DatabaseHelper dbh = getHelper(context);

		// check if booleans hasSeeAllEntries is set, set up drawer
		// topic in context with this boolean
		for (Topic topic : dbh.getTopicDao().getChildTopics(0)) {
			// calculate and set icon for topic, which is used in navigation
			// drawer
			String drawable = "icon_"
					+ topic.getCssClassName().replace("-", "_");
			topic.setIcon(context.getResources().getIdentifier(drawable,
					"drawable", context.getString(R.string.app_id)));

			// check if there are sub topics; if there are no subtopics,
			// this topic has its entries directly and is shown in navdrawer
			if (topic.getType().equals("childlessCategory")) {
				// add "See all entries" (SAE) only
				Topic sae = new Topic();
				// The "See all entries" item reuses the topic's id, so picking it opens that
				// topic.
				sae.setId(topic.getId());
				sae.setName("See all entries");
				topic.addChildTopic(sae);
			} else {
				// category list full of sub topics
				for (Topic childTopic : dbh.getTopicDao().getChildTopics(
						topic.getId())) {
					// add type from parent: for entries, which belong directly
					// to sub topic, but do not need to be there, this allows to
					// identify where to
					// display them in drawer if there are no sub topics
					childTopic.setType(topic.getType());
					topic.addChildTopic(childTopic);
					if (childTopic.isHasSeeAllEntries()) {
						// add "See all entries" (SAE) option to this topic
						Topic sae = new Topic();
						sae.setId(childTopic.getId());
						sae.setName("See all entries");
						topic.addChildTopic(sae);
					}
					if (topic.getType().equals("subcategoryHeader")) {
						// add entries directly under subcategory title to sub topic list
						for (Topic childChildTopic : dbh.getTopicDao().getChildTopics(childTopic.getId())) {
							// Grandchildren are added flat into the parent's list, right after the
							// child and its "See all entries" item.
							topic.addChildTopic(childChildTopic);
						}
					}
				}
			}
			menu.add(topic);
		}
		
		// move the "frameworks" topic to the front
		adjustFrameworksTopicOrder(menu);
		
		return menu;
	}

	/**
	 * Search for the given query in the content database
	 * 
	 * @param query
	 * @return list of entries that match the query
	 */
	public List<Entry> search(String query) {
		return this.getEntryDao().findEntries(query);
	}
	
	/**
	 * Copies the database file to the external storage root under the same name, overwriting any
	 * earlier copy. The source path is fixed to this package. Any exception is swallowed, so
	 * failures leave no trace.
	 */
	public void copyDB()
	{
	    try {
	        File sd = Environment.getExternalStorageDirectory();
	        File data = Environment.getDataDirectory();

	        if (sd.canWrite()) {
	            String  currentDBPath = "//data//org.telmerel.eh//databases//emergencyManual";
	            String backupDBPath  = "emergencyManual";
	            File currentDB = new File(data, currentDBPath);
	            File backupDB = new File(sd, backupDBPath);

	            if (currentDB.exists()) {
	                try (FileChannel src = new FileInputStream(currentDB).getChannel();
	                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
	                    dst.transferFrom(src, 0, src.size());
	                }
	            }
	        }
	    } catch (Exception e) {

	    }
	}
	
	/**
	 * Moves the topic with the css class name "frameworks" (if present) to the
	 * front of the list.
	 * @param topics
	 */
	private static void adjustFrameworksTopicOrder(List<Topic> topics) {
		// Only the first "frameworks" topic moves, and the others keep their order.
		Topic frameworksTopic = null;
		for (Topic topic : topics) {
			String cssClassName = topic.getCssClassName();
			if (cssClassName != null && cssClassName.equals("frameworks")) {
				frameworksTopic = topic;
				// Removing inside the for-each works only because the loop breaks right after.
				// Continuing the loop would throw ConcurrentModificationException.
				topics.remove(topic);
				break;
			}
		}
		if (frameworksTopic != null) {
			topics.add(0, frameworksTopic);
		}
	}
}
