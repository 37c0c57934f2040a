package com.jalberix.wiatag;

import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application and new files, but static state lives on in the
 * sandbox: the app's process-wide singletons are dropped before each test.
 */
public final class TestSupport {
    public static void resetStatics() {
        try {
            Field instance = LocationDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SettingsStore.clearCurrentUserMode();
    }
}
