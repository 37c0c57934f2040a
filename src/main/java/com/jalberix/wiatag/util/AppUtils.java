/*
 * Static helpers for the rest of the app: notifications, location and NFC checks, view tweaks,
 * value formatting, log files and connection settings. Settings are read through SettingsStore by
 * key, and the same values feed the unit formatters, buildConnectionConfig,
 * buildConnectionParameters and onUnitIdChanged. getLogsDirectory resolves one logs folder, and
 * getLogFilePath, deleteLogs and sendLogsByEmail all build on it; sendLogsByEmail also writes a
 * config file there and zips the folder as an email attachment. Both notification methods create
 * their channel on Android O and later before posting. The class keeps no shared state apart from
 * the logger.
 */
package com.jalberix.wiatag.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.Constants;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.connection.SendOptions;
import com.jalberix.wiatag.core.connection.ServerReporter;
import com.jalberix.wiatag.core.lbs.Packet;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.receivers.ScheduleReceiver;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUtils {
    private static Logger logger = LoggerFactory.getLogger(AppUtils.class.getSimpleName());

    public interface DualCallback {
        void onSuccess();
        void onFailure();
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * DONT_KILL_APP keeps the app's process running while the manifest component is switched on or
     * off.
     */
    public static void setComponentEnabled(Context context, Class clazz, boolean isEnabled) {
        ComponentName componentName = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * A zero error leaves the message as is; any other value is treated as a string resource and
     * appended in parentheses, so "Tag read" with error "timeout" becomes "Tag read (timeout)".
     * The id passed to notify lets a later call with the same id replace this notification.
     */
    public static void showNfcNotification(Context context, int id, int stringId, int error) {
        String msg = context.getString(stringId);
        if (error != 0) {
            msg = msg + " (" + context.getString(error) + ")";
        }

        Notification notification = new NotificationCompat.Builder(context, "nfc")
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("NFC")
                .setContentTitle("NFC")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist on O and later before notify, or the notification is dropped;
        // re-creating a channel with an existing id does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("nfc", "NFC", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(id, notification);
    }

    /**
     * getDefaultAdapter returns null on devices without NFC, so callers must check for null.
     */
    public static NfcAdapter getNfcAdapter(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        return manager.getDefaultAdapter();
    }

    /**
     * GONE removes the view from layout instead of only hiding it. Null entries are skipped, so
     * optional views can be passed directly.
     */
    public static void setViewsVisible(boolean visible, View... view) {
        for (View v : view) {
            if (v != null) {
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Checks only the GPS provider, while isLocationEnabled accepts any location mode.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns quietly when there is no activity or no focused view, because the window token comes
     * from the focused view.
     */
    public static void hideKeyboard(Activity activity){
        if(activity != null && activity.getCurrentFocus() != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Picks the two largest units that fit the elapsed time. A future lastUpdateTime is clamped to
     * zero, so it reads "0 seconds ago".
     */
    public static String formatTimeAgo(Context context, long currentTime, long lastUpdateTime) {
        final Resources resources = context.getResources();

        long uptime = currentTime - lastUpdateTime;
        if (uptime < 0) {
            uptime = 0;
        }

        if (uptime < 60 * DateUtils.SECOND_IN_MILLIS) {
            uptime /= DateUtils.SECOND_IN_MILLIS;
            return String.format(resources.getString(R.string.seconds_ago),
                    String.valueOf(uptime));
        } else if (uptime < DateUtils.HOUR_IN_MILLIS) {
            // Example: 125,000 ms gives minutes = 2 and seconds = 125 - 120 = 5.
            final long minutes = uptime / (DateUtils.SECOND_IN_MILLIS * 60);
            final long seconds = ((uptime / 1000) - (minutes * 60));
            return String.format(resources.getString(R.string.minutes_seconds_ago),
                    String.valueOf(minutes), String.valueOf(seconds));
        } else if (uptime < DateUtils.DAY_IN_MILLIS) {
            final long hours = uptime / DateUtils.HOUR_IN_MILLIS;
            // Example: 3,725,000 ms gives hours = 1, leaving 125,000 ms, so minutes = 2 and
            // seconds are dropped.
            uptime -= hours * DateUtils.HOUR_IN_MILLIS;
            final long minutes = uptime / (DateUtils.SECOND_IN_MILLIS * 60);
            return String.format(resources.getString(R.string.hours_minutes_ago),
                    String.valueOf(hours), String.valueOf(minutes));
        } else {
            final long days = uptime / DateUtils.DAY_IN_MILLIS;
            // Leftover hours are taken after removing whole days, so 90,000,000 ms shows 1 day and
            // 1 hour.
            uptime -= days * DateUtils.DAY_IN_MILLIS;
            final long hours = uptime / DateUtils.HOUR_IN_MILLIS;
            return String.format(resources.getString(R.string.days_hours_ago),
                    String.valueOf(days), String.valueOf(hours));
        }
    }

    /**
     * Location speed arrives in metres per second; 10 m/s becomes 36 km/h before UnitConverter
     * applies the imperial or metric choice.
     */
    public static String formatSpeed(Context context, float speed) {
        UnitConverter.UnitType unit = UnitConverter.UnitType.kilometersPerHour;
        // m/s to km/h
        double kph = speed * 3.6;

        return UnitConverter.formatValue(context, unit, isImperialUnits(context), kph, true);
    }

    /**
     * The distance is passed in metres; UnitConverter converts it when isImperialUnits is true.
     */
    public static String formatDistance(Context context, double distance) {
        UnitConverter.UnitType unit = UnitConverter.UnitType.meter;

        return UnitConverter.formatValue(context, unit, isImperialUnits(context), distance, true);
    }

    /**
     * "%.0f" rounds to whole degrees using the default locale, so 89.6 prints as "90".
     */
    public static String formatBearing(Context context, float bearing) {
        final Resources resources = context.getResources();

        return String.format("%.0f", bearing) + " " + resources.getString(R.string.degree);
    }

    /**
     * An explicit intent, so only ScheduleReceiver in this app gets the broadcast.
     */
    public static void sendScheduleBroadcast(Context context) {
        context.sendBroadcast(new Intent(context, ScheduleReceiver.class));
    }

    /**
     * On KitKat and later the document picker is used with CATEGORY_OPENABLE, so only streamable
     * images are offered; older versions fall back to the media store gallery.
     */
    public static Intent createImagePickerIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            return intent;
        } else {
            return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
    }

    /**
     * On KitKat and later any mode other than OFF counts as enabled, and a missing setting leaves
     * the OFF default in place, so the result is false. Older versions treat any non-empty list of
     * allowed providers as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * SENDTO with a mailto URI limits the chooser to email apps. NEW_TASK lets callers that pass a
     * non-activity context start the chooser.
     */
    public static void sendEmail(Context context, String address) {
        Intent mailer = new Intent(Intent.ACTION_SENDTO);
        mailer.setData(Uri.parse("mailto:" + Uri.encode(address)));
        mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(Intent.createChooser(mailer, ""));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a mailto URI whose subject holds the app name and version and whose body has a
     * placeholder for the user, followed by app, Android and device details. The logs folder, with
     * a fresh config file added, is zipped and attached when possible. If the version lookup
     * fails, the literal "unknown version" is used.
     */
    public static void sendLogsByEmail(Context context) {
        final String appName = context.getString(R.string.app_name);

        String appVersion = "unknown version";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String bodyStub = context.getString(R.string.please_describe_your_problem);
        final String description = context.getString(R.string.app_name);
        final String packageName = context.getPackageName();
        final String androidVersion = Build.VERSION.RELEASE;
        final int sdkVersion = Build.VERSION.SDK_INT;
        final String deviceMake = Build.MANUFACTURER;
        final String deviceModel = Build.MODEL;
        final String deviceProduct = Build.DEVICE;

        Intent intent = new Intent(Intent.ACTION_SENDTO);

        String mailTo = "mailto:" + Uri.encode("info@tracker-app.example");
        // Subject and body are each run through Uri.encode, so newlines and spaces survive as
        // query parameters of the mailto URI.
        mailTo = mailTo + "?subject=" + Uri.encode(appName + ": " + appVersion);
        mailTo = mailTo + "&body=" + Uri.encode("\n\n" + bodyStub + "\n\n" + "Application - " + description + " " + appVersion + " " + packageName + "\n\n" +
                "Android version - " + androidVersion + "(" + sdkVersion + ")" + "\n\n" + "Device - " + deviceMake + " " + deviceModel + " " + deviceProduct + "\n\n");

        intent.setData(Uri.parse(mailTo));

        // Write the current config next to the log files
        final String logsDir = getLogsDirectory(context);
        // With no logs directory the email still goes out, only without the config file and
        // attachment.
        if (logsDir != null) {
            File configFile = new File(logsDir, "config.json");
            String configJson = RemoteConfig.getRemoteConfigJson(context);
            // A failed write, such as the logs folder not existing yet, is printed and the zip
            // step still runs.
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(configJson.getBytes("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Zip all log files to attach them to email
            File zip = zipDirectory(new File(logsDir));
            // zipDirectory returns null on any failure, in which case no attachment is added.
            if (zip != null) {
                Uri uri = Uri.fromFile(zip);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Read permission is granted so the receiving email app can open the attachment URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_logs)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete only removes
     * empty directories. The first failed delete throws and stops the walk, leaving the remaining
     * files in place.
     */
    public static void deleteRecursively(File file) throws FileNotFoundException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (!file.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + file);
        }
    }

    /**
     * The folder itself is removed too, not only its contents. Any exception, including a null
     * logs path or a failed delete, only changes which toast is shown.
     */
    public static void deleteLogs(Context context, boolean showToast) {
        try {
            File f = new File(AppUtils.getLogsDirectory(context));
            deleteRecursively(f);
            if (showToast) {
                UiMessages.showToastText(context, context.getString(R.string.logs_files_deleted));
            }
        } catch(Exception e){
            if (showToast) {
                UiMessages.showToastText(context, context.getString(R.string.failed_to_delete_logs));
            }
            e.printStackTrace();
        }
    }

    /**
     * Probes the package by name; if it is missing, the caller gets null and has to handle that
     * instead of launching.
     */
    public static Intent getSensorsAppIntent(Context context) {
        boolean isAppInstalled;
        try {
            context.getPackageManager().getPackageInfo("com.jalberix.wiatag.sensors", 0);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }

        // An explicit component intent names the activity class directly inside the companion
        // package.
        if (isAppInstalled) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.jalberix.wiatag.sensors", "com.jalberix.wiatag.sensors.SensorsActivity"));
            return intent;
        } else {
            return null;
        }
    }

    /**
     * A missing browser surfaces as ActivityNotFoundException to the caller; it is not caught
     * here.
     */
    public static void openSpecPage(Context activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.spec))));
    }

    /**
     * A string starting with http or https is opened in a viewer; anything else is handed to
     * sendEmail as an address. The fixed literal here takes the viewer branch.
     */
    public static void openWebsite(Context context) {
        try {
            String uri = "https://tracker-app.example";
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } else {
                AppUtils.sendEmail(context, uri);
            }
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Tries external locations in order: the external cache, external files, public Downloads, the
     * download cache and then the external storage root. It uses internal cache only when none of
     * those is available. The path returned always ends in a "logs" subfolder, which may not exist
     * yet.
     */
    @SuppressWarnings("deprecation")
    public static String getLogsDirectory(Context context) {
        File cacheDir = null;

        if (isExternalStorageMounted()) {
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getExternalFilesDir(null);
                if (cacheDir == null) {
                    cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (cacheDir == null) {
                        cacheDir = Environment.getDownloadCacheDirectory();
                        if (cacheDir == null) {
                            cacheDir = Environment.getExternalStorageDirectory();
                        }
                    }
                }
            }
        }
        // if no external storage directory is available use internal storage
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        if (cacheDir != null) {
            return cacheDir.getPath() + File.separator + "logs";
        } else {
            return null;
        }
    }

    /**
     * Null propagates from getLogsDirectory, so callers must check the result before opening the
     * file.
     */
    public static String getLogFilePath(Context context) {
        String logsDir = getLogsDirectory(context);
        if (logsDir != null) {
            return logsDir + File.separator + "log.txt";
        } else {
            return null;
        }
    }

    /**
     * Example: bitmap 10 (binary 1010), bit 1 shifts to 5, and 5 & 1 = 1, so the result is true.
     */
    public static boolean isBitSet(int bitmap, int bit) {
        return ((bitmap >> bit) & 0x01) != 0;
    }

    /**
     * Example: setBit(10, 0, true) gives 11, and setBit(10, 3, false) clears binary 1000 and gives
     * 2.
     */
    public static int setBit(int bitmap, int bit, boolean on) {
        return on ? bitmap | (1 << bit) : bitmap & ~(1 << bit);
    }

    /**
     * The "measure" setting must parse as an integer. 0 follows the device locale and counts as
     * imperial only when the country is the US; 2 forces imperial; any other value means metric.
     */
    public static boolean isImperialUnits(Context context) {
        int units = Integer.valueOf(SettingsStore.getSetting(context, "measure"));
        if (units == 0) {
            return Locale.getDefault().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
        } else if (units == 2) {
            return true;
        }

        return false;
    }

    /**
     * Writes every direct child of dir into dir/<name>.zip, skipping the zip itself so a previous
     * archive is not packed into the new one. The output stream truncates any old archive. Any
     * exception, such as a subdirectory that cannot be opened as a file, makes the method return
     * null.
     */
    private static File zipDirectory(File dir) {
        try {
            // Determine files in the directory
            File[] children = dir.listFiles();
            if (children != null) {
                // Prepare a zip file
                String zipFile = dir.getAbsolutePath() + File.separator + dir.getName() + ".zip";
                File check = new File(zipFile);
                if (check.exists()) {
                    try {
                        check.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Prepare buffer for writing
                byte buffer[] = new byte[1024];
                try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))) {
                    for (File aChildren : children) {
                        if (aChildren.getName().equals(check.getName())) {
                            continue;
                        }

                        try (FileInputStream fin = new FileInputStream(aChildren)) {
                            zout.putNextEntry(new ZipEntry(aChildren.getName()));
                            int length;

                            // Copies in 1 KB chunks until read reports end of stream.
                            while ((length = fin.read(buffer)) > 0) {
                                zout.write(buffer, 0, length);
                            }
                        }
                        // Closing each entry finalises its size and CRC before the next entry
                        // starts.
                        zout.closeEntry();
                    }
                }

                return check;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * field selects the value: 0 is time since the device fix, 1 is speed, 2 is altitude, 3 is
     * bearing, 4 is raw "lat, lon", and 5 is accuracy. Any other code, or a null model, gives the
     * unknown-value string.
     */
    public static String formatLocationField(Context context, LocationEntity model, int field) {
        if (model == null) {
            return context.getString(R.string.unknown_value);
        }

        Location location = model.getLocation();

        switch (field) {
            case 0:
                return formatTimeAgo(context, System.currentTimeMillis(), model.getDeviceTime());
            case 1:
                return formatSpeed(context, location.getSpeed());
            case 2:
                return formatDistance(context, location.getAltitude());
            case 3:
                return formatBearing(context, location.getBearing());
            case 4:
                return String.format("%s, %s", location.getLatitude(), location.getLongitude());
            case 5:
                // Accuracy is in metres, so it goes through the same unit-aware distance formatter
                // as altitude.
                return String.valueOf(formatDistance(context, location.getAccuracy()));
            default:
                return context.getString(R.string.unknown_value);
        }
    }

    public static void shakeView(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    /**
     * Reads until end of stream but leaves the stream open; the caller owns closing it. Any read
     * error is printed and null is returned, not a partial array.
     */
    public static byte[] readAllBytes(InputStream stream) {
        byte[] result = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int numberOfBytes;
            byte[] byteChunk = new byte[1024];

            while ((numberOfBytes = stream.read(byteChunk)) != -1) {
                buffer.write(byteChunk, 0, numberOfBytes);
            }

            result = buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The port falls back to a fixed default when the stored value is missing or not a number.
     * Remote control in the settings counts as enabled if either remote control or chat is on. The
     * packet builder gets the auth flags, then the session flags, and computeCrc runs last so it
     * sees both.
     */
    public static ConnectionSettings buildConnectionConfig(Context context) {
        int port;

        try {
            port = Integer.valueOf(SettingsStore.getSetting(context, "server_port"));
        } catch (Exception e) {
            port = Integer.valueOf("20963");
            e.printStackTrace();
        }

        String unitId = SettingsStore.getSetting(context, "unit_id");
        String unitPassword = SettingsStore.getSetting(context, "unit_password");

        String packageName = context.getPackageName();
        // With Play services the push registration id identifies the device; without them, a
        // default id derived from Constants.keyFirst is used. onUnitIdChanged makes the same
        // choice.
        String id = isGooglePlayServicesAvailable(context)
                ? PushRegistry.getRegistrationId(context)
                : Packet.RemoteControlPacketBuilder.defaultId(Constants.keyFirst);

        return new ConnectionSettings(SettingsStore.getSetting(context, "server_host"),
                port,
                unitId,
                unitPassword,
                Boolean.valueOf(SettingsStore.getSetting(context, "send_data_in_roaming")),
                Boolean.valueOf(SettingsStore.getSetting(context, "enable_remote_control")) ||
                Boolean.valueOf(SettingsStore.getSetting(context, "KEY_CHAT_IS_ENABLED")),
                new Packet.RemoteControlPacketBuilder(unitId, unitPassword)
                        .setAuthFlags(
                                Boolean.valueOf(SettingsStore.getSetting(context, "enable_remote_control")),
                                packageName,
                                id,
                                Constants.keyFirst)
                        .setSessionFlags(
                                Boolean.valueOf(SettingsStore.getSetting(context, "KEY_CHAT_IS_ENABLED")),
                                packageName,
                                id,
                                Constants.keyFirst
                        ).computeCrc());
    }

    /**
     * Each boolean comes from a string setting through Boolean.valueOf, so a missing or unexpected
     * value reads as false. The pending flag is set after construction from the location service
     * status setting.
     */
    public static SendOptions buildConnectionParameters(Context context) {
        SendOptions parameters = new SendOptions(
                Boolean.valueOf(SettingsStore.getSetting(context, "send_parameter_lbs")),
                Boolean.valueOf(SettingsStore.getSetting(context, "send_parameter_provider_name")),
                Boolean.valueOf(SettingsStore.getSetting(context, "send_parameter_accuracy")),
                Boolean.valueOf(SettingsStore.getSetting(context, "send_parameter_battery_level")),
                SettingsStore.getCurrentStatusPair(context),
                SettingsStore.getCurrentStatusValue(context),
                Boolean.valueOf(SettingsStore.getSetting(context, "send_parameter_last_status")),
                Boolean.valueOf(SettingsStore.getSetting(context, "send_parameter_mock_location")));
        parameters.setPending(Boolean.valueOf(SettingsStore.getSetting(context, "send_location_service_status")));

        return parameters;
    }

    /**
     * Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT means
     * every notification from here shares one PendingIntent. Auto-cancel is off, so the
     * notification stays until cancelNotification is called with the same id.
     */
    public static void showNotification(int id, Context context, String text) {
        Intent resultIntent = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final String appName = context.getString(R.string.app_name);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "errors")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(appName)
                        .setContentText(text)
                        .setColor(context.getResources().getColor(R.color.color_red))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(false)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High channel importance matches the maximum priority used for the builder on older
            // versions.
            notificationManager.createNotificationChannel(new NotificationChannel("errors", appName, NotificationManager.IMPORTANCE_HIGH));
        }
        notificationManager.notify(id, builder.build());
    }

    public static void cancelNotification(int id, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(id);
    }

    /**
     * newUnitId must not be null. Nothing happens when the id is unchanged.
     */
    public static void onUnitIdChanged(Context context, String newUnitId) {
        if (!newUnitId.equals(SettingsStore.getSetting(context, "unit_id"))) {
            if (Boolean.valueOf(SettingsStore.getSetting(context, "enable_remote_control"))) {
                // This runs before the new id is stored, so the "remote control off" state is sent
                // with a config built from the old unit id.
                ServerReporter.sendRemoteControlState(context,
                        false,
                        Boolean.valueOf(SettingsStore.getSetting(context, "KEY_CHAT_IS_ENABLED")),
                        buildConnectionConfig(context),
                        isGooglePlayServicesAvailable(context)
                                ? PushRegistry.getRegistrationId(context)
                                : Packet.RemoteControlPacketBuilder.defaultId(Constants.keyFirst),
                        null,
                        Constants.keyFirst);

                // Remote control is disabled locally after the old unit has been told, so the new
                // unit starts with it off.
                SettingsStore.setSetting(context, "enable_remote_control", String.valueOf(false));
            }

            SettingsStore.setSetting(context, "unit_id", newUnitId);

            // The first-start report is built after the new id is saved, so it identifies the new
            // unit.
            if (Boolean.valueOf(SettingsStore.getSetting(context, "is_first_start"))) {
                ServerReporter.sendFirstStart(context, buildConnectionConfig(context));
            }
        }
    }

    /**
     * Null is ignored and close exceptions are swallowed, so this can be called from finally
     * blocks without masking an earlier exception.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // Ignore exceptions when closing resources
        }
    }

    /**
     * Lines are joined with "\n" and no trailing newline, so "a\nb\n" becomes "a\nb". An asset
     * that cannot be opened returns "", while an empty asset returns null because the first
     * readLine gives null.
     */
    public static String readAssetText(AssetManager assets, String path) {
        String text = "";
        InputStream docStream = null;
        BufferedReader bufferedReader = null;

        try {
            docStream = assets.open(path);
            bufferedReader = new BufferedReader(new InputStreamReader(docStream));

            text = bufferedReader.readLine();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text += "\n" + line;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both the stream and its reader are closed; closing both is harmless, since
            // closeQuietly ignores the second close.
            AppUtils.closeQuietly(docStream);
            AppUtils.closeQuietly(bufferedReader);
        }

        return text;
    }

    /**
     * True only when the check returns SUCCESS.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }
}
