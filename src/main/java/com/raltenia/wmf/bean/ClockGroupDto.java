/*
 * Plain mutable holder for one clock group, created with the no-argument constructor and filled
 * through setters, each getter returning its field exactly as stored.
 */
package com.raltenia.wmf.bean;

/**
 * A clock group; clockTotal is the number of clocks in it.
 */
public class ClockGroupDto {
    /**
     * A boxed Long, so it stays null when never set, while the int clockTotal defaults to 0.
     */
    private Long id;
    private String name;
    private int clockTotal;

    public ClockGroupDto() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClockTotal() {
        return this.clockTotal;
    }

    public void setClockTotal(int clockTotal) {
        this.clockTotal = clockTotal;
    }
}
