/*
 * Turns weekly schedules into alarms that start and stop the tracking service. Each schedule holds
 * a "HH:MM-HH:MM" range and a weekday bit mask in which bit 0 is Monday and bit 6 is Sunday. On
 * each broadcast the receiver performs the start or stop named by the action, finds the nearest
 * upcoming start or finish across all schedules, and arms one exact alarm with the matching
 * action. isWithinSchedule reports whether now falls inside any range in the current week.
 */
package com.jalberix.wiatag.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.Pair;

import com.jalberix.wiatag.core.ServiceLauncher;
import com.jalberix.wiatag.core.util.BaseReceiver;
import com.jalberix.wiatag.core.util.DeviceUtils;
import com.jalberix.wiatag.util.prefs.SettingsStore;
import com.jalberix.wiatag.util.model.ScheduleEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleReceiver extends BaseReceiver {

    private Logger log = LoggerFactory.getLogger(ScheduleReceiver.class.getSimpleName());

    /**
     * Used only to print alarm times in the log; "hh" with "aa" gives a 12-hour clock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy hh:mm aa");

    @Override
    public void onReceive(Context context, Intent intent) {
        startOrStopSchedule(context, intent);
    }

    /**
     * The incoming intent is reused for the next alarm and its action is overwritten below, so
     * callers should not rely on that action afterwards.
     */
    public void startOrStopSchedule(Context context, Intent intent) {
        ServiceLauncher serviceLauncher = (ServiceLauncher) context.getApplicationContext();
        Intent serviceIntent = new Intent(context, serviceLauncher.getServiceClass());

        // Any other action starts or stops nothing and only re-arms the alarm.
        if ("action_schedule_start".equals(intent.getAction())) {
            context.startService(serviceIntent);
        } else if ("action_schedule_stop".equals(intent.getAction())) {
            serviceLauncher.stop(context);
        }

        // first is the alarm time in milliseconds; second is true when that time is a start.
        Pair<Long, Boolean> pair = nextScheduleAlarm(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // An alarm still armed for the other edge (the schedules changed) is cancelled as well.
        intent.setAction(pair.second ? "action_schedule_stop" : "action_schedule_start");
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
        // Pending intents with different actions do not match, so this one refers only to an alarm
        // armed for the same edge.
        intent.setAction(pair.second ? "action_schedule_start" : "action_schedule_stop");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Cancels an earlier alarm for this edge so that rescheduling never leaves a duplicate.
        cancelScheduleAlarm(alarmManager, pIntent);

        boolean enableScheduledWork = Boolean.valueOf(SettingsStore.getSetting(context, "work_by_schedule"));
        // With scheduling off or no schedules (time -1), both alarms stay cancelled and nothing is
        // armed.
        if (enableScheduledWork && pair.first > 0) {
            log.warn("startSchedule " + intent.getAction() + " " + dateFormat.format(new Date(pair.first)));
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze; from
            // KitKat, setExact is needed because plain set may be deferred.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        pair.first,
                        pIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, pair.first, pIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, pair.first, pIntent);
            }
        }

    }

    /**
     * Checks each enabled weekday of each schedule against the current week only, without rolling
     * forward. For "08:00-17:00" on Monday only and now Monday 10:00, start is Monday 08:00 and
     * finish Monday 17:00, so the result is true. At exactly 08:00 it is false because both
     * comparisons are strict.
     */
    public static boolean isWithinSchedule(Context context) {
        java.util.Calendar cur = java.util.Calendar.getInstance();

        java.util.Calendar sDate = java.util.Calendar.getInstance();
        java.util.Calendar fDate = java.util.Calendar.getInstance();

        for (ScheduleEntity scheduleEntity : SettingsStore.getSchedules(context)) {

            int checkedDays = scheduleEntity.getWeekDays();

            for (int j = 0; j < 7; j++) {
                if (DeviceUtils.isBitSet(checkedDays, j)) {

                    // Expects the "HH:MM-HH:MM" form: the text is split on "-" and each half on
                    // ":".
                    String[] mainData = scheduleEntity.getTime().split("-");
                    String[] startTimeArr = mainData[0].split(":");
                    String[] finishTimeArr = mainData[1].split(":");

                    int sHour = Integer.valueOf(startTimeArr[0]);
                    int sMinutes = Integer.valueOf(startTimeArr[1]);

                    int fHour = Integer.valueOf(finishTimeArr[0]);
                    int fMinutes = Integer.valueOf(finishTimeArr[1]);

                    // Two calendars are needed because both values are compared after they are
                    // computed, and computeScheduleTime changes and returns the calendar it is
                    // given.
                    sDate = computeScheduleTime(cur, sDate, j, sHour, sMinutes, false);
                    fDate = computeScheduleTime(cur, fDate, j, fHour, fMinutes, false);

                    if(cur.after(sDate) && cur.before(fDate)){
                        Logger log = LoggerFactory.getLogger(ScheduleReceiver.class.getSimpleName());
                        log.debug(cur.toString() + " " + sDate.toString() + " " + fDate.toString());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the earliest next start and the earliest next finish over all schedules and days, each
     * moved a week ahead if already past, and returns whichever comes first. For "08:00-17:00" on
     * Monday with now Monday 10:00, the next start is next Monday 08:00 and the next finish is
     * today 17:00, giving (today 17:00, false), a stop alarm. With no schedules both stay -1 and
     * the result is (-1, false).
     */
    private Pair<Long, Boolean> nextScheduleAlarm(Context context) {

        java.util.Calendar cur = java.util.Calendar.getInstance();

        java.util.Calendar sDate = java.util.Calendar.getInstance();

        long startTime = -1;

        long endTime = -1;

        for (ScheduleEntity scheduleEntity : SettingsStore.getSchedules(context)) {

            String[] mainData = scheduleEntity.getTime().split("-");

            String[] startTimeArr = mainData[0].split(":");
            String[] finishTimeArr = mainData[1].split(":");

            int sHour = Integer.valueOf(startTimeArr[0]);
            int sMinutes = Integer.valueOf(startTimeArr[1]);

            int fHour = Integer.valueOf(finishTimeArr[0]);
            int fMinutes = Integer.valueOf(finishTimeArr[1]);

            int checkedDays = scheduleEntity.getWeekDays();

            for (int j = 0; j < 7; j++) {
                if (DeviceUtils.isBitSet(checkedDays, j)) {

                    // One calendar can serve both start and finish because each value is read out
                    // as milliseconds right away.
                    long sTime = computeScheduleTime(cur, sDate, j, sHour, sMinutes, true).getTimeInMillis();
                    if (startTime == -1 || sTime < startTime) {
                        startTime = sTime;
                    }

                    long fTime = computeScheduleTime(cur, sDate, j, fHour, fMinutes, true).getTimeInMillis();
                    if (endTime == -1 || fTime < endTime) {
                        endTime = fTime;
                    }
                }
            }
        }

        // When start and finish are equal, the finish edge wins.
        return startTime < endTime ?
                new Pair<Long, Boolean>(startTime, true) :
                new Pair<Long, Boolean>(endTime, false);
    }

    /**
     * Puts the given hour and minute on weekday j of the week containing cur, overwriting sDate
     * and returning it. When addWeek is true, a time already before cur is moved one week later.
     */
    private static Calendar computeScheduleTime(Calendar cur, java.util.Calendar sDate, int j,
                                                int sHour, int sMinutes, boolean addWeek) {
        // Maps the bit index to a Calendar day: j 0 to 5 give MONDAY (2) through SATURDAY (7), and
        // 6 gives SUNDAY (1).
        int sDayOfWeek = j == 6 ? Calendar.SUNDAY : j + 2;
        sDate.setTimeInMillis(cur.getTimeInMillis()); // in cur's week: a week number set on cur's year fails at the year's end
        sDate.set(java.util.Calendar.DAY_OF_WEEK, sDayOfWeek);
        sDate.set(java.util.Calendar.HOUR_OF_DAY, sHour);
        sDate.set(java.util.Calendar.MINUTE, sMinutes);
        sDate.set(java.util.Calendar.SECOND, 0);
        sDate.set(java.util.Calendar.MILLISECOND, 0);

        if (sDate.before(cur) && addWeek) {
            sDate.add(java.util.Calendar.WEEK_OF_YEAR, 1);
        }

        sDate.getTime();
        return sDate;
    }

    /**
     * Cancels whatever alarm matches the given pending intent and logs the call.
     */
    public void cancelScheduleAlarm(AlarmManager alarmManager, PendingIntent pIntent) {
        log.warn("stopSchedule");
        alarmManager.cancel(pIntent);
    }

}
