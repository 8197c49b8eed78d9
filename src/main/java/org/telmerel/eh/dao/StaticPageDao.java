/*
 * Stores named HTML pages in the static_page SQLite table and reads them back through the
 * DatabaseHelper given at construction. createTable and dropTable act on a database handle the
 * caller passes in, while the row methods open their own handle from the helper on each call. A
 * write replaces any row with the same id. A lookup by name returns one page or null, and the
 * listing returns every page ordered by id without its HTML.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.StaticPage;

public class StaticPageDao {
    private static final String TABLE_STATIC_PAGE = "static_page";
    // Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_HTML = "html";
    private List<StaticPage> staticPages;
    DatabaseHelper dbh;
    // Table create statements
    private static final String CREATE_TABLE_STATIC_PAGE = "CREATE TABLE " + TABLE_STATIC_PAGE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT," + KEY_HTML + " TEXT )";

    public StaticPageDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_STATIC_PAGE);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIC_PAGE);
    }

    /**
     * Works as an upsert keyed on id: id is the INTEGER PRIMARY KEY, so with CONFLICT_REPLACE a
     * second page with id 5 deletes the stored row 5 and inserts the new one instead of failing.
     */
    public void createStaticPage(StaticPage staticPage) {

        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, staticPage.getId());
        values.put(KEY_NAME, staticPage.getName());
        values.put(KEY_HTML, staticPage.getHtml());
        // Inserting Row
        db.insertWithOnConflict(TABLE_STATIC_PAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public StaticPage getStaticPage(String name) {
        StaticPage staticPage = null;
        String selectQuery = "SELECT  * FROM " + TABLE_STATIC_PAGE + " WHERE " + KEY_NAME + " = ?";
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        // String.valueOf turns a null name into the text "null", so a null name matches only a
        // page stored under that literal name; when several rows share a name, only the first row
        // the cursor yields is returned.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        if (c.moveToFirst()) {
            staticPage = new StaticPage();
            staticPage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            staticPage.setName(c.getString(c.getColumnIndex(KEY_NAME)));
            staticPage.setHtml(c.getString(c.getColumnIndex(KEY_HTML)));
        }
        c.close();
        return staticPage;
    }

    public List<StaticPage> getStaticPages() {
        List<StaticPage> staticPages = new ArrayList<StaticPage>();
        String selectQuery = "SELECT  * FROM " + TABLE_STATIC_PAGE + " ORDER BY " + KEY_ID;
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                // Only id and name are copied here, so the html column is read only by
                // getStaticPage.
                StaticPage staticPage = new StaticPage();
                staticPage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                staticPage.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                staticPages.add(staticPage);
            } while (c.moveToNext());
        }
        c.close();
        return staticPages;
    }
}
