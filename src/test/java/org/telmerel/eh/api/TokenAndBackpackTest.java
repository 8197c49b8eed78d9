/*
 * Tests backpack syncing between the local database and the stub server's backpack for each user.
 * Each test first syncs everything and logs in. The tests then check three cases: a refused token
 * is replaced once and the new one is kept, changes the server refuses stay local and flagged, and
 * changes made offline are sent on the next check.
 */
package org.telmerel.eh.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;

@RunWith(RobolectricTestRunner.class)
public class TokenAndBackpackTest extends StubTest {

    @Test
    public void aRejectedTokenIsRefreshedOnceAndTheNewOneUsedAfterwards() throws Exception {
        syncAll();
        login();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        // A token the server refuses, so fetching entry 101 is only possible after syncBackpack
        // gets a new token.
        db.getUserDao().updateToken("expired");
        stub.backpack(USERNAME).add(101L);

        DataSynchronizer.getInstance(app).syncBackpack(true);
        String token = User.getUser(app).getToken();
        assertNotEquals("expired", token);
        assertTrue(db.getBackpackDao().isEntryInBackpack(101));

        stub.backpack(USERNAME).add(105L);
        DataSynchronizer.getInstance(app).syncBackpack(true);
        // The next sync must reuse the refreshed token; a second refresh would change it and fail
        // here.
        assertEquals(token, User.getUser(app).getToken());
        assertTrue(db.getBackpackDao().isEntryInBackpack(105));
    }

    @Test
    public void backpackChangesTheServerRefusesStayMarkedAndKept() throws Exception {
        syncAll();
        login();
        DatabaseHelper db = DatabaseHelper.getHelper(app);
        db.getUserDao().updateToken("expired");
        // With the token expired and the password changed on the server, the server refuses the
        // changes that follow.
        stub.user(USERNAME).addProperty("password", "changed-elsewhere");
        Backpack.addEntries(app, new long[]{101});
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false));

        DataSynchronizer.getInstance(app).sendAddedEntriesIfNeededAndSyncBackpack();
        assertTrue(db.getBackpackDao().isEntryInBackpack(101));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false));
    }

    @Test
    public void backpackChangesReachTheServerAndOfflineChangesTheNextCheck() throws Exception {
        syncAll();
        login();
        Backpack.addEntries(app, new long[]{101, 103});
        // Polls the server's backpack, so the add of 103 and the removal of 101 have reached it
        // before the device goes offline.
        waitUntil(() -> stub.backpack(USERNAME).contains(103L));
        Backpack.removeEntries(app, new long[]{101});
        waitUntil(() -> !stub.backpack(USERNAME).contains(101L));

        setOnline(false);
        Backpack.addEntries(app, new long[]{105});
        Backpack.removeEntries(app, new long[]{103});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, false));
        assertFalse(stub.backpack(USERNAME).contains(105L));

        setOnline(true);
        DataSynchronizer.getInstance(app).sendAddedEntriesIfNeededAndSyncBackpack();
        // The server held only 103; sending the offline add of 105 and removal of 103 leaves
        // exactly [105].
        assertEquals(List.of(105L), new ArrayList<>(stub.backpack(USERNAME)));
        assertEquals(1, DatabaseHelper.getHelper(app).getBackpackDao().getCount());
        // The default is true, so this passes only if the flag is stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Backpack.BACKPACK_NEEDS_SYNC_KEY, true));
    }
}
