/*
 * Holds twelve fixed lowercase string constants, each word matching its constant's name, for
 * shared use as identifiers.
 */
package org.telmerel.eh;

/**
 * Package-private, so only classes in this package can refer to these constants.
 */
class FragmentTag {

    public static final String BACKPACK = "backpack";
    public static final String CHANGE_PASSWORD = "changepassword";
    public static final String CREATE_ACCOUNT = "createaccount";
    public static final String ENTRY = "entry";
    public static final String FEEDBACK = "feedback";
    public static final String FORGOT_PASSWORD = "forgotpassword";
    public static final String LOGIN = "login";
    public static final String MAIN = "main";
    public static final String SEARCH = "search";
    public static final String SYNC = "sync";
    public static final String TAG = "tag";
    public static final String TOPIC = "topic";

}
