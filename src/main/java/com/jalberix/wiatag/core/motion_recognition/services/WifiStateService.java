/*
 * On the first start request, compares the current Wi-Fi connection state with the one stored in
 * MotionPreferences. When the two differ, it broadcasts "action_wifi_state_change" with the new
 * state in "key_is_connected". The stored value is updated on each check so the next check
 * compares against it, and the service stops itself one second later.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.jalberix.wiatag.core.motion_recognition.state.MotionPreferences;
import com.jalberix.wiatag.core.util.QueuedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiStateService extends QueuedService {
    private Logger logger;

    public WifiStateService() {
        logger = LoggerFactory.getLogger(WifiStateService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        enqueue(intent);

        if (!active) {
            active = true;

            // When Wi-Fi is off, nothing is read or stored, so turning Wi-Fi off sends no
            // broadcast and the old state remains for the next check.
            if(isWifiEnabled()) {
                boolean isConnected = isWifiConnected();

                // The stored state defaults to false, so the first check made while connected
                // counts as a change and broadcasts true.
                boolean isChanged = MotionPreferences.getWifiState(getApplicationContext()) != isConnected;
                MotionPreferences.setWifiState(getApplicationContext(), isConnected);

                if (isChanged) {
                    Intent wifiStateIntent = new Intent("action_wifi_state_change");
                    wifiStateIntent.putExtra("key_is_connected", isConnected);
                    sendBroadcast(wifiStateIntent);
                }
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 1000);
        }

        return START_STICKY;
    }

    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    public boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
