package org.telmerel.eh;

import java.lang.reflect.Field;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.EntriesForUpdate;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.sync.SyncService;

/**
 * The app keeps process-wide singletons; Robolectric runs every test in a new application but in
 * the same class loader, so each test starts by dropping them.
 */
public final class AppState {

    private AppState() {
    }

    public static void reset() throws Exception {
        clear(DatabaseHelper.class, "instance");
        clear(DataSynchronizer.class, "instance");
        clear(EntriesForUpdate.class, "instance");
        clear(User.class, "user");
        SyncService.isSyncActive = false;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
