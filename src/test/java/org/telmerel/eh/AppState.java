package org.telmerel.eh;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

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
        // FileProvider keeps the roots it resolved, which name the previous test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
