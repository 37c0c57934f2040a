/*
 * Exercises SettingsStore, RemoteConfig and AppUtils.buildConnectionConfig on the app's stored
 * settings. The tests cover which keys are kept per user mode and which are shared, the defaults a
 * new mode gets from its type, how the status selection follows saved status lists, admin access
 * levels, applying and exporting config JSON, the config upload to a local TrackingServer after
 * login, and the connection settings. A mode is switched by writing "user_mode" and then calling
 * clearCurrentUserMode, the same two steps SettingsUi uses.
 */
package com.jalberix.wiatag.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.App;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.util.model.StatusEntity;
import com.jalberix.wiatag.util.model.UserModeEntity;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class FoundationSettingsTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Four modes whose third argument runs 0 to 3, so here a mode's index equals that value; the
     * list is returned mutable.
     */
    private List<UserModeEntity> addModes() {
        List<UserModeEntity> modes = new ArrayList<>(Arrays.asList(
                new UserModeEntity("Driver", 1000, 0), new UserModeEntity("Agent", 2000, 1),
                new UserModeEntity("Child", 3000, 2), new UserModeEntity("Own", 4000, 3)));
        SettingsStore.saveUserModes(app, modes);
        return modes;
    }

    /**
     * The index is written first and the current mode cleared after it, so reads that follow go to
     * the chosen mode, as the assertions show.
     */
    private void selectMode(int index) {
        SettingsStore.setSetting(app, "user_mode", String.valueOf(index));
        SettingsStore.clearCurrentUserMode();
    }

    @Test
    public void modeSettingsStayInTheirModeAndCommonKeysAreShared() {
        addModes();
        selectMode(0);
        // filtration_min_time is kept per mode, while unit_id is shared by all modes.
        SettingsStore.setSetting(app, "filtration_min_time", "77");
        SettingsStore.setSetting(app, "unit_id", "4242");

        selectMode(3);
        // Mode 3 still has its own seeded "30", while the shared unit_id shows through.
        assertEquals("30", SettingsStore.getSetting(app, "filtration_min_time"));
        assertEquals("4242", SettingsStore.getSetting(app, "unit_id"));
        selectMode(0);
        // Back in mode 0, the value written there is intact.
        assertEquals("77", SettingsStore.getSetting(app, "filtration_min_time"));
    }

    @Test
    public void newModesAreSeededByType() {
        addModes();
        // the agent's default status is one that the status list shows
        assertEquals(app.getString(R.string.availability), SettingsStore.getStatuses(app).get(0).getName());
        selectMode(0);
        // Each mode carries its own seeded values, checked one mode at a time.
        assertEquals("0", SettingsStore.getSetting(app, "data_collection_mode"));
        assertEquals("10", SettingsStore.getSetting(app, "filtration_min_time"));
        selectMode(1);
        assertEquals("2", SettingsStore.getSetting(app, "data_collection_mode"));
        assertEquals("60", SettingsStore.getSetting(app, "filtration_min_time"));
        selectMode(2);
        assertEquals("1", SettingsStore.getSetting(app, "data_sending_mode"));
        assertEquals("100", SettingsStore.getSetting(app, "filtration_max_accuracy"));
        selectMode(3);
        assertEquals("255", SettingsStore.getSetting(app, "operation_mode"));

        List<UserModeEntity> modes = SettingsStore.getUserModes(app);
        // The stored list follows the saved list, so removing the first entry leaves three.
        modes.remove(0);
        SettingsStore.saveUserModes(app, modes);
        assertEquals(3, SettingsStore.getUserModes(app).size());
    }

    @Test
    public void savedStatusesKeepTheSelectionWhereTheyMoved() {
        addModes();
        selectMode(0);
        StatusEntity free = new StatusEntity("Free", "free", Arrays.asList("yes", "no"), 1);
        StatusEntity load = new StatusEntity("Load", "load", Arrays.asList("empty", "half", "full"), 2);
        SettingsStore.saveStatuses(app, Arrays.asList(free, load));
        // Selects status index 1 (Load) and value index 2 ("full").
        SettingsStore.setSetting(app, "current_status", "1");
        SettingsStore.setSetting(app, "current_status_value", "2");

        // statuses come back in create-date order: Load moves up when Free goes
        SettingsStore.saveStatuses(app, Arrays.asList(load));
        // With Free gone, Load moves from index 1 to 0, and current_status moves with it.
        assertEquals("0", SettingsStore.getSetting(app, "current_status"));
        Pair<String, String> pair = SettingsStore.getCurrentStatusPair(app);
        assertEquals("load", pair.first);
        // The selected value still resolves to "full".
        assertEquals("full", pair.second);
        assertEquals(-1, (int) SettingsStore.getCurrentStatusValue(app));

        // With two values Load only has indexes 0 and 1, so the selected value index 2 names
        // nothing and the pair is null.
        load.setValues(Arrays.asList("empty", "full"));
        SettingsStore.saveStatuses(app, Arrays.asList(load));
        assertNull(SettingsStore.getCurrentStatusPair(app));

        SettingsStore.saveStatuses(app, Arrays.asList(free));
        // When the selected status is no longer saved, the selection is cleared to "-1" instead of
        // moving to Free.
        assertEquals("-1", SettingsStore.getSetting(app, "current_status"));
    }

    @Test
    public void adminAccessFollowsThePasswordSwitchAndLevel() {
        // With the password switch off, even level 3 is granted.
        assertTrue(SettingsStore.isAdminAccessGranted(app, 3));
        SettingsStore.setSetting(app, "use_admin_password", "true");
        SettingsStore.setSetting(app, "key_admin_access", "1");
        // At level 1, level 1 is granted and level 2 is refused.
        assertTrue(SettingsStore.isAdminAccessGranted(app, 1));
        assertFalse(SettingsStore.isAdminAccessGranted(app, 2));
    }

    @Test
    public void appliedConfigChangesExactlyItsValidKeys() {
        addModes();
        selectMode(3);
        SettingsStore.setSetting(app, "is_first_start", "false");
        // The JSON mixes keys that are accepted, an out-of-range data_collection_mode, a schedule
        // and three statuses, one of them with an empty paramName.
        RemoteConfig.applyRemoteConfig(app, "{\"unit_id\":\"777\",\"data_collection_mode\":7,\"filtration_min_time\":45,"
                + "\"work_by_schedule\":true,\"schedules\":[{\"time_from\":\"08:00\",\"time_to\":\"17:00\",\"week_days\":[1,3]}],"
                + "\"statuses\":[{\"name\":\"Shift\",\"paramName\":\"shift\",\"values\":[\"on\",\"off\"]},"
                + "{\"name\":\"Bad\",\"paramName\":\"\",\"values\":[\"x\"]},"
                + "{\"name\":\"Zone\",\"paramName\":\"zone\",\"values\":[\"a\"],\"active\":true}]}");

        assertEquals("777", SettingsStore.getSetting(app, "unit_id"));
        // The value 7 is rejected and the mode keeps "2".
        assertEquals("2", SettingsStore.getSetting(app, "data_collection_mode"));
        assertEquals("45", SettingsStore.getSetting(app, "filtration_min_time"));
        assertEquals("true", SettingsStore.getSetting(app, "work_by_schedule"));
        // time_from and time_to are joined with a dash.
        assertEquals("08:00-17:00", SettingsStore.getSchedules(app).get(0).getTime());
        // The days [1, 3] come back as 5, which matches day n setting bit n−1: 1 + 4.
        assertEquals(5, SettingsStore.getSchedules(app).get(0).getWeekDays());
        // Statuses keep their JSON order, so Shift is first.
        assertEquals("shift", SettingsStore.getStatuses(app).get(0).getNameParameter());
        // the invalid status is dropped, and the active one is selected where it was saved
        assertEquals(2, SettingsStore.getStatuses(app).size());
        assertEquals("1", SettingsStore.getSetting(app, "current_status"));
        // A key absent from the JSON reads "500" after the apply.
        assertEquals("500", SettingsStore.getSetting(app, "filtration_min_distance"));
    }

    @Test
    public void configGoesUpFromAppStartThreeDaysAfterLogin() throws Exception {
        // The server listens on port 0 and the real port is read back through getPort; it accepts
        // unit 1001 with the password "secret".
        TrackingServer server = new TrackingServer(0, Collections.singletonMap("1001", "secret")).start();
        try {
            SettingsStore.setSetting(app, "server_host", "127.0.0.1");
            SettingsStore.setSetting(app, "server_port", String.valueOf(server.getPort()));
            SettingsStore.setSetting(app, "unit_id", "1001");
            SettingsStore.setSetting(app, "unit_password", "secret");
            // the first start with a session only records the login time
            ((App) app).onCreate();
            // The login time was recorded and nothing was sent.
            assertTrue(RemoteConfig.getLoginTime(app) > 0);
            assertTrue(server.getRecords().isEmpty());
            // Puts the login 3 days and 1 minute back: 259,200,000 ms plus 60,000 ms, just past
            // the three-day mark.
            RemoteConfig.setLoginTime(app, System.currentTimeMillis() - 3 * 24 * 3600_000L - 60_000L);
            ((App) app).onCreate();
            // The upload finishes off the main thread, so the loop idles the main looper and
            // sleeps until both the sent time and a server record exist, for at most 20 s.
            long deadline = System.currentTimeMillis() + 20_000;
            while (RemoteConfig.getLastSentConfigTime(app) == 0 || server.getRecords().isEmpty()) {
                assertTrue("no config upload", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The config sent after three days is marked by its "cfg_3d_" prefix.
            assertTrue(((String) server.getRecords().get(0).params.get("config")).startsWith("cfg_3d_"));
        } finally {
            server.close();
        }
    }

    @Test
    public void exportedConfigAppliesBackToTheSameSettings() {
        addModes();
        selectMode(1);
        SettingsStore.setSetting(app, "server_host", "127.0.0.1");
        SettingsStore.setSetting(app, "server_port", "21000");
        SettingsStore.setSetting(app, "unit_password", "pw");
        SettingsStore.setSetting(app, "filtration_min_distance", "321");
        SettingsStore.setSetting(app, "enable_action_send_qr", "true");
        SettingsStore.saveStatuses(app, Arrays.asList(new StatusEntity("Shift", "shift", Arrays.asList("on", "off"), 5)));
        // Export, then overwrite, then apply, so any restored value can only come from the
        // exported JSON.
        String exported = RemoteConfig.getRemoteConfigJson(app);

        SettingsStore.setSetting(app, "server_host", "localhost");
        SettingsStore.setSetting(app, "filtration_min_distance", "1");
        SettingsStore.setSetting(app, "enable_action_send_qr", "false");
        // Saving an empty list clears the statuses before the apply.
        SettingsStore.saveStatuses(app, new ArrayList<StatusEntity>());
        RemoteConfig.applyRemoteConfig(app, exported);

        assertEquals("127.0.0.1", SettingsStore.getSetting(app, "server_host"));
        assertEquals("21000", SettingsStore.getSetting(app, "server_port"));
        assertEquals("321", SettingsStore.getSetting(app, "filtration_min_distance"));
        assertEquals("true", SettingsStore.getSetting(app, "enable_action_send_qr"));
        // Statuses are restored with their values in order.
        assertEquals("off", SettingsStore.getStatuses(app).get(0).getValues().get(1));
    }

    @Test
    public void connectionConfigComesFromTheSettings() {
        SettingsStore.setSetting(app, "server_host", "127.0.0.1");
        SettingsStore.setSetting(app, "unit_id", "351");
        SettingsStore.setSetting(app, "unit_password", "secret");
        // No server_port is set, so the port comes out as 20963.
        ConnectionSettings settings = AppUtils.buildConnectionConfig(app);
        assertEquals("127.0.0.1", settings.host);
        assertEquals(20963, settings.port);
        assertEquals("351", settings.uniqueId);
        assertEquals("secret", settings.password);

        SettingsStore.setSetting(app, "server_port", "21001");
        // An explicit server_port replaces that port.
        assertEquals(21001, AppUtils.buildConnectionConfig(app).port);
    }
}
