/*
 * Records the cells the device sees for five minutes and stores them through MotionPreferences as
 * the reference set that TelephonyService later compares against. A CellStateListener registered
 * in onCreate adds GSM location area codes or CDMA base station ids to two sets. The first start
 * request schedules a timer that saves one of the sets, stops listening and stops the service.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.jalberix.wiatag.core.motion_recognition.state.MotionPreferences;
import com.jalberix.wiatag.core.util.QueuedService;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectCellsInfoService extends QueuedService {
    private Logger logger;
    private TelephonyManager telephonyManager;
    private Set<String> lacs;
    private Set<String> baseStationIds;
    private CellStateListener cellListener;

    public CollectCellsInfoService() {
        logger = LoggerFactory.getLogger(CollectCellsInfoService.class.getSimpleName());

        // Sets collapse duplicates, so each code is stored once however often the device returns
        // to that cell.
        lacs = new HashSet<>();
        baseStationIds = new HashSet<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        cellListener = new CellStateListener();
        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        enqueue(intent);

        if (!active){
            active = true;
            // 300000 ms gives five minutes of collection, counted from the first start request.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // GSM area codes take priority: base station ids are saved only when no area
                    // code was seen, and if neither set has entries the stored cells are left
                    // unchanged.
                    if(lacs.size() > 0){
                        MotionPreferences.setCells(getApplicationContext(), lacs);
                    } else if (baseStationIds.size() > 0){
                        MotionPreferences.setCells(getApplicationContext(), baseStationIds);
                    }

                    // Listening stops before stopSelf, and onDestroy repeats this so that a stop
                    // from elsewhere also unregisters the listener.
                    telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
                    stopSelf();
                }
            }, 300000);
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

        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    private class CellStateListener extends PhoneStateListener {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            logger.info("onCellLocationChanged " + location);

            if(location instanceof CdmaCellLocation){
                int id = ((CdmaCellLocation)location).getBaseStationId();
                // A base station id of -1 is skipped.
                if(id != -1) {
                    baseStationIds.add(String.valueOf(id));
                }
            } else if (location instanceof GsmCellLocation){
                int id = ((GsmCellLocation)location).getLac();
                // Area codes of -1 or above 0xffff (65535) are dropped; for example, 70000 is
                // discarded and 4100 is stored as "4100".
                if(id != -1 && id <= 0xffff) {
                    lacs.add(String.valueOf(id));
                }
            }
        }
    }
}
