/*
 * Mutable holder for one clock entry: a time, an alert type code and seven day flags, each with a
 * plain getter and setter.
 */
package com.raltenia.wmf.bean;

/**
 * One clock of a group. time is a time of day in ms (1970-01-01 local), type the alert
 * ("FF" light, "00" sound, "80" vibration, "88" sound+vibration), mon..sun the days.
 */
public class ClockDetailDto {
    private Long id;
    /**
     * Boxed, so it is null until set, unlike the day flags.
     */
    private Long time;
    /**
     * Held as the two-character code itself; nothing here checks it against the four known values.
     */
    private String type;
    /**
     * Day flags are primitives and default to false, so a new clock repeats on no day until a flag
     * is set; for example, setting only mon and fri gives a Monday and Friday clock.
     */
    private boolean mon;
    private boolean tue;
    private boolean wed;
    private boolean thu;
    private boolean fri;
    private boolean sat;
    private boolean sun;

    public ClockDetailDto() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTime() {
        return this.time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMon() {
        return this.mon;
    }

    public void setMon(boolean mon) {
        this.mon = mon;
    }

    public boolean isTue() {
        return this.tue;
    }

    public void setTue(boolean tue) {
        this.tue = tue;
    }

    public boolean isWed() {
        return this.wed;
    }

    public void setWed(boolean wed) {
        this.wed = wed;
    }

    public boolean isThu() {
        return this.thu;
    }

    public void setThu(boolean thu) {
        this.thu = thu;
    }

    public boolean isFri() {
        return this.fri;
    }

    public void setFri(boolean fri) {
        this.fri = fri;
    }

    public boolean isSat() {
        return this.sat;
    }

    public void setSat(boolean sat) {
        this.sat = sat;
    }

    public boolean isSun() {
        return this.sun;
    }

    public void setSun(boolean sun) {
        this.sun = sun;
    }
}
