package org.telmerel.eh.model;

import android.content.Context;
import android.preference.PreferenceManager;

import org.telmerel.eh.dao.DatabaseHelper;

/**
 * The account of the person using the app. The stored user is kept in memory once read; UserDao
 * drops that copy whenever it changes the stored one, so the next getUser reads it again.
 */
public class User {

    private static final String LOGGED_IN_KEY = "user_logged_in";

    private static User user;

    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String token;

    /**
     * The stored user, or null when there is none.
     */
    public static User getUser(Context context) {
        if (user == null) {
            user = DatabaseHelper.getHelper(context).getUserDao().getUser();
        }
        return user;
    }

    public static void setUser(User newUser) {
        user = newUser;
    }

    public static boolean getUserLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOGGED_IN_KEY, false);
    }

    public static void setUserLoggedIn(Context context, boolean loggedIn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LOGGED_IN_KEY, loggedIn).apply();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
