/*
 * Plain mutable holder for one talk group, created with the no-argument constructor and filled
 * through setters, each getter returning its field as stored.
 */
package com.raltenia.wmf.bean;

/**
 * A talk group; deviceCount is the number of devices in it.
 */
public class TalkGroupDto {
    /**
     * A boxed Long, so it can be null, while deviceCount defaults to 0 when never set.
     */
    private Long id;
    private String name;
    private int deviceCount;

    public TalkGroupDto() {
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

    public int getDeviceCount() {
        return this.deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }
}
