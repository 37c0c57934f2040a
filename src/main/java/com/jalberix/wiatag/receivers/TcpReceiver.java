/*
 * Drives a self-rescheduling poll for server commands. A check broadcast starts TcpService; a
 * schedule broadcast sets two alarms for the same moment, one firing the check and one firing the
 * next schedule with an updated timeout. The timeout extra holds a delay in milliseconds or a
 * negative code that resolveTimeout turns into this round's delay.
 */
package com.jalberix.wiatag.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalberix.wiatag.core.remote_control.TcpService;
import com.jalberix.wiatag.core.util.BaseReceiver;
import com.jalberix.wiatag.util.AppUtils;

/**
 * Starts the check for new commands at server and schedules the next check.
 * Each schedule sets up Alarm Manager to execute this receiver again, doubling
 * the period of time up to a maximum.
 */
public class TcpReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals("com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS")) {
            startTcpService(context);
        } else if (intent.getAction().equals("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK")) {
            if (intent.hasExtra("schedule_timeout_extra")) {
                long timeout = intent.getLongExtra("schedule_timeout_extra", 0);
                long next = resolveTimeout(timeout);

                // Example: 30000 becomes 60000, then 120000, until capped at 108000000; values at
                // or above the cap stay. Codes -1 and -2 fail both tests and pass on unchanged, so
                // every round repeats 10000 or 30000 ms; -3 is replaced by 30000, so the next
                // round also waits 30000 ms and stores 60000.
                if (timeout >= 0L && timeout < 108000000L) {
                    timeout *= 2L;
                    timeout = (timeout > 108000000L) ? 108000000L : timeout;
                } else if (timeout == -3L) {
                    timeout = next;
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Distinct request codes 27 and 28 keep the two alarms apart; PendingIntent
                // matching ignores extras, so FLAG_UPDATE_CURRENT reuses the same pending intent
                // and swaps in the new timeout.
                PendingIntent pendingCheck = PendingIntent.getBroadcast(context,
                        27,
                        new Intent("com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Cancelling before setting leaves one pending check and one pending schedule, so
                // a fresh schedule broadcast, such as TcpCommandReceiver's, restarts the chain
                // instead of adding another.
                alarmManager.cancel(pendingCheck);

                Intent scheduleIntent = new Intent("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK");
                scheduleIntent.putExtra("schedule_timeout_extra", timeout);
                PendingIntent scheduleNextCheck = PendingIntent.getBroadcast(context,
                        28,
                        scheduleIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(scheduleNextCheck);

                // Picks the most exact alarm each API level offers; setExactAndAllowWhileIdle also
                // fires while the device is idle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + next, pendingCheck);
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + next, scheduleNextCheck);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + next, pendingCheck);
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + next, scheduleNextCheck);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + next, pendingCheck);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + next, scheduleNextCheck);
                }
            }
        }
    }

    private void startTcpService(Context context) {
        Intent intent = new Intent(context, TcpService.class);
        intent.putExtra("auth_data_key", AppUtils.buildConnectionConfig(context));
        startServiceCompat(context, intent);
    }

    // Maps the special negative timeout codes to delays in milliseconds.
    private long resolveTimeout(long timeout) {
        long result = timeout;

        // Any other value, a positive delay included, is returned unchanged.
        if (timeout == -1L) {
            result = 10000L;
        } else if (timeout == -2L) {
            result = 30000L;
        } else if (timeout == -3L) {
            result = 30000L;
        }

        return result;
    }
}
