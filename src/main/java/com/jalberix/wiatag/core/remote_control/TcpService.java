package com.jalberix.wiatag.core.remote_control;

import android.app.IntentService;
import android.content.Intent;

import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.connection.ReportCallback;
import com.jalberix.wiatag.core.connection.ServerReporter;
import com.jalberix.wiatag.core.lbs.Packet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Checks the server for new commands: connects with the unit's credentials (extra "auth_data_key",
 * ConnectionSettings) and logs in, as the login check does. The commands that the server pushes on that
 * connection are broadcast as NEW_TCP_COMMAND (ServerReporter's command listener). The check ends with the
 * server's reply, a failed connect or send, or after a minute.
 */
public class TcpService extends IntentService {
    private static final long CHECK_TIMEOUT_SECONDS = 60;

    public TcpService() {
        super("TcpService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteControlService.startForegroundCompat(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ConnectionSettings settings = intent == null ? null : (ConnectionSettings) intent.getParcelableExtra("auth_data_key");
        if (settings == null) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        ServerReporter.requestCrcCheck(this, settings, new ReportCallback() {
            @Override
            protected void onConnectFailed() {
                done.countDown();
            }

            @Override
            protected void onSendFailed() {
                done.countDown();
            }

            @Override
            protected void onReply(Packet packet) {
                done.countDown();
            }
        });
        try {
            done.await(CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
