/*
 * On the first start request, checks once whether the current cell is among the cells stored by
 * CollectCellsInfoService. If it is not, the stored set is cleared and
 * "action_gsm_lacs_data_change" is broadcast. The service then stops itself one second later.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.jalberix.wiatag.core.motion_recognition.state.MotionPreferences;
import com.jalberix.wiatag.core.util.QueuedService;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelephonyService extends QueuedService {
    private Logger logger;
    private TelephonyManager telephonyManager;

    public TelephonyService() {
        logger = LoggerFactory.getLogger(TelephonyService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        enqueue(intent);

        if (!active) {
            active = true;

            Set<String> cells = MotionPreferences.getCells(getApplicationContext());
            CellLocation location = telephonyManager.getCellLocation();
            String cellId = "";
            int id;
            // Applies the same rules as CollectCellsInfoService (CDMA base station id other than
            // -1, or a GSM area code other than -1 and not above 0xffff) so the strings compared
            // match the stored ones.
            if(location instanceof CdmaCellLocation){
                id = ((CdmaCellLocation)location).getBaseStationId();
                if(id != -1) {
                    cellId = String.valueOf(id);
                }
            } else if (location instanceof GsmCellLocation){
                id = ((GsmCellLocation)location).getLac();
                if(id != -1 && id <= 0xffff) {
                    cellId = String.valueOf(id);
                }
            }

            // When nothing has been stored, cells is empty and any reading sends the broadcast;
            // clearing the set here means later checks keep broadcasting until cells are collected
            // again.
            if(!cells.contains(cellId)){
                MotionPreferences.setCells(getApplicationContext(), new HashSet<String>());
                sendBroadcast(new Intent("action_gsm_lacs_data_change"));
            }

            // The service stays alive for one second after the check, and start requests during
            // that time only queue their intent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 1000);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");

        super.onDestroy();
    }
}
