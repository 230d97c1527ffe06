/*
 * Carries one reminder for a car: the car id, a note, an hour and minute, the minutes before, a
 * status and a request code, filled in one by one through setters after the empty constructor.
 */
package com.torlalin.carbeep.objects;

/**
 * One row of the reminders table.
 */
public class Reminder {
    private String carId;
    private String note;
    /**
     * Hour and minute are plain ints; no setter checks a range.
     */
    private int hour;
    private int minute;
    private int minuteBefore;
    private int status;
    private int requestCode;

    public Reminder() {
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinuteBefore() {
        return minuteBefore;
    }

    public void setMinuteBefore(int minuteBefore) {
        this.minuteBefore = minuteBefore;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
