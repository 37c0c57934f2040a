/*
 * Moves app settings between SettingsStore and JSON, and keeps two timestamps in its own
 * SharedPreferences file to pace automatic exports. sendPeriodicConfig records when a valid
 * session is first seen, then starts a ConfigSaveTask three days later and again thirty days after
 * each successful export. The task runs exportConfig, which reads the settings into one JSON
 * object, hands it to ServerReporter.sendConfigFile and returns the text. applyRemoteConfig parses
 * incoming JSON and writes each known key that passes its range or emptiness check, leaving absent
 * or rejected keys unchanged.
 */
package com.jalberix.wiatag.util;

import static com.jalberix.wiatag.util.prefs.SettingsStore.setSetting;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jalberix.wiatag.ReceiverRegistrar;
import com.jalberix.wiatag.core.connection.ServerReporter;
import com.jalberix.wiatag.receivers.PowerConnectionReceiver;
import com.jalberix.wiatag.util.model.ScheduleEntity;
import com.jalberix.wiatag.util.model.StatusEntity;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConfig {
    /**
     * The logger is tagged with the simple class name only.
     */
    private static final Logger logger = LoggerFactory.getLogger(RemoteConfig.class.getSimpleName());

    /**
     * This preferences file holds only the login time and the last export time, apart from the
     * settings kept by SettingsStore.
     */
    private static final String SHARED_PREFS = "remove_config_prefs";

    private static final String KEY_LOGIN_TIME = "login_time";
    private static final String KEY_LAST_SENT_CFG_TIME = "last_sent_cfg_time";

    public static void setLoginTime(Context context, long loginTime) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getLoginTime already sees the new value.
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LOGIN_TIME, loginTime).apply();
    }

    /**
     * @return timestamp (ms) (0 - not set)
     */
    public static long getLoginTime(Context context) {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_LOGIN_TIME, 0);
    }

    public static void setLastSentConfigTime(Context context, long time) {
        // Written only from ConfigSaveTask after an export that returned non-empty text.
        context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_SENT_CFG_TIME, time).apply();
    }

    /**
     * @return timestamp (ms) (0 - not set)
     */
    public static long getLastSentConfigTime(Context context) {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_SENT_CFG_TIME, 0);
    }

    public static void sendPeriodicConfig(Context context) {
        // A stored 0 means no valid session has been seen yet, which picks the first branch below.
        long loginTime = getLoginTime(context);

        // A session counts as valid only when both unit_id and server_host hold non-empty values.
        boolean isSessionValid = !TextUtils.isEmpty(SettingsStore.getSetting(context, "unit_id"))
                && !TextUtils.isEmpty(SettingsStore.getSetting(context, "server_host"))
                && !TextUtils.isEmpty(SettingsStore.getSetting(context, "server_host"));

        // The first call that sees a valid session only stores the current time and exports
        // nothing. While the session stays invalid the login time stays 0, so the three-day wait
        // starts from the first valid session.
        if (loginTime == 0) {
            // сохраняем время логина
            if (isSessionValid) {
                setLoginTime(context, System.currentTimeMillis());
            }
        } else {
            // Once a login time is stored, an invalid session skips the export check but keeps
            // both stored times.
            if (!isSessionValid) {
                return;
            }
            long time = System.currentTimeMillis();
            long last_sent_time = getLastSentConfigTime(context);
            // The pattern gives year.month.day_hour:minute in the device's default time zone;
            // Locale.US keeps the digits ASCII whatever the device language is.
            String date_str = new SimpleDateFormat("yyyy.MM.dd_HH:mm", Locale.US).format(new Date(time));

            if (last_sent_time == 0) {
                // Three days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which still fits in an
                // int. This branch covers the first export after login.
                if (time - loginTime >= 3 * 24 * 60 * 60 * 1000) {
                    String file_name = "cfg_3d_" + date_str + ".json";

                    // AsyncTask.execute must be called on the main thread, so callers of
                    // sendPeriodicConfig have to run there.
                    new ConfigSaveTask(context, file_name, time).execute();
                }
            } else {
                // The 30L makes the product a long: thirty days is 2,592,000,000 ms, above
                // Integer.MAX_VALUE of 2,147,483,647, which int arithmetic would overflow.
                if (time - last_sent_time >= 30L * 24 * 60 * 60 * 1000) {
                    String file_name = "cfg_30d_" + date_str + ".json";

                    new ConfigSaveTask(context, file_name, time).execute();
                }
            }
        }
    }

    /**
     * Runs exportConfig off the main thread and stores the send time only once the export has
     * produced text.
     */
    private static class ConfigSaveTask extends AsyncTask<Void, Void, String> {
        private final Context appContext;
        private final String fileName;
        private final long timestamp;

        ConfigSaveTask(Context context, String file_name, long time) {
            fileName = file_name;
            timestamp = time;
            // Keeping the application context stops the task from holding on to an Activity or
            // Service context while it runs.
            appContext = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // exportConfig returns "" when building or sending the JSON throws, which
            // onPostExecute treats as a failure.
            return RemoteConfig.exportConfig(appContext, fileName);
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result is a failed export and stores no time, so a later call tries again.
            // The stored time is when the task was created, not when it finished. Until this
            // runs, another sendPeriodicConfig call still sees the old time.
            if (!s.isEmpty()) {
                RemoteConfig.setLastSentConfigTime(appContext, timestamp);
            }
        }
    }

    /**
     * Each key is optional and is checked on its own, so a partial config changes only the
     * settings it names. Invalid JSON throws in the constructor and nothing is applied.
     */
    public static void applyRemoteConfig(Context context, String config) {
        try {
            logger.info("importRemoteConfig");
            JSONObject json = new JSONObject(config);

            // An empty host is skipped, so a config cannot clear the stored server host.
            if (json.has("server_host") && !json.optString("server_host", "").isEmpty()) {
                setSetting(context, "server_host", json.optString("server_host"));
            }

            // With the helper's "greater than 0" test, a port of 0, a negative or a non-numeric
            // value is ignored.
            importIntSettingWithDefault(context, json, "server_port", 0);

            if (json.has("unit_id") && !json.optString("unit_id", "").isEmpty()) {
                // A new unit id goes through AppUtils.onUnitIdChanged rather than a plain
                // setSetting call.
                AppUtils.onUnitIdChanged(context, json.optString("unit_id"));
            }

            // Unlike the host, an empty password string is written, so a config can clear it.
            if (json.has("unit_password") && json.optString("unit_password", null) != null) {
                setSetting(context, "unit_password", json.optString("unit_password"));
            }

            // Only modes 0 to 2 are accepted. The -1 fallback makes a missing or non-numeric value
            // fail the range test.
            if (json.has("data_collection_mode") && json.optInt("data_collection_mode", -1) >= 0
                    && json.optInt("data_collection_mode", -1) <= 2) {
                setSetting(context, "data_collection_mode", String.valueOf(json.optInt("data_collection_mode")));
            }

            importIntSettingWithDefault(context, json, "data_collection_timeout", 0);

            // Unlike the timeouts, 0 is accepted here, because this helper only rejects negative
            // numbers.
            importNonNegativeIntSetting(context, json, "motion_detectors");

            importBooleanSetting(context, json, "detect_motion_continuously");

            importIntSettingWithDefault(context, json, "motion_detectors_timeout", 0);

            if (json.has("data_sending_mode") && json.optInt("data_sending_mode", -1) >= 0
                    && json.optInt("data_sending_mode", -1) <= 2) {
                setSetting(context, "data_sending_mode", String.valueOf(json.optInt("data_sending_mode")));
            }

            importIntSettingWithDefault(context, json, "data_sending_timeout", 0);

            importBooleanSetting(context, json, "send_data_in_roaming");

            // schedule import
            if (!importBooleanSettingValue(context, json, "auto_startup")
                    & !importBooleanSettingValue(context, json, "work_while_charging")
                    & importBooleanSetting(context, json, "work_by_schedule")
                    && json.has("schedules") && json.optJSONArray("schedules") != null) {
                // Reached only when all of these hold: auto_startup and work_while_charging are
                // absent or false, work_by_schedule is a boolean, and schedules is an array.
                // The single '&' imports all three start modes whatever their values.
                // work_by_schedule:false still imports schedules, because importBooleanSetting
                // reports whether it wrote, not the value.
                JSONArray array = json.optJSONArray("schedules");
                // Items that are not objects, or that lack a non-empty time_from, time_to or
                // week_days array, are dropped without a message.
                List<ScheduleEntity> scheduleEntityList = new ArrayList<>();

                for (int i=0; i< array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);

                    if (item != null
                            && item.optString("time_from") != null && !item.optString("time_from").isEmpty()
                            && item.optString("time_to") != null && !item.optString("time_to").isEmpty()
                            && item.optJSONArray("week_days") != null && item.optJSONArray("week_days").length() > 0) {
                        int unionValue = 0;
                        // Each day number minus one is used as the bit index, so days 1 and 3 use
                        // bits 0 and 2. buildSchedulesJson turns bit i back into day i + 1.
                        for (int j = 0; j < item.optJSONArray("week_days").length(); j++) {
                            unionValue = AppUtils.setBit(unionValue, item.optJSONArray("week_days").optInt(j) - 1, true);
                        }

                        // The two times are joined with a hyphen, for example "08:00" and "17:00"
                        // become "08:00-17:00". buildSchedulesJson splits them on that hyphen
                        // again.
                        String time = item.optString("time_from") + "-" + item.optString("time_to");
                        scheduleEntityList.add(new ScheduleEntity(time, unionValue, System.currentTimeMillis()));
                    }
                }

                // The list is saved even when no item passed the checks.
                SettingsStore.saveSchedules(context, scheduleEntityList);

                AppUtils.sendScheduleBroadcast(context);

                // These two settings are forced to false here even when the config left them out,
                // so schedule mode is the only start mode left on.
                setSetting(context, "auto_startup", String.valueOf(false));
                setSetting(context, "work_while_charging", String.valueOf(false));

                // A failure while turning off the power receiver is caught here, so the keys after
                // the schedules are still imported.
                try {
                    AppUtils.setComponentEnabled(context, PowerConnectionReceiver.class, false);
                    ReceiverRegistrar.unregisterPowerReceiver(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Location source accepts 0 to 3; a missing or non-numeric value falls back to -1 and
            // is rejected.
            if (json.has("location_source") && json.optInt("location_source", -1) >= 0
                    && json.optInt("location_source", -1) <= 3) {
                setSetting(context, "location_source", String.valueOf(json.optInt("location_source")));
            }

            importBooleanSetting(context, json, "enable_filtration");
            // The filtration values go through the -1 default, but the test still needs a value
            // above 0, so 0 is never written and the stored value is kept.
            importIntSetting(context, json, "filtration_min_time");
            importIntSetting(context, json, "filtration_min_distance");
            importIntSetting(context, json, "filtration_change_in_course");
            importIntSetting(context, json, "filtration_change_in_speed");
            importIntSetting(context, json, "filtration_max_accuracy");

            importBooleanSetting(context, json, "send_parameter_lbs");
            importBooleanSetting(context, json, "send_parameter_provider_name");
            importBooleanSetting(context, json, "send_parameter_accuracy");
            importBooleanSetting(context, json, "send_parameter_battery_level");
            importBooleanSetting(context, json, "send_parameter_last_status");
            importBooleanSetting(context, json, "send_location_service_status");
            importBooleanSetting(context, json, "send_parameter_mock_location");

            importBooleanSetting(context, json, "enable_action_send_photo");
            importBooleanSetting(context, json, "enable_action_send_position");
            importBooleanSetting(context, json, "enable_action_send_sos");
            importBooleanSetting(context, json, "enable_action_send_qr");

            // Accepts any value from 0 up.
            importNonNegativeIntSetting(context, json, "visible_statistics");

            // user mode import
            if (json.has("user_mode") && json.optInt("user_mode", -1) >= 0
                    && json.optInt("user_mode", -1) <= SettingsStore.getUserModes(context).size() - 1) {
                setSetting(context, "user_mode", String.valueOf(json.optInt("user_mode")));
                // The current user mode is cleared only after a new user_mode has been written.
                SettingsStore.clearCurrentUserMode();
            }

            importBooleanSetting(context, json, "use_admin_password");
            // Like unit_password, an empty admin password string is written and replaces the
            // stored one.
            if (json.has("admin_password") && json.optString("admin_password", null) != null) {
                setSetting(context, "admin_password", json.optString("admin_password"));
            }

            // Photo quality accepts 0 to 3; values outside that range leave the setting as it was.
            if (json.has("photo_quality") && json.optInt("photo_quality", -1) >= 0
                    && json.optInt("photo_quality", -1) <= 3) {
                setSetting(context, "photo_quality", String.valueOf(json.optInt("photo_quality")));
            }

            importBooleanSetting(context, json, "enable_debug_mode");
            importBooleanSetting(context, json, "power_save_mode_at_low_battery");
            importBooleanSetting(context, json, "enable_power_save_mode");

            // visible settings import
            if (json.has("visible_settings") && json.optJSONObject("visible_settings") != null) {
                JSONObject jsonVisibleSettings = json.optJSONObject("visible_settings");

                importNonNegativeIntSetting(context, jsonVisibleSettings, "connection_settings");
                importNonNegativeIntSetting(context, jsonVisibleSettings, "operation_mode");
                importNonNegativeIntSetting(context, jsonVisibleSettings, "data_settings");
                importNonNegativeIntSetting(context, jsonVisibleSettings, "main_screen_customizer");

                // bit 16 is always kept set
                if (jsonVisibleSettings.has("administrative_settings") && jsonVisibleSettings.optInt("administrative_settings", -1) >= 0) {
                    // A value of 3 is stored as 19, and a value that already has 16 set is stored
                    // unchanged.
                    setSetting(context, "administrative_settings", String.valueOf(jsonVisibleSettings.optInt("administrative_settings") | 16));
                }

                if (jsonVisibleSettings.has("other_items")) {
                    String val = jsonVisibleSettings.getString("other_items");

                    // Only text that parses as a whole int is stored, for example "12", while
                    // "1.5" or "abc" leave the setting unchanged.
                    if (!TextUtils.isEmpty(val) && isInteger(val)) {
                        setSetting(context, "other_items", val);
                    }
                }
            }

            if (json.has("key_action_send_sos_phone") && json.optString("key_action_send_sos_phone") != null) {
                // An empty phone string is written too, which clears the stored number.
                setSetting(context, "key_action_send_sos_phone", json.optString("key_action_send_sos_phone"));
            }

            // statuses processing
            if (json.has("statuses") && json.optJSONArray("statuses") != null) {
                JSONArray array = json.optJSONArray("statuses");
                List<StatusEntity> statusEntityList = new ArrayList<>();
                // Index into statusEntityList, not into the JSON array, so skipped items do not
                // shift it.
                int active = 0;
                for (int i=0; i< array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);

                    if (item != null
                            && item.optString("name") != null && !item.optString("name").isEmpty()
                            && item.optString("paramName") != null && !item.optString("paramName").isEmpty()
                            && item.optString("paramName").matches(LatinInputFilter.allowedPattern)
                            && item.optJSONArray("values") != null && item.optJSONArray("values").length() > 0) {

                        List<String> values = new ArrayList<>();
                        for (int j = 0; j < item.optJSONArray("values").length(); j++) {
                           // Every value is stored as a string; optString turns numbers and
                           // booleans into their text form.
                           values.add(item.optJSONArray("values").optString(j));
                        }

                        StatusEntity statusEntity = new StatusEntity(item.optString("name"),
                                item.optString("paramName"), values, System.currentTimeMillis());

                        if (item.has("isSendIndex")) {
                            // Without an isSendIndex key, the entity keeps whatever its
                            // constructor set.
                            statusEntity.setSendIndex(item.optBoolean("isSendIndex", false));
                        }

                        statusEntityList.add(statusEntity);

                        // The last item flagged active wins, by its index in the saved list.
                        // With none flagged, status 0 is selected.
                        if (item.optBoolean("active", false)) {
                            active = statusEntityList.size() - 1;
                        }
                    }
                }

                SettingsStore.saveStatuses(context, statusEntityList);
                // current_status is written even when no item was valid, which leaves it at 0 for
                // an empty list.
                setSetting(context, "current_status", String.valueOf(active));
                // The selected status value is reset to -1 whenever a statuses array is imported.
                setSetting(context, "current_status_value", "-1");
            }
            // statuses processing end

            importBooleanSetting(context, json, "can_turn_off_service");

            // chat
            if (json.has("chat_on")) {
                try {
                    // A chat_on value that cannot be read as a boolean throws here and is caught
                    // just below, so nothing is stored and no CRC check is requested.
                    setSetting(context, "KEY_CHAT_IS_ENABLED", String.valueOf(json.getBoolean("chat_on")));
                    // A CRC check is requested right after the chat flag is stored, using a
                    // connection config built from the current settings.
                    ServerReporter.requestCrcCheck(context, AppUtils.buildConnectionConfig(context), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any exception not caught by the inner blocks lands here and stops the import. Keys
            // handled before it stay written and the later ones are skipped.
            logger.error("applyRemoteConfig " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the key was written, not its value, so a stored false still returns true. A
     * value that getBoolean cannot read is caught, logged and returns false.
     */
    private static boolean importBooleanSetting(Context context, JSONObject json, String settingName) {
        if (json.has(settingName)) {
            try {
                setSetting(context, settingName, String.valueOf(json.getBoolean(settingName)));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the boolean that was stored, so an absent key, an unreadable value and false all
     * return false.
     */
    private static boolean importBooleanSettingValue(Context context, JSONObject json, String settingName) {
        if (json.has(settingName)) {
            try {
                setSetting(context, settingName, String.valueOf(json.getBoolean(settingName)));
                return json.getBoolean(settingName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The -1 fallback makes a missing or non-numeric value fail, so 0 and anything higher is
     * written.
     */
    private static void importNonNegativeIntSetting(Context context, JSONObject json, String settingName) {
        if (json.has(settingName) && json.optInt(settingName, -1) >= 0) {
            setSetting(context, settingName, String.valueOf(json.optInt(settingName)));
        }
    }

    /**
     * Delegates with a fallback of -1; the result is the same as with 0, because only values above
     * 0 are written.
     */
    private static void importIntSetting(Context context, JSONObject json, String settingName) {
        importIntSettingWithDefault(context, json, settingName, -1);
    }

    private static void importIntSettingWithDefault(Context context, JSONObject json, String settingName, int defaultValue) {
        // The default only matters for values that are not numbers; with 0 or -1 those fail the
        // test. For example 5 is written, while 0 and -3 are skipped.
        if (json.has(settingName) && json.optInt(settingName, defaultValue) > 0) {
            setSetting(context, settingName, String.valueOf(json.optInt(settingName)));
        }
    }

    private static boolean isInteger(String val) {
        try {
            // Rejects text outside the int range or with spaces, so "2147483648" and " 7" both
            // return false.
            Integer.parseInt(val);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getRemoteConfigJson(Context context) {
        // Builds the same JSON as a scheduled export and also passes it to sendConfigFile, here
        // with an empty file name.
        return exportConfig(context, "");
    }

    public static String exportConfig(Context context, String fileName) {
        JSONObject json = null;

        try {
            // Keys largely match those read by applyRemoteConfig, so an export can be imported
            // again. chat_on is read from the KEY_CHAT_IS_ENABLED setting. user_mode stays as its
            // stored string when empty and is exported as a number otherwise.
            json = new JSONObject()
                    .put("server_host", getStringSetting(context, "server_host"))
                    .put("server_port", getIntSetting(context, "server_port"))
                    .put("unit_id", getStringSetting(context, "unit_id"))
                    .put("unit_password", getStringSetting(context, "unit_password"))
                    .put("data_collection_mode", getIntSetting(context, "data_collection_mode"))
                    .put("data_collection_timeout", getIntSetting(context, "data_collection_timeout"))
                    .put("motion_detectors", getIntSetting(context, "motion_detectors"))
                    .put("detect_motion_continuously", getBooleanSetting(context, "detect_motion_continuously"))
                    .put("motion_detectors_timeout", getIntSetting(context, "motion_detectors_timeout"))
                    .put("data_sending_mode", getIntSetting(context, "data_sending_mode"))
                    .put("data_sending_timeout", getIntSetting(context, "data_sending_timeout"))
                    .put("send_data_in_roaming", getBooleanSetting(context, "send_data_in_roaming"))
                    .put("auto_startup", getBooleanSetting(context, "auto_startup"))
                    .put("work_while_charging", getBooleanSetting(context, "work_while_charging"))
                    .put("work_by_schedule", getBooleanSetting(context, "work_by_schedule"))
                    .put("schedules", buildSchedulesJson(context))
                    .put("location_source", getIntSetting(context, "location_source"))
                    .put("enable_filtration", getBooleanSetting(context, "enable_filtration"))
                    .put("filtration_min_time", getIntSetting(context, "filtration_min_time"))
                    .put("filtration_min_distance", getIntSetting(context, "filtration_min_distance"))
                    .put("filtration_change_in_course", getIntSetting(context, "filtration_change_in_course"))
                    .put("filtration_change_in_speed", getIntSetting(context, "filtration_change_in_speed"))
                    .put("filtration_max_accuracy", getIntSetting(context, "filtration_max_accuracy"))
                    .put("send_parameter_lbs", getBooleanSetting(context, "send_parameter_lbs"))
                    .put("send_parameter_provider_name", getBooleanSetting(context, "send_parameter_provider_name"))
                    .put("send_parameter_accuracy", getBooleanSetting(context, "send_parameter_accuracy"))
                    .put("send_parameter_battery_level", getBooleanSetting(context, "send_parameter_battery_level"))
                    .put("send_parameter_last_status", getBooleanSetting(context, "send_parameter_last_status"))
                    .put("send_parameter_mock_location", getBooleanSetting(context, "send_parameter_mock_location"))
                    .put("send_location_service_status", getBooleanSetting(context, "send_location_service_status"))
                    .put("enable_action_send_photo", getBooleanSetting(context, "enable_action_send_photo"))
                    .put("enable_action_send_position", getBooleanSetting(context, "enable_action_send_position"))
                    .put("enable_action_send_sos", getBooleanSetting(context, "enable_action_send_sos"))
                    .put("key_action_send_sos_phone", getStringSetting(context, "key_action_send_sos_phone"))
                    .put("enable_action_send_qr", getBooleanSetting(context, "enable_action_send_qr"))
                    .put("visible_statistics", getIntSetting(context, "visible_statistics"))
                    .put("user_mode", TextUtils.isEmpty(SettingsStore.getSetting(context, "user_mode")) ?
                            getStringSetting(context, "user_mode") : Integer.valueOf(getIntSetting(context, "user_mode")))
                    .put("use_admin_password", getBooleanSetting(context, "use_admin_password"))
                    .put("admin_password", getStringSetting(context, "admin_password"))
                    .put("photo_quality", getIntSetting(context, "photo_quality"))
                    .put("enable_debug_mode", getBooleanSetting(context, "enable_debug_mode"))
                    .put("power_save_mode_at_low_battery", getBooleanSetting(context, "power_save_mode_at_low_battery"))
                    .put("enable_power_save_mode", getBooleanSetting(context, "enable_power_save_mode"))
                    .put("chat_on", getBooleanSetting(context, "KEY_CHAT_IS_ENABLED"))
                    .put("can_turn_off_service", getBooleanSetting(context, "can_turn_off_service"))
                    .put("statuses", buildStatusesJson(context));

            // The JSON is sent before the text is returned; if sending throws, the catch below
            // returns "" and ConfigSaveTask stores no time.
            ServerReporter.sendConfigFile(json.toString(), context, AppUtils.buildConnectionConfig(context), fileName);

            return json.toString();
        } catch (Exception e) {
            logger.error("exportConfig " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds one object per stored schedule, with its time split into time_from and time_to and
     * its bit mask turned back into day numbers.
     */
    private static JSONArray buildSchedulesJson(Context context) {
        List<ScheduleEntity> list = SettingsStore.getSchedules(context);
        JSONArray jsonArray = new JSONArray();

        for (ScheduleEntity item : list) {
            try {
                JSONArray week_days = new JSONArray();

                int days = item.getWeekDays();
                // Only bits 0 to 6 are read, giving day numbers 1 to 7; a mask of bits 0 and 2
                // becomes [1, 3].
                for (int i=0; i < 7; i++) {
                    if (AppUtils.isBitSet(days, i)) {
                        week_days.put(i + 1);
                    }
                }

                String[] time = item.getTime().split("-");
                JSONObject jsonObject = new JSONObject()
                        .put("time_from", time[0])
                        .put("time_to", time[1])
                        .put("week_days", week_days);

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    private static JSONArray buildStatusesJson(Context context) {
        List<StatusEntity> list = SettingsStore.getStatuses(context);
        // Integer.valueOf throws when current_status does not hold a number, and the exception
        // reaches exportConfig's catch.
        int activeIndex = Integer.valueOf(SettingsStore.getSetting(context, "current_status"));
        JSONArray jsonArray = new JSONArray();

        for (StatusEntity item : list) {
            try {
                JSONArray values = new JSONArray();

                for (String value : item.getValues()) {
                    values.put(value);
                }

                JSONObject jsonStatus = new JSONObject()
                        .put("name", item.getName())
                        .put("paramName", item.getNameParameter())
                        .put("isSendIndex", item.isSendIndex())
                        .put("values", values);

                // Only the selected status gets "active": true. The others omit the key, which
                // applyRemoteConfig reads as false, so the selection round-trips.
                if (activeIndex == list.indexOf(item)) {
                    jsonStatus.put("active", true);
                }

                jsonArray.put(jsonStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    private static String getStringSetting(Context context, String key) {
        return SettingsStore.getSetting(context, key);
    }

    private static int getIntSetting(Context context, String key) {
        try {
            return Integer.parseInt(SettingsStore.getSetting(context, key));
        } catch (NumberFormatException e) {
            // A value that is not a whole int is parsed as a double and truncated, so "2.0" gives
            // 2 and "7.9" gives 7. Text that fails both parses throws to exportConfig.
            return Double.valueOf(SettingsStore.getSetting(context, key)).intValue();
        }
    }

    private static boolean getBooleanSetting(Context context, String key) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, and false for null
        // or any other text.
        return Boolean.parseBoolean(SettingsStore.getSetting(context, key));
    }
}
