package com.jalberix.wiatag;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.jalberix.chat.images.ChatComponents;
import com.jalberix.chat.linkpreview.transport.LinkPreviewManager;
import com.jalberix.utils.imageloader.ImageLoader;
import com.jalberix.utils.imageloader.ImageLoaderProvider;
import com.jalberix.wiatag.core.ServiceLauncher;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.lbs.DebugLog;
import com.jalberix.wiatag.receivers.ChatMessagesReceiver;
import com.jalberix.wiatag.receivers.PowerConnectionReceiver;
import com.jalberix.wiatag.util.AnalyticsHelper;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.RemoteConfig;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.io.File;
import java.io.IOException;

/**
 * The Application class.
 */
public class App extends Application implements ServiceLauncher, ImageLoaderProvider, ChatComponents {

    /** Receives analytics events; no analytics backend is built in, so it stays null unless one is set. */
    public interface Analytics {
        void logEvent(String event, Bundle params);
    }

    public static Analytics analytics;

    private static App instance;

    /** The logcat process writing the log file while debug mode is on. */
    private static Process logProcess;

    /** Registered by ReceiverRegistrar while tracking follows the charger. */
    public PowerConnectionReceiver powerConnectionReceiver;

    private final ImageLoader imageLoader = new GlideImageLoader();

    private LinkPreviewManager previewData;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ReceiverRegistrar.registerAll(this);
        if (Boolean.valueOf(SettingsStore.getSetting(this, "enable_debug_mode"))) {
            enableDebugMode(this);
        }
        RemoteConfig.sendPeriodicConfig(this);
    }

    @Override
    public void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, getServiceClass()));
    }

    @Override
    public void stop(Context context) {
        context.stopService(new Intent(context, getServiceClass()));
    }

    @Override
    public Class getServiceClass() {
        return WiaTagServiceImpl.class;
    }

    @Override
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public synchronized LinkPreviewManager getPreviewData() {
        if (previewData == null) {
            previewData = new LinkPreviewManager(this, false);
        }
        return previewData;
    }

    public void onServiceStarted() {
        AnalyticsHelper.logCustomEvent("Service started");
    }

    public void onServiceStopped() {
        AnalyticsHelper.logCustomEvent("Service stopped");
    }

    /**
     * The tracking service reads its settings (BLE ones included) when it starts, so a running one
     * is restarted.
     */
    public void applyBleSettings() {
        if (TrackingService.isRunning(this)) {
            restartService(this);
        }
    }

    public static void launchService(Context context) {
        ((ServiceLauncher) context.getApplicationContext()).start(context);
    }

    public static void startTrackingService(Context context) {
        launchService(context);
    }

    public static void stopTrackingService(Context context) {
        ((ServiceLauncher) context.getApplicationContext()).stop(context);
    }

    public static void restartService(Context context) {
        stopTrackingService(context);
        launchService(context);
    }

    public static void restartTrackingService(Context context) {
        if (context != null) {
            restartService(context);
        }
    }

    /**
     * Stops tracking and clears what the app keeps about the unit outside the settings and the
     * database: the unread chat count and its notification.
     */
    public static void resetState(Context context) {
        if (context != null) {
            stopTrackingService(context);
            ChatMessagesReceiver.clearUnreadChatCount(context);
        }
    }

    /**
     * resetState, and the temporary photo files under the cache folder.
     */
    public static void clearAppData(Context context) {
        if (context != null) {
            resetState(context);
            try {
                AppUtils.deleteRecursively(new File(context.getCacheDir(), "images"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns on the protocol log and writes the app's log (logcat) to AppUtils.getLogFilePath, the
     * folder that the debug menu sends and deletes.
     */
    public static synchronized void enableDebugMode(Context context) {
        DebugLog.enabled = true;
        String path = context == null ? null : AppUtils.getLogFilePath(context);
        if (logProcess != null || path == null) {
            return;
        }
        try {
            new File(path).getParentFile().mkdirs();
            logProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", path});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void disableDebugMode() {
        DebugLog.enabled = false;
        if (logProcess != null) {
            logProcess.destroy();
            logProcess = null;
        }
    }
}
