package com.jalberix.wiatag;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.jalberix.chat.linkpreview.transport.LinkPreviewManager;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.ui.chat.ChatController;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a new application and new files, but static state lives on in the
 * sandbox: the app's and the support library's process-wide state is reset before each test.
 */
public final class TestSupport {
    public static void resetStatics() {
        try {
            set(LocationDatabase.class, "instance", null);
            set(LocalBroadcastManager.class, "mInstance", null);
            set(TrackingService.class, "running", false);
            set(ChatController.class, "chatVisible", false);
            set(LinkPreviewManager.class, "diskCache", null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SettingsStore.clearCurrentUserMode();
    }

    /** The user grants what the permission request (an activity started for a result) asked for. */
    public static void grantRequest(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
