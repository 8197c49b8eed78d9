package org.telmerel.eh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.telmerel.cmsstub.CmsStub;
import org.telmerel.eh.api.adapter.TelmerelApiAdapter;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;

/**
 * Base of the tests that run the app against the CMS stand-in: each test gets a fresh app state
 * and a stand-in on a loopback port, which the app's endpoint setting points at.
 */
public abstract class StubTest {

    protected CmsStub stub;
    protected Application app;

    @Before
    public void startStub() throws Exception {
        AppState.reset();
        stub = new CmsStub(Paths.get("stubs/data"), 0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(TelmerelApiAdapter.ENDPOINT_SETTING, stub.base()).commit();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    public static final String USERNAME = "anna@example.org";
    public static final String PASSWORD = "field-guide";

    /** Logs in as LoginFragment's task does. */
    protected void login() {
        User.setUser(DataSynchronizer.getInstance(app).getUserDetails(USERNAME, PASSWORD));
        User.setUserLoggedIn(app, true);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The screen shown in MainActivity's content container. */
    public static Fragment current(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String text(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void setPreference(int keyId, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), value).commit();
    }

    /** Runs the entry check, then the sync service, as the sync screen does. */
    protected void syncAll() throws Exception {
        DataSynchronizer.getInstance(app).checkEntries(app);
        runSyncService();
    }

    protected void runSyncService() {
        SyncService.isSyncActive = true;
        Robolectric.buildIntentService(SyncService.class, new Intent(app, SyncService.class)).create().handleIntent();
    }

    /** Lets the main looper and background work run until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
