/*
 * Persists the account as a single SQLite row. The row is written whole, changed one column at a
 * time, read back into a fresh User, or removed. The table has no key, so the one-row rule rests
 * on createUser clearing the table before it inserts.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telmerel.eh.model.User;

/**
 * The user table holds at most one row: the logged-in user with its credentials and token. Each
 * write drops the copy User keeps in memory, so User.getUser reads the stored row again.
 */
public class UserDao {

    /**
     * Supplies the database for each call; no connection is kept here.
     */
    DatabaseHelper dbh;

    public UserDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    private static final String TABLE_USER = "user";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_TOKEN = "token";

    private static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_USER + "("
            + KEY_USER_NAME + " TEXT, "
            + KEY_PASSWORD + " TEXT, "
            + KEY_FIRST_NAME + " TEXT, "
            + KEY_LAST_NAME + " TEXT, "
            + KEY_TOKEN + " TEXT "
            + ")";

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USER);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
    }

    /**
     * Replaces any stored user with this one.
     */
    public void createUser(User user) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        // Clearing before the insert keeps at most one row, so getUser never has to choose between
        // rows.
        db.delete(TABLE_USER, null, null);
        ContentValues values = new ContentValues();
        values.put(KEY_USER_NAME, user.getUserName());
        values.put(KEY_PASSWORD, user.getPassword());
        values.put(KEY_FIRST_NAME, user.getFirstName());
        values.put(KEY_LAST_NAME, user.getLastName());
        values.put(KEY_TOKEN, user.getToken());
        db.insert(TABLE_USER, null, values);
        User.setUser(null);
    }

    /**
     * The stored user, or null when nobody is logged in.
     */
    public User getUser() {
        User user = null;
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_USER, null);
        // Only the first row is read; an empty table gives null.
        if (c.moveToFirst()) {
            user = new User();
            user.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
            user.setPassword(c.getString(c.getColumnIndex(KEY_PASSWORD)));
            user.setFirstName(c.getString(c.getColumnIndex(KEY_FIRST_NAME)));
            user.setLastName(c.getString(c.getColumnIndex(KEY_LAST_NAME)));
            user.setToken(c.getString(c.getColumnIndex(KEY_TOKEN)));
        }
        c.close();
        return user;
    }

    public void updateToken(String token) {
        // The token and the password change in place, while the name fields keep their values.
        update(KEY_TOKEN, token);
    }

    public void updatePassword(String password) {
        update(KEY_PASSWORD, password);
    }

    private void update(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // There is no WHERE clause, so every row is updated, which is the single user; with no
        // stored user nothing changes and no row is created.
        this.dbh.getWritableDatabase().update(TABLE_USER, values, null, null);
        User.setUser(null);
    }

    public void deleteUser() {
        // Empties the table, after which getUser returns null.
        this.dbh.getWritableDatabase().delete(TABLE_USER, null, null);
        User.setUser(null);
    }
}
