/*
 * Mutable holder for one checkpoint, with a getter and a setter per field and no logic beyond
 * them.
 */
package com.raltenia.wmf.bean;

/**
 * A checkpoint (巡检点). areaId/areaName are the department, remark the remarks; orderNum
 * reads 0 when absent.
 */
public class CheckpointDto {
    /**
     * Boxed fields start as null and stay null until set, so readers of id, areaId and createTime
     * must expect null.
     */
    private Long id;
    private String name;
    private Long areaId;
    private String areaName;
    private String card;
    private String remark;
    /**
     * A primitive, so it can never be null, and an unset order cannot be told apart from an
     * explicit 0.
     */
    private int orderNum;
    /**
     * Milliseconds; the checkpoint list formats this with DateUtils when the value is a Long.
     */
    private Long createTime;

    public CheckpointDto() {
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

    public String getCard() {
        return this.card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getOrderNum() {
        return this.orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public Long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
