/*
 * Plain mutable holder for one patrol line, created with the no-argument constructor and filled
 * through setters. Each getter hands back its field exactly as stored, so getDevices returns the
 * same list reference that was passed to setDevices, not a copy.
 */
package com.raltenia.wmf.bean;

import java.util.List;

/**
 * A patrol line with its department (areaId/areaName), checkpoint count, remark and devices.
 */
public class LineDto {
    private Long id;
    private String name;
    /**
     * A boxed Long that may be null, unlike the int checkpointCount, which reads 0 when never set.
     */
    private Long areaId;
    private String areaName;
    private int checkpointCount;
    private String remark;
    /**
     * Stays null until setDevices is called, because nothing in this class creates an empty list.
     */
    private List<DeviceDto> devices;

    public LineDto() {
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

    public Long getAreaId() {
        return this.areaId;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return this.areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getCheckpointCount() {
        return this.checkpointCount;
    }

    public void setCheckpointCount(int checkpointCount) {
        this.checkpointCount = checkpointCount;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<DeviceDto> getDevices() {
        return this.devices;
    }

    public void setDevices(List<DeviceDto> devices) {
        this.devices = devices;
    }
}
