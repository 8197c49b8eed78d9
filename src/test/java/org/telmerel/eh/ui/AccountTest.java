/*
 * Tests the account screens against the server stub: login from the carousel and from the drawer,
 * wrong-password and offline errors, the account details, logout, password change, account
 * creation and recovery. The protected entries and attachments the tests look for come from the
 * inherited syncAll and login. After login or logout the screen starts a new MainActivity, and the
 * tests run that intent to check the drawer label. Server-side state is read back through the
 * stub's user, backpack and reset-request records.
 */
package org.telmerel.eh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telmerel.eh.CarouselActivity;
import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.ui.fragment.account.ChangePasswordFragment;
import org.telmerel.eh.ui.fragment.account.LoginFragment;
import org.telmerel.eh.ui.fragment.account.MyAccountFragment;
import org.telmerel.eh.ui.fragment.account.NewUserFragment;
import org.telmerel.eh.ui.fragment.account.RecoverAccountFragment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubTest {

    /**
     * setup() runs the activity through create, start and resume before it is returned.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Login and logout finish asynchronously. The peek waits without consuming the intent, and the
     * final call takes it off the queue.
     */
    private Intent waitForStartedActivity(MainActivity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void carouselSignInOpensTheLoginScreen() {
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class).setup().get();
        carousel.findViewById(R.id.button_sign_in).performClick();
        // The carousel's sign-in button starts MainActivity with the action "login", and running
        // that intent shows the login fragment.
        Intent intent = shadowOf(carousel).getNextStartedActivity();
        assertEquals("login", intent.getStringExtra("action"));
        assertTrue(current(start(intent)) instanceof LoginFragment);
    }

    @Test
    public void loginFromTheDrawerStoresTheUserAndTakesTheServerBackpack() throws Exception {
        setPreference(R.string.sync_attachments_key, true);
        syncAll();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // Before login, the protected second attachment of 104 is not accessible.
        assertFalse(db.getEntryAttachmentDao().getAttachmentsForEntry(104).get(1).isAccessible());
        // The local backpack holds 103, and the server's backpack for the user holds 101.
        db.getBackpackDao().add(103);
        stub.backpack(USERNAME).add(101L);

        MainActivity activity = start(new Intent(app, MainActivity.class));
        // While logged out, the drawer item reads login and opens the login fragment.
        assertEquals(app.getString(R.string.login), text(activity, R.id.txt_my_account));
        activity.findViewById(R.id.my_account_layout).performClick();
        assertTrue(current(activity) instanceof LoginFragment);
        type(activity, R.id.email, USERNAME);
        type(activity, R.id.password, PASSWORD);
        activity.findViewById(R.id.login_button).performClick();

        Intent next = waitForStartedActivity(activity);
        // A successful login restarts MainActivity with the action "sync".
        assertEquals("sync", next.getStringExtra("action"));
        assertTrue(User.getUserLoggedIn(app));
        assertEquals("Anna", User.getUser(app).getFirstName());
        assertNotNull(User.getUser(app).getToken());
        // The entered password is stored with the user row.
        assertEquals(PASSWORD, db.getUserDao().getUser().getPassword());
        // After login the protected attachment becomes accessible.
        assertTrue(db.getEntryAttachmentDao().getAttachmentsForEntry(104).get(1).isAccessible());
        // The server backpack replaces the local one, so 101 is in it and 103 is gone.
        assertTrue(db.getBackpackDao().isEntryInBackpack(101));
        assertFalse(db.getBackpackDao().isEntryInBackpack(103));
        // The restarted screen shows my_account in place of login.
        assertEquals(app.getString(R.string.my_account), text(start(next), R.id.txt_my_account));
    }

    @Test
    public void loginShowsWrongPasswordAndOfflineErrors() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("action", "login"));
        type(activity, R.id.email, USERNAME);
        type(activity, R.id.password, "wrong");
        activity.findViewById(R.id.login_button).performClick();
        // A wrong password waits for the server's refusal, shows error_login, and leaves the user
        // logged out.
        waitUntil(() -> text(activity, R.id.login_error).equals(app.getString(R.string.error_login)));
        assertFalse(User.getUserLoggedIn(app));

        setOnline(false);
        // Offline, the error is already shown on return, with no wait, because no request is sent.
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.login_connection_error), text(activity, R.id.login_error));
    }

    @Test
    public void myAccountShowsTheUserAndLogoutRemovesProtectedContent() throws Exception {
        setPreference(R.string.sync_attachments_key, true);
        syncAll();
        // Sync, login, then sync again, so that protected entry 106 and the protected attachment
        // file exist.
        login();
        syncAll();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        assertNotNull(db.getEntryDao().getEntry(106));
        Attachment plan = db.getEntryAttachmentDao().getAttachmentsForEntry(104).get(1);
        assertTrue(new File(plan.getLocalPath()).exists());
        // Both entries go into the backpack. Logout empties all of it, not just the protected
        // entry.
        db.getBackpackDao().add(106);
        db.getBackpackDao().add(101);

        MainActivity activity = start(new Intent(app, MainActivity.class));
        // Opens the account screen directly, without the drawer.
        activity.onUserSelected();
        assertTrue(current(activity) instanceof MyAccountFragment);
        assertEquals("Anna", text(activity, R.id.first_name));
        assertEquals("Berg", text(activity, R.id.last_name));
        assertEquals(USERNAME, text(activity, R.id.username));
        // Visits the change-password screen and goes back, so the logout button is on screen
        // again.
        activity.findViewById(R.id.change_password_link).performClick();
        assertTrue(current(activity) instanceof ChangePasswordFragment);
        activity.onBackPressed();

        activity.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = waitForStartedActivity(activity);
        // The restart after logout carries no action, unlike the "sync" given after login.
        assertNull(next.getStringExtra("action"));
        assertFalse(User.getUserLoggedIn(app));
        assertNull(User.getUser(app));
        // Logout deletes the protected entry, the whole backpack and the downloaded protected
        // file.
        assertNull(db.getEntryDao().getEntry(106));
        assertEquals(0, db.getBackpackDao().getCount());
        assertFalse(new File(plan.getLocalPath()).exists());
        assertEquals(app.getString(R.string.login), text(start(next), R.id.txt_my_account));
    }

    @Test
    public void changePasswordTellsTheServerAndStoresTheNewPassword() throws Exception {
        login();
        MainActivity activity = start(new Intent(app, MainActivity.class));
        activity.onChangePassword();
        assertTrue(current(activity) instanceof ChangePasswordFragment);
        // A wrong old password with matching new ones is sent to the server, which answers with
        // HTTP 400. That reply is shown as text.
        type(activity, R.id.old_password, "wrong");
        type(activity, R.id.new_password, "new-guide");
        type(activity, R.id.confirm_password, "new-guide");
        activity.findViewById(R.id.change_password_button).performClick();
        waitUntil(() -> text(activity, R.id.info_change_password).startsWith("HTTP 400"));
        assertEquals("a refused change keeps the stored password", PASSWORD, DatabaseHelper.getHelper(app).getUserDao().getUser().getPassword());

        type(activity, R.id.old_password, PASSWORD);
        type(activity, R.id.new_password, "new-guide");
        type(activity, R.id.confirm_password, "new-guide");
        activity.findViewById(R.id.change_password_button).performClick();
        waitUntil(() -> text(activity, R.id.info_change_password).equals(app.getString(R.string.info_password_changed)));
        // After a success, the new password is on the server and in the local user row, and it is
        // accepted for fetching user details.
        assertEquals("new-guide", stub.user(USERNAME).get("password").getAsString());
        assertEquals("new-guide", DatabaseHelper.getHelper(app).getUserDao().getUser().getPassword());
        assertNotNull(DataSynchronizer.getInstance(app).getUserDetails(USERNAME, "new-guide"));
    }

    @Test
    public void createAccountAndRecoverAccountReachTheServer() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("action", "login"));
        activity.findViewById(R.id.create_account_link).performClick();
        assertTrue(current(activity) instanceof NewUserFragment);
        type(activity, R.id.new_user_first_name, "Anna");
        type(activity, R.id.new_user_last_name, "Berg");
        type(activity, R.id.new_user_username, USERNAME);
        // The username belongs to an existing account, so the server answers with HTTP 409.
        activity.findViewById(R.id.create_account_button).performClick();
        waitUntil(() -> text(activity, R.id.info_create_user).startsWith("HTTP 409"));

        type(activity, R.id.new_user_first_name, "Ben");
        type(activity, R.id.new_user_last_name, "Okafor");
        type(activity, R.id.new_user_username, "ben@example.org");
        activity.findViewById(R.id.create_account_button).performClick();
        waitUntil(() -> text(activity, R.id.info_create_user).equals(app.getString(R.string.info_user_created)));
        // A new username creates the user on the stub with the entered names.
        assertEquals("Okafor", stub.user("ben@example.org").get("lastName").getAsString());

        // Back to the login screen, whose forgot-password link opens recovery.
        activity.onBackPressed();
        activity.findViewById(R.id.forgot_password_link).performClick();
        assertTrue(current(activity) instanceof RecoverAccountFragment);
        type(activity, R.id.recover_account_username, USERNAME);
        activity.findViewById(R.id.recover_account_button).performClick();
        waitUntil(() -> text(activity, R.id.info_recover_account).equals(app.getString(R.string.info_account_recover_request_sent)));
        // The stub records exactly one reset request, for the entered username.
        assertEquals(List.of(USERNAME), stub.resetRequests());
    }

    @Test
    public void accountScreensShowTheirConnectionErrorsOffline() {
        // Offline, each account screen shows its own connection error as soon as its button is
        // clicked.
        setOnline(false);
        MainActivity activity = start(new Intent(app, MainActivity.class));
        activity.onCreateAccount();
        // Called only for its effect before the view lookup. The returned fragment is unused.
        current(activity);
        activity.findViewById(R.id.create_account_button).performClick();
        assertEquals(app.getString(R.string.new_user_connection_error), text(activity, R.id.info_create_user));
        activity.onForgotPassword();
        current(activity);
        activity.findViewById(R.id.recover_account_button).performClick();
        assertEquals(app.getString(R.string.recover_account_connection_error), text(activity, R.id.info_recover_account));
        activity.onChangePassword();
        current(activity);
        activity.findViewById(R.id.change_password_button).performClick();
        assertEquals(app.getString(R.string.change_password_connection_error), text(activity, R.id.info_change_password));
        // No recovery request reached the stub while offline.
        assertTrue(stub.resetRequests().isEmpty());
    }
}
