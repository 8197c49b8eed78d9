/*
 * Callbacks that the navigation menu calls on its host, one per menu action: content selection,
 * search, sync and account actions.
 */
package org.telmerel.eh.ui;

public interface NavigationDrawerCallback {

    void onUserSelected();

    void onTopicSelected(long topicId);

    void onEntrySelected(long entryId, long topicId);

    void onBackpackSelected();

    void onSync();

    void onStaticPageSelected(String page);

    void onSearch(String text);

    void onCreateAccount();

    void onForgotPassword();

    void onChangePassword();

    void onFeedbackSelected();

    void onTagSelected(long id);

}
