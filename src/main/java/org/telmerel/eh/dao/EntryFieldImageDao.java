/*
 * Persists the image list of an entry field through dbh's SQLite database. Each image is inserted
 * as its own row, loaded back for a field sorted by its order number, and removed for a whole
 * field at once. The table is created and dropped on a database handed in, while reads and writes
 * open one through dbh.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;

/**
 * Images of entry fields, one row per image under the field's id. Image files are named after
 * the image id and may serve several entries, so deleting rows leaves the files.
 */
public class EntryFieldImageDao {

    /**
     * Source of the readable and writable database for every query here.
     */
    DatabaseHelper dbh;

    public EntryFieldImageDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    private static final String TABLE_FIELD_IMAGE = "field_image";
    private static final String KEY_ID = "id";
    private static final String KEY_FIELD_ID = "field_id";
    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_CAPTION = "caption";
    private static final String KEY_LOCAL_PATH = "local_path";
    private static final String KEY_ORDER_NUMBER = "order_number";

    /**
     * The autoincrement id is never read back; rows are found by field_id and sorted by
     * order_number.
     */
    private static final String CREATE_TABLE_FIELD_IMAGE = "CREATE TABLE " + TABLE_FIELD_IMAGE + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_FIELD_ID + " LONG, "
            + KEY_ORDER_NUMBER + " INTEGER, "
            + KEY_IMAGE_ID + " TEXT, "
            + KEY_CAPTION + " TEXT, "
            + KEY_LOCAL_PATH + " TEXT "
            + ")";

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FIELD_IMAGE);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIELD_IMAGE);
    }

    /**
     * Nothing checks for an existing row, so storing the same image twice for a field gives two
     * rows; replacing a field's images therefore takes a delete first.
     */
    public void createEntryFieldImage(long fieldId, EntryImage image) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FIELD_ID, fieldId);
        values.put(KEY_ORDER_NUMBER, image.getOrderNumber());
        values.put(KEY_IMAGE_ID, image.getImageId());
        values.put(KEY_CAPTION, image.getImageCaption());
        values.put(KEY_LOCAL_PATH, image.getLocalPath());
        db.insert(TABLE_FIELD_IMAGE, null, values);
    }

    public List<EntryImage> getImagesForEntryField(long fieldId) {
        List<EntryImage> images = new ArrayList<EntryImage>();
        String selectQuery = "SELECT * FROM " + TABLE_FIELD_IMAGE + " WHERE "
                + KEY_FIELD_ID + " = ? ORDER BY " + KEY_ORDER_NUMBER;

        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(fieldId)});
        // No matching rows give an empty list, and the field id is not set on the returned images;
        // e.g. images stored with orders 3, 1, 2 come back as 1, 2, 3.
        if (c.moveToFirst()) {
            do {
                EntryImage image = new EntryImage();
                image.setImageId(c.getString(c.getColumnIndex(KEY_IMAGE_ID)));
                image.setImageCaption(c.getString(c.getColumnIndex(KEY_CAPTION)));
                image.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
                image.setOrderNumber(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
                images.add(image);
            } while (c.moveToNext());
        }
        c.close();
        return images;
    }

    public void deleteImagesForField(EntryField field) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        // Matches on the field's id, so the field must carry the same id its images were stored
        // under.
        db.delete(TABLE_FIELD_IMAGE, KEY_FIELD_ID + " = ?",
                new String[]{String.valueOf(field.getId())});
    }
}
