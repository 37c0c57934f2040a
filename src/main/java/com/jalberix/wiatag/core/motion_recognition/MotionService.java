/*
 * Starts the motion-detection cycle and forwards detector results to the rest of the app. Each
 * start command stores the current Wi-Fi connection state in MotionPreferences. It then hands the
 * intent to one MotionReceiver, which starts the detector services and schedules its alarm. On the
 * first start it also registers a receiver that relays the five detector actions. The
 * MotionReceiver created in onCreate is kept so that onDestroy can stop the same services and
 * cancel the alarm that instance scheduled.
 */
package com.jalberix.wiatag.core.motion_recognition;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.jalberix.wiatag.core.motion_recognition.state.MotionPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MotionService extends Service {

    private MotionReceiver receiver;
    private Logger logger = LoggerFactory.getLogger(MotionService.class.getSimpleName());
    private BroadcastReceiver actionReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");
        this.receiver = new MotionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        notifyNetworkState();
        // Registered on the first start only; onDestroy unregisters it.
        if (actionReceiver == null)
            registerActionReceiver();
        receiver.startEventMotionServices(getApplicationContext(), intent);
        receiver.startShotMotionServices(getApplicationContext(), intent);
        receiver.rescheduleAlarm(getApplicationContext(), intent);
        // START_REDELIVER_INTENT has the system redeliver the last intent after the process is
        // killed, so the detector mask and timeout extras are available again on restart.
        return START_REDELIVER_INTENT;
    }

    private void registerActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every detector action is rebroadcast as action_motion_occurred, with the
                // original action kept in the motion_key extra so listeners can tell which
                // detector fired.
                if (intent.getAction().equals("action_activity_recognition")
                        || intent.getAction().equals("action_accelerometer_recognition")
                        || intent.getAction().equals("action_wifi_state_change")
                        || intent.getAction().equals("action_gsm_lacs_data_change")
                        || intent.getAction().equals("action_sensor_recognition")) {
                    logger.info("ACTION_MOTION_OCCURRED " + intent.getAction());
                    Intent intentAction = new Intent("action_motion_occurred");
                    intentAction.putExtra("motion_key", intent.getAction());
                    sendBroadcast(intentAction);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("action_activity_recognition");
        intentFilter.addAction("action_accelerometer_recognition");
        intentFilter.addAction("action_wifi_state_change");
        intentFilter.addAction("action_gsm_lacs_data_change");
        intentFilter.addAction("action_sensor_recognition");

        registerReceiver(actionReceiver, intentFilter);
    }

    private void notifyNetworkState() {
        MotionPreferences.setWifiState(getApplicationContext(),
                isWifiConnected());
    }

    /**
     * Asks only about the Wi-Fi network type, so a connection over any other network type reports
     * false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        // Unregisters the relay, stops both service groups and cancels the pending alarm, so no
        // further pass starts after the service ends.
        if (receiver != null) {
            unregisterReceiver(actionReceiver);
            receiver.stopEventMotionServices(getApplicationContext());
            receiver.stopShotMotionServices(getApplicationContext());
            receiver.stopAlarm();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
