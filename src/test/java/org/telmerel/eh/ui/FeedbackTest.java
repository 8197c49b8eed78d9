/*
 * Robolectric tests for the feedback screen. Each test starts the main activity, opens the
 * feedback fragment through its link, fills the name, email and message fields and presses send.
 * For a logged-in user the form opens prefilled, and a valid send is posted to the stub and
 * followed by a start of the main activity. Each invalid form, and a valid one sent offline, shows
 * a single error line and posts nothing.
 */
package org.telmerel.eh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.ui.fragment.FeedbackFragment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends StubTest {

    /**
     * Builds and sets up a fresh main activity, then clicks the feedback link. The assertion fails
     * right away if no feedback fragment came up, so later steps never type into some other
     * screen.
     */
    private MainActivity openFeedback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        activity.findViewById(R.id.feedback_link).performClick();
        assertTrue(current(activity) instanceof FeedbackFragment);
        return activity;
    }

    /**
     * All three fields are typed over before each click, so a value set for one case does not
     * carry into the next case on the same screen.
     */
    private void send(MainActivity activity, String name, String email, String message) {
        type(activity, R.id.full_name, name);
        type(activity, R.id.email, email);
        type(activity, R.id.message, message);
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void feedbackOfALoggedInUserIsPrefilledAndPosted() throws Exception {
        // Logging in before the activity is built is what lets the form open prefilled, with the
        // name and the username in the email field.
        login();
        MainActivity activity = openFeedback();
        assertEquals("Anna Berg", text(activity, R.id.full_name));
        assertEquals(USERNAME, text(activity, R.id.email));

        type(activity, R.id.message, "The shelter entry helped.");
        activity.findViewById(R.id.send_button).performClick();
        // The redirect is not checked right after the click. The test polls until some activity
        // start is recorded, then takes it and checks that it targets the main activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stub keeps each posted body as JSON, and the first one must carry the prefilled name
        // as fullName, the username as emailFrom and the typed message.
        JsonObject posted = stub.feedback().get(0);
        assertEquals("Anna Berg", posted.get("fullName").getAsString());
        assertEquals(USERNAME, posted.get("emailFrom").getAsString());
        assertEquals("The shelter entry helped.", posted.get("message").getAsString());
    }

    @Test
    public void incompleteFeedbackShowsItsErrorAndSendsNothing() throws Exception {
        MainActivity activity = openFeedback();
        // The cases run in order, each giving one fault: an empty name, an empty email, an address
        // with no at sign, then an empty message. Each case must show its own string in the error
        // view.
        send(activity, "", "ben@example.org", "Hello");
        assertEquals(app.getString(R.string.name_missing), text(activity, R.id.feedback_error));
        send(activity, "Ben", "", "Hello");
        assertEquals(app.getString(R.string.email_missing), text(activity, R.id.feedback_error));
        send(activity, "Ben", "ben.example.org", "Hello");
        assertEquals(app.getString(R.string.error_invalid_email), text(activity, R.id.feedback_error));
        send(activity, "Ben", "ben@example.org", "");
        assertEquals(app.getString(R.string.message_missing), text(activity, R.id.feedback_error));

        // The form is now valid, so only the lost connection stops the post, and its error must be
        // the one shown.
        setOnline(false);
        send(activity, "Ben", "ben@example.org", "Hello");
        assertEquals(app.getString(R.string.feedback_connection_error), text(activity, R.id.feedback_error));
        // The pause gives a stray background send time to reach the stub before the test checks
        // that nothing was posted and no activity was started.
        Thread.sleep(200);
        assertTrue(stub.feedback().isEmpty());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
