package com.jalberix.wiatag.core.connection;

import com.jalberix.wiatag.core.lbs.Packet;
import com.jalberix.wiatag.core.model.LocationEntity;

public abstract class ReportCallback {

    /**
     * ServerReporter assigns this before each transmission. It is null until then.
     */
    LocationEntity entity;

    public LocationEntity getEntity() {
        return entity;
    }

    protected void onConnectFailed() {
    }

    protected void onSendFailed() {
    }

    /**
     * onError also receives 4 (send or other failure), 5 (no such unit), 6 (incorrect password)
     * and 7 (no fix).
     */
    protected void onComplete() {
    }

    /*send status flag: 1 - need to set modem on; 2 - need to enable roaming; 3 - connection failed;**/
    protected void onError(byte status) {
    }

    protected void onReply(Packet packet) {
    }
}
