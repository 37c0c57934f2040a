/*
 * Stores app settings as string key/value rows through SettingsContentProvider. The rows are split
 * between a shared "common_preferences" store and one store per user mode, named "mode_" plus the
 * mode's create date. getSetting and setSetting choose the store with getStoreNameForKey; reads
 * fall back to the defaults map and writes update a row, or insert one when none matches. The user
 * mode, status and schedule lists are each saved as one Gson JSON string under a single key and
 * read back sorted by create date. saveUserModes and saveStatuses also create or delete mode
 * stores and remap the stored selection indexes, while setSetting on those keys writes only the
 * JSON. The current mode, which decides the per-mode store, is cached in a static field until
 * clearCurrentUserMode resets it.
 */
package com.jalberix.wiatag.util.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.gammagps.gammatag.R;
import com.google.gson.Gson;
import com.jalberix.wiatag.ReceiverRegistrar;
import com.jalberix.wiatag.providers.SettingsContentProvider;
import com.jalberix.wiatag.receivers.PowerConnectionReceiver;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.model.ScheduleEntity;
import com.jalberix.wiatag.util.model.StatusEntity;
import com.jalberix.wiatag.util.model.UserModeEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsStore {

    /**
     * Fallback values for getSetting when a key has no row in its store; keys missing here read as
     * an empty string. createUserModeDefaults also copies several of these into a new mode's
     * store.
     */
    static final Map<String, String> defaults = new HashMap<>();
    // Keys kept in the common store instead of the per user mode store
    private static final List<String> commonKeys;
    /**
     * Cached result of getCurrentUserMode, used by getStoreNameForKey for every per-mode key. It
     * is filled on first need and kept until clearCurrentUserMode. Changing user_mode alone
     * therefore does not move per-mode reads and writes to the newly selected mode's store.
     */
    private static UserModeEntity currentUserMode = null;

    static {
        // Every default is a string: callers parse numbers with Integer.valueOf and flags with
        // Boolean.valueOf. A stored non-numeric value where a number is expected makes
        // Integer.valueOf throw.
        defaults.put("key_last_saved_version_code", "-1");
        defaults.put("key_last_saved_timestamp_latest_data_and_actions_analytics", "-1");
        defaults.put("is_first_start", "true");
        defaults.put("is_model_logged", "0");
        defaults.put("is_first_start_time", String.valueOf(Long.MAX_VALUE));
        defaults.put("use_ble", "false");
        defaults.put("ble_uuid", "");
        defaults.put("ble_major", "");
        defaults.put("ble_minor", "");
        defaults.put("data_collection_mode", "2");
        defaults.put("data_sending_mode", "1");
        defaults.put("location_source", "0");
        defaults.put("motion_detectors", "31");
        defaults.put("data_collection_timeout", "5");
        defaults.put("data_sending_timeout", "5");
        defaults.put("motion_detectors_timeout", "1");
        defaults.put("detect_motion_continuously", String.valueOf(false));
        defaults.put("send_data_in_roaming", String.valueOf(false));
        defaults.put("photo_quality", "1");
        defaults.put("use_admin_password", "false");
        defaults.put("can_turn_off_service", String.valueOf(false));
        defaults.put("measure", String.valueOf(0));
        defaults.put("enable_debug_mode", "true");
        defaults.put("enable_remote_control", String.valueOf(false));
        defaults.put("KEY_CHAT_IS_ENABLED", String.valueOf(true));
        defaults.put("current_status", "0");
        defaults.put("auto_startup", String.valueOf(false));
        defaults.put("work_while_charging", String.valueOf(false));
        defaults.put("work_by_schedule", String.valueOf(false));
        defaults.put("key_intersect_schedule", String.valueOf(false));
        defaults.put("notification_app_status", String.valueOf(true));
        defaults.put("notification_invalid_credentials", String.valueOf(true));
        defaults.put("notification_connection_error", String.valueOf(true));
        defaults.put("notification_location_determination_error", String.valueOf(false));
        defaults.put("nfc_state", String.valueOf(false));
        defaults.put("filtration_min_time", "30");
        defaults.put("enable_filtration", "true");
        defaults.put("filtration_min_distance", "500");
        defaults.put("filtration_max_accuracy", "30");
        defaults.put("filtration_change_in_speed", "10");
        defaults.put("filtration_change_in_course", "15");
        defaults.put("send_parameter_provider_name", "false");
        defaults.put("send_parameter_lbs", "true");
        defaults.put("send_parameter_accuracy", "false");
        defaults.put("send_parameter_battery_level", "false");
        defaults.put("send_parameter_last_status", "false");
        defaults.put("send_parameter_mock_location", "false");
        defaults.put("send_location_service_status", "false");
        defaults.put("enable_action_send_photo", "true");
        defaults.put("enable_action_send_position", "true");
        defaults.put("enable_action_send_sos", "true");
        defaults.put("enable_action_send_qr", "false");
        defaults.put("disable_send_qr_confirm", "true");
        defaults.put("disable_send_nfc_confirm", "true");
        defaults.put("visible_statistics", "15");
        defaults.put("enable_power_save_mode", "false");
        defaults.put("power_save_mode_at_low_battery", "false");
        defaults.put("power_save_mode_battery_level", "5");
        // Replaces the "0" put for current_status above, so the effective default is -1, which the
        // status readers treat as no status selected.
        defaults.put("current_status", "-1");
        defaults.put("current_status_value", "-1");
        defaults.put("key_admin_access", "0");
        // -1 means no mode is selected: getCurrentUserMode then returns null and per-mode keys
        // resolve to the store name "mode_tmp".
        defaults.put("user_mode", "-1");
        defaults.put("key_china_miui_is_checked", "0");
        defaults.put("key_china_autostartup_is_checked", "0");

        // Keys in this list are read and written in "common_preferences" whatever mode is current;
        // every other key goes to the current mode's store. user_modes and user_mode are in it, so
        // finding the current mode never depends on the current mode.
        commonKeys = Arrays.asList(
                "key_last_saved_version_code",
                "key_last_saved_timestamp_latest_data_and_actions_analytics",
                "server_host",
                "server_port",
                "unit_id",
                "unit_password",
                "user_modes",
                "user_mode",
                "failed_send_attempt",
                "prefs_is_migrated",
                "key_china_miui_is_checked",
                "use_admin_password",
                "can_turn_off_service",
                "admin_password",
                "statuses",
                "enable_debug_mode",
                "enable_remote_control",
                "measure",
                "key_is_user_modes_migrated",
                "key_admin_access",
                "KEY_CHAT_IS_ENABLED",
                "is_first_start",
                "use_ble",
                "ble_uuid",
                "ble_major",
                "ble_minor"
        );
    }

    /**
     * Makes the next per-mode lookup in getStoreNameForKey re-read the current mode from user_mode
     * and user_modes.
     */
    public static void clearCurrentUserMode() {
        currentUserMode = null;
    }

    /**
     * Passes the list stored now, so the old current mode can still be found by its old index
     * while applyUserModes remaps it.
     */
    public static void saveUserModes(Context context, List<UserModeEntity> userModes) {
        List<UserModeEntity> currentModes = getUserModes(context);
        applyUserModes(context, userModes, currentModes);
    }

    /**
     * Uses UserModeEntity equals to delete the stores of modes that were dropped and to seed
     * stores for new modes, before the list is written. The JSON is saved last, so
     * getCurrentUserMode below still resolves the old index against the old list.
     */
    private static void applyUserModes(Context context, List<UserModeEntity> userModes, List<UserModeEntity> currentModes) {
        for (UserModeEntity userMode : currentModes) {
            if (!userModes.contains(userMode)) {
                deleteUserModeStore(context, userMode);
            }
        }
        for (UserModeEntity userMode : userModes) {
            if (!currentModes.contains(userMode)) {
                createUserModeDefaults(context, userMode);
            }
        }
        // Example: old sorted list [A, B, C] with user_mode 2 selects C; for the new list [C, D],
        // indexOf gives 0 and "0" is stored. If C is dropped, indexOf gives -1 and 0 is stored.
        // When nothing was selected, indexOf(null) is -1 as well, so user_mode stays -1.
        int oldIndex = Integer.valueOf(getSetting(context, "user_mode"));
        int newIndex = userModes.indexOf(getCurrentUserMode(context));
        if (oldIndex != newIndex) {
            setSetting(context, "user_mode", String.valueOf(newIndex < 0 ? 0 : newIndex));
        }
        saveList(context, "user_modes", userModes);
    }

    /**
     * user_modes is a common key, so this reads the shared store whatever mode is cached. A
     * missing value gives an empty list; the result is a new mutable list sorted oldest first by
     * create date.
     */
    public static List<UserModeEntity> getUserModes(Context context) {
        UserModeEntity[] userModeArr = loadValue(context, "user_modes", UserModeEntity[].class);
        List<UserModeEntity> userModes = userModeArr != null ? new ArrayList<>(Arrays.asList(userModeArr)) : new ArrayList<>();
        Collections.sort(userModes, new Comparator<UserModeEntity>() {
            @Override
            public int compare(UserModeEntity userMode, UserModeEntity userMode2) {
                return Long.compare(userMode.getCreateDate(), userMode2.getCreateDate());
            }
        });
        return userModes;
    }

    /**
     * user_mode is an index into the create-date-sorted list from getUserModes; out-of-range
     * values, including the -1 default, give null.
     */
    public static UserModeEntity getCurrentUserMode(Context context) {
        List<UserModeEntity> userModes = getUserModes(context);
        int userModeIndex = Integer.valueOf(getSetting(context, "user_mode"));
        if (userModeIndex >= 0 && userModeIndex < userModes.size()) {
            return userModes.get(userModeIndex);
        }
        return null;
    }

    /**
     * Each mode keeps its own current_status index, so the selection is remapped per mode by
     * finding the previously selected entity in the new list with equals. Example: old [X, Y], a
     * mode with current_status 1 (Y), new [Y] gives index 0. If Y is gone, or the old index lies
     * past the old list, the mode's current_status and current_status_value both become -1.
     */
    public static void saveStatuses(Context context, List<StatusEntity> statuses) {
        List<StatusEntity> oldStatuses = getStatuses(context);

        for (UserModeEntity userMode : getUserModes(context)) {
            // Reads each mode's store by name instead of through getStoreNameForKey, so every mode
            // is updated, not only the cached one. A mode with no row falls back to -1 and is
            // skipped.
            int oldIndex = Integer.valueOf(queryValue(context, "current_status", defaults.get("current_status"), getUserModeStoreName(userMode)));
            if (oldIndex != -1) {
                int newIndex;
                if (oldIndex < oldStatuses.size()) {
                    newIndex = statuses.indexOf(oldStatuses.get(oldIndex));
                    if (newIndex != -1) {
                        storeValue(context, "current_status", String.valueOf(newIndex), getUserModeStoreName(userMode));
                    } else {
                        storeValue(context, "current_status", "-1", getUserModeStoreName(userMode));
                        storeValue(context, "current_status_value", "-1", getUserModeStoreName(userMode));
                    }
                } else {
                    newIndex = -1;
                    storeValue(context, "current_status", "-1", getUserModeStoreName(userMode));
                    storeValue(context, "current_status_value", "-1", getUserModeStoreName(userMode));
                }

                // The selected value is reset when the values of the kept status changed
                if (newIndex != -1 && !oldStatuses.get(oldIndex).getValuesString().equals(statuses.get(newIndex).getValuesString())) {
                    storeValue(context, "current_status_value", "-1", getUserModeStoreName(userMode));
                }
            }
        }
        // statuses is a common key, so all modes share one list while the selection inside it is
        // kept per mode.
        saveList(context, "statuses", statuses);
    }

    public static List<StatusEntity> getStatuses(Context context) {
        return loadStatuses(context, null);
    }

    /**
     * A null storeName means the store chosen for "statuses", which is common_preferences; a given
     * store name reads the list from that store instead.
     */
    private static List<StatusEntity> loadStatuses(Context context, String storeName) {
        if (storeName == null) {
            storeName = getStoreNameForKey(context, "statuses");
        }
        StatusEntity[] statusesArr = loadValueFromStore(context, "statuses", StatusEntity[].class, storeName);
        List<StatusEntity> statuses = statusesArr != null ? new ArrayList<>(Arrays.asList(statusesArr)) : new ArrayList<>();
        Collections.sort(statuses, new Comparator<StatusEntity>() {
            @Override
            public int compare(StatusEntity statusEntity, StatusEntity statusEntity2) {
                return Long.compare(statusEntity.getCreateDate(), statusEntity2.getCreateDate());
            }
        });
        return statuses;
    }

    /**
     * Returns the selected status's name parameter paired with the text of its selected value.
     * current_status and current_status_value are per-mode keys, read from the cached mode's
     * store. A status index of -1 or past the list, or a negative value index, gives null.
     */
    public static Pair<String, String> getCurrentStatusPair(Context context) {
        List<StatusEntity> statuses = getStatuses(context);
        if (statuses.size() > 0) {
            int statusIndex = Integer.valueOf(getSetting(context, "current_status"));
            if (statusIndex != -1 && statusIndex < statuses.size()) {
                StatusEntity currentStatus = statuses.get(statusIndex);
                int valueIndex = Integer.valueOf(getSetting(context, "current_status_value"));
                if (valueIndex >= 0) {
                    return new Pair<>(currentStatus.getNameParameter(), currentStatus.getValues().get(valueIndex));
                }
            }
        }
        return null;
    }

    /**
     * Returns the raw current_status_value only for a selected status whose isSendIndex is true;
     * otherwise returns -1.
     */
    public static Integer getCurrentStatusValue(Context context) {
        List<StatusEntity> statuses = getStatuses(context);
        if (statuses.size() > 0) {
            int statusIndex = Integer.valueOf(getSetting(context, "current_status"));
            if (statusIndex != -1 && statusIndex < statuses.size() && statuses.get(statusIndex).isSendIndex()) {
                return Integer.valueOf(getSetting(context, "current_status_value"));
            }
        }
        return -1;
    }

    /**
     * schedules is not a common key, so each mode keeps its own schedule list in its store.
     */
    public static void saveSchedules(Context context, List<ScheduleEntity> schedules) {
        saveList(context, "schedules", schedules);
    }

    /**
     * Reads from the current mode's store and sorts oldest first; when no list is saved, returns
     * an empty list.
     */
    public static List<ScheduleEntity> getSchedules(Context context) {
        ScheduleEntity[] schedulesArr = loadValue(context, "schedules", ScheduleEntity[].class);
        List<ScheduleEntity> schedules = schedulesArr != null ? new ArrayList<>(Arrays.asList(schedulesArr)) : new ArrayList<>();
        Collections.sort(schedules, new Comparator<ScheduleEntity>() {
            @Override
            public int compare(ScheduleEntity schedule, ScheduleEntity schedule2) {
                return Long.compare(schedule.getCreateDate(), schedule2.getCreateDate());
            }
        });
        return schedules;
    }

    /**
     * Example: a mode with create date 42 gets the store "mode_42", and a null mode gives
     * "mode_tmp". Two modes with the same create date share one store.
     */
    private static String getUserModeStoreName(UserModeEntity userMode) {
        String userModePrefix = "mode_";
        String userModeDate = String.valueOf(userMode != null ? userMode.getCreateDate() : "tmp");
        return userModePrefix + userModeDate;
    }

    /**
     * Common keys never touch the mode cache. For any other key, the first call loads the current
     * mode, which reads only common keys, so the lookup does not recurse.
     */
    private static String getStoreNameForKey(Context context, String key) {
        if (commonKeys.contains(key)) {
            return "common_preferences";
        }
        if (currentUserMode == null) {
            currentUserMode = getCurrentUserMode(context);
        }
        return getUserModeStoreName(currentUserMode);
    }

    /**
     * Access is granted when use_admin_password is not "true"; otherwise the stored
     * key_admin_access level must be at least the requested one. Example: with the password on and
     * key_admin_access 1, level 1 is granted and level 2 is not.
     */
    public static boolean isAdminAccessGranted(Context context, int accessLevel) {
        return !Boolean.valueOf(getSetting(context, "use_admin_password")) || Integer.valueOf(getSetting(context, "key_admin_access")) >= accessLevel;
    }

    public static String getBleUuid(Context context) {
        return getSetting(context, "ble_uuid");
    }

    /**
     * Tries an update of the row matching the key in the store's URI and inserts only when the
     * update reports zero rows, so repeated writes of a key update its row instead of adding rows.
     */
    private static void storeValue(Context context, String key, String value, String storeName) {
        ContentValues values = toContentValues(key, value);
        Uri uri = Uri.withAppendedPath(SettingsContentProvider.CONTENT_URI, storeName);
        if (context.getContentResolver().update(uri, values, "key=?", new String[]{key}) == 0) {
            context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * The store follows getStoreNameForKey, so a per-mode key goes to the cached current mode's
     * store.
     */
    public static void setSetting(Context context, String key, String value) {
        String storeName = getStoreNameForKey(context, key);
        storeValue(context, key, value, storeName);
    }

    private static ContentValues toContentValues(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    /**
     * Both the stored value and the fallback are non-null strings, so the result is never null.
     */
    public static String getSetting(Context context, String key) {
        String value = defaults.get(key);
        value = value == null ? "" : value;
        return getSettingOrDefault(context, key, value);
    }

    private static String getSettingOrDefault(Context context, String key, String defaultValue) {
        String storeName = getStoreNameForKey(context, key);
        return queryValue(context, key, defaultValue, storeName);
    }

    /**
     * Selects by key in the given store and takes the first matching row. A missing row, a null
     * value column, a null cursor or any exception from the query all give defaultValue, and the
     * cursor is closed in every case.
     */
    private static String queryValue(Context context, String key, String defaultValue, String storeName) {
        Cursor cursor = null;
        String value = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(SettingsContentProvider.CONTENT_URI, storeName), new String[]{"key", "value"}, "key=?", new String[]{key}, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value == null ? defaultValue : value;
    }

    /**
     * Serialises the whole list as one JSON string and writes it with setSetting, so the store
     * choice follows the key as for any single setting.
     */
    private static <V> void saveList(Context context, String key, List<V> items) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(items);
        setSetting(context, key, jsonString);
    }

    /**
     * Returns null when the key has no row; the list getters turn that into an empty list.
     */
    private static <V> V loadValue(Context context, String key, Class<V> tClass) {
        return loadValueFromStore(context, key, tClass, getStoreNameForKey(context, key));
    }

    /**
     * Passing null as the fallback lets a missing key skip Gson; a stored value must parse as
     * tClass or fromJson throws.
     */
    private static <V> V loadValueFromStore(Context context, String key, Class<V> tClass, String storeName) {
        V result = null;
        String jsonString = queryValue(context, key, null, storeName);
        if (jsonString != null) {
            Gson gson = new Gson();
            result = gson.fromJson(jsonString, tClass);
        }
        return result;
    }

    /**
     * Mode stores are deleted first because finding them needs the user_modes list kept in
     * common_preferences, which reads as empty once that store is gone. Clearing the cache last
     * makes the next per-mode lookup resolve to "mode_tmp".
     */
    public static void clearAllSettings(Context context) {
        deleteAllUserModeStores(context);
        context.getContentResolver().delete(Uri.withAppendedPath(SettingsContentProvider.CONTENT_URI, "common_preferences"), null, null);
        clearCurrentUserMode();
    }

    private static void deleteAllUserModeStores(Context context) {
        List<UserModeEntity> userModes = getUserModes(context);
        for (int i = 0; i < userModes.size(); i++) {
            UserModeEntity userMode = userModes.get(i);
            deleteUserModeStore(context, userMode);
        }
    }

    /**
     * Deletes every row of the mode's store by passing no selection.
     */
    private static void deleteUserModeStore(Context context, UserModeEntity userMode) {
        context.getContentResolver().delete(Uri.withAppendedPath(SettingsContentProvider.CONTENT_URI, getUserModeStoreName(userMode)), null, null);
    }

    /**
     * Only the keys listed here are written into a new mode's store. Every other mode key is read
     * from the defaults map until it is set. This is only called for modes that have no store yet,
     * so it never overwrites values. Agent and custom modes also seed the common status list
     * while it is empty.
     */
    private static void createUserModeDefaults(Context context, UserModeEntity userMode) {
        List<ContentValues> values = new ArrayList<>();
        values.add(toContentValues("location_source", defaults.get("location_source")));
        values.add(toContentValues("data_collection_timeout", defaults.get("data_collection_timeout")));
        values.add(toContentValues("motion_detectors_timeout", defaults.get("motion_detectors_timeout")));
        values.add(toContentValues("detect_motion_continuously", defaults.get("detect_motion_continuously")));
        values.add(toContentValues("send_data_in_roaming", defaults.get("send_data_in_roaming")));
        values.add(toContentValues("enable_filtration", defaults.get("enable_filtration")));
        values.add(toContentValues("send_parameter_lbs", defaults.get("send_parameter_lbs")));
        values.add(toContentValues("send_parameter_provider_name", defaults.get("send_parameter_provider_name")));
        values.add(toContentValues("send_parameter_accuracy", defaults.get("send_parameter_accuracy")));
        values.add(toContentValues("send_parameter_battery_level", defaults.get("send_parameter_battery_level")));
        // send_parameter_low_battery has no entry in defaults, so this row's value is null and
        // later reads of it fall back to an empty string.
        values.add(toContentValues("send_parameter_low_battery", defaults.get("send_parameter_low_battery")));
        values.add(toContentValues("send_parameter_last_status", defaults.get("send_parameter_last_status")));
        values.add(toContentValues("send_location_service_status", defaults.get("send_location_service_status")));
        values.add(toContentValues("enable_debug_mode", defaults.get("enable_debug_mode")));

        switch (userMode.getType()) {
            case 0: {
                // driver
                values.add(toContentValues("data_collection_mode", context.getString(R.string.driver_data_acquisition_mode)));
                values.add(toContentValues("data_sending_mode", context.getString(R.string.driver_data_sending_mode)));
                values.add(toContentValues("filtration_min_time", context.getString(R.string.driver_filtration_min_time_seconds)));
                values.add(toContentValues("filtration_min_distance", context.getString(R.string.driver_filtration_min_distance_meters)));
                values.add(toContentValues("filtration_change_in_course", context.getString(R.string.driver_filtration_change_in_course_degrees)));
                values.add(toContentValues("filtration_change_in_speed", context.getString(R.string.driver_filtration_change_in_speed_kph)));
                values.add(toContentValues("filtration_max_accuracy", context.getString(R.string.driver_filtration_max_accuracy_meters)));
                break;
            }
            case 1: {
                // agent
                values.add(toContentValues("data_collection_mode", context.getString(R.string.agent_data_acquisition_mode)));
                values.add(toContentValues("data_sending_timeout", context.getString(R.string.agent_data_sending_timeout_min)));
                values.add(toContentValues("data_sending_mode", context.getString(R.string.agent_data_sending_mode)));
                values.add(toContentValues("filtration_min_time", context.getString(R.string.agent_filtration_min_time_seconds)));
                values.add(toContentValues("filtration_min_distance", context.getString(R.string.agent_filtration_min_distance_meters)));
                values.add(toContentValues("filtration_change_in_course", context.getString(R.string.agent_filtration_change_in_course_degrees)));
                values.add(toContentValues("filtration_change_in_speed", context.getString(R.string.agent_filtration_change_in_speed_kph)));
                values.add(toContentValues("filtration_max_accuracy", context.getString(R.string.agent_filtration_max_accuracy_meters)));
                // A single status with three values, written under "statuses" in the common store
                // where statuses are read, unless statuses are already saved there.
                if (getStatuses(context).isEmpty()) {
                    setSetting(context, "statuses", buildDefaultStatuses(context).getAsString("value"));
                }
                break;
            }
            case 2: {
                // child
                values.add(toContentValues("data_collection_mode", context.getString(R.string.child_data_acquisition_mode)));
                values.add(toContentValues("data_collection_timeout", context.getString(R.string.child_data_acquisition_timeout)));
                values.add(toContentValues("data_sending_timeout", context.getString(R.string.child_data_sending_timeout_min)));
                values.add(toContentValues("data_sending_mode", context.getString(R.string.child_data_sending_mode)));
                values.add(toContentValues("filtration_max_accuracy", context.getString(R.string.child_filtration_max_accuracy_meters)));
                break;
            }
            // Any type other than 0, 1 or 2 lands here and gets the custom resource values.
            default: {
                values.add(toContentValues("data_sending_timeout", defaults.get("data_sending_timeout")));
                // Only modes in this branch get operation_mode and data_settings rows.
                values.add(toContentValues("operation_mode", context.getString(R.string.custom_operation_mode_items)));
                values.add(toContentValues("data_settings", context.getString(R.string.custom_data_settings_items)));
                if (getStatuses(context).isEmpty()) {
                    setSetting(context, "statuses", buildDefaultStatuses(context).getAsString("value"));
                }
                break;
            }
        }
        // Writes all rows in one bulkInsert, with none of storeValue's update step. Statuses
        // seeded above were already written to the common store by setSetting and are not part of
        // this batch.
        context.getContentResolver().bulkInsert(Uri.withAppendedPath(SettingsContentProvider.CONTENT_URI, getUserModeStoreName(userMode)), values.toArray(new ContentValues[values.size()]));
    }

    /**
     * Builds a one-status list with three values and the current time as its create date, so it
     * sorts before any status created later. The callers read only the JSON under "value"; the
     * "key" entry is not used.
     */
    private static ContentValues buildDefaultStatuses(Context context) {
        StatusEntity status = new StatusEntity(
                context.getString(R.string.availability),
                context.getString(R.string.custom_status_name_parameter),
                Arrays.asList(context.getString(R.string.available), context.getString(R.string.busy), context.getString(R.string.away)),
                System.currentTimeMillis()
        );
        List<StatusEntity> statuses = new ArrayList<>();
        statuses.add(status);
        ContentValues value = new ContentValues();
        value.put("key", "statuses");
        value.put("value", new Gson().toJson(statuses));
        return value;
    }

    /**
     * Concatenates the connection settings from the common store with the current mode's
     * collection, sending, filtration and parameter values, then hashes the result. Different
     * values almost always give a different number. Keys with no default, such as server_host, add
     * an empty string while unset.
     */
    public static int getSettingsHash(Context context) {
        return (getSetting(context, "server_host") +
                getSetting(context, "server_port") +
                getSetting(context, "unit_id") +
                getSetting(context, "unit_password") +
                getSetting(context, "data_collection_mode") +
                getSetting(context, "data_sending_mode") +
                getSetting(context, "location_source") +
                getSetting(context, "data_collection_timeout") +
                getSetting(context, "data_sending_timeout") +
                getSetting(context, "motion_detectors_timeout") +
                getSetting(context, "detect_motion_continuously") +
                getSetting(context, "send_data_in_roaming") +
                getSetting(context, "enable_filtration") +
                getSetting(context, "filtration_min_time") +
                getSetting(context, "filtration_min_distance") +
                getSetting(context, "filtration_change_in_course") +
                getSetting(context, "filtration_change_in_speed") +
                getSetting(context, "filtration_max_accuracy") +
                getSetting(context, "send_parameter_lbs") +
                getSetting(context, "send_parameter_provider_name") +
                getSetting(context, "send_parameter_accuracy") +
                getSetting(context, "send_parameter_battery_level") +
                getSetting(context, "send_parameter_low_battery") +
                getSetting(context, "send_parameter_last_status") +
                getSetting(context, "send_parameter_mock_location") +
                getSetting(context, "send_location_service_status")).hashCode();
    }

    /**
     * Handles each mode not yet marked with key_is_service_start_by_event. For such a mode it
     * turns off auto_startup, and also work_while_charging when work_by_schedule is on, then sets
     * the marker so later calls leave that mode alone. Every read and write names the mode's
     * store, so the cached current mode plays no part.
     */
    public static void disableAutoStartForModes(Context context) {
        List<UserModeEntity> userModes = getUserModes(context);
        // With no mode selected this is "mode_tmp", which matches no listed mode, so the receiver
        // step below is skipped.
        String currentUserModeStore = getUserModeStoreName(getCurrentUserMode(context));
        for (UserModeEntity userMode : userModes) {
            String storeName = getUserModeStoreName(userMode);
            if (!Boolean.valueOf(queryValue(context, "key_is_service_start_by_event", "false", storeName))) {
                if (Boolean.valueOf(SettingsStore.queryValue(context, "work_by_schedule", "false", storeName))) {
                    storeValue(context, "work_while_charging", "false", storeName);
                    if (storeName.equals(currentUserModeStore)) {
                        // For the current mode the change also takes effect at once:
                        // PowerConnectionReceiver is disabled as a component and unregistered. Any
                        // exception is printed, and the store updates still continue.
                        try {
                            AppUtils.setComponentEnabled(context, PowerConnectionReceiver.class, false);
                            ReceiverRegistrar.unregisterPowerReceiver(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                storeValue(context, "auto_startup", "false", storeName);
                storeValue(context, "key_is_service_start_by_event", "true", storeName);
            }
        }
    }

}
