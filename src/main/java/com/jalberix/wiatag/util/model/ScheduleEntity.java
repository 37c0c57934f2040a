/*
 * Serializable schedule entry that pairs a time string and a week-day value with its creation
 * timestamp.
 */
package com.jalberix.wiatag.util.model;

import java.io.Serializable;

public class ScheduleEntity implements Serializable {

    private String time;
    private int weekDays;
    private long createDate;

    public ScheduleEntity(String time, int weekDays, long createDate) {
        this.time = time;
        this.weekDays = weekDays;
        this.createDate = createDate;
    }

    public String getTime() {
        return time;
    }

    public int getWeekDays() {
        return weekDays;
    }

    public long getCreateDate() {
        return createDate;
    }

    /**
     * Identity uses time and weekDays only and ignores createDate, so two entries with the same
     * time and days but created at different moments are equal, and a hash set keeps just one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleEntity that = (ScheduleEntity) o;

        if (weekDays != that.weekDays) return false;
        return time.equals(that.time);
    }

    @Override
    public int hashCode() {
        int result = time.hashCode();
        result = 31 * result + weekDays;
        return result;
    }
}
