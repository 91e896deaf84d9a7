/*
 * Carries the settings of one plan between layers: a date range and a time window held as Long
 * values, seven weekday flags, order and timing switches, links to a parent, a line and a
 * patrolman with their display names, and a list of PlanTime entries. It holds no logic beyond
 * plain field access; each getter and setter reads or writes one field, and toString renders every
 * field, the list included, as one JSON-like line.
 */
package com.raltenia.wmf.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Because the class implements Serializable, any field added here must have a serializable type,
 * as ArrayList and PlanTime do, or serializing a PlanDto throws NotSerializableException.
 */
public class PlanDto implements Serializable {

  private Long           id;
  private String         name;
  private Long           startDate;
  private Long           endDate;
  private Long           startTime;
  private Long           endTime;
  /**
   * The boxed Integer and Long fields stay null until set, so a caller that unboxes one, for
   * example int p = getPatrol(), gets a NullPointerException on an unset plan.
   */
  private Integer        patrol;
  private Integer        rest;
  /**
   * The weekday flags, like the other primitive fields, start as false (errorTime as 0), so a new
   * PlanDto has no day selected until a setter marks one.
   */
  private boolean        mon;
  private boolean        tue;
  private boolean        wed;
  private boolean        thu;
  private boolean        fri;
  private boolean        sat;
  private boolean        sun;
  private boolean        fixedOrder;
  private boolean        fixedTime;
  private int            errorTime;

  private Long           parentId;
  private Long           lineId;

  private Long           patrolmanId;
  private Integer        planType;
  private Integer        interval;
  private Integer        planNum;
  private String         lineName;
  private String         patrolmanName;

  /**
   * Starts as an empty list so a fresh instance never returns null from getPlanTimes; only
   * setPlanTimes(null) can make it null.
   */
  private List<PlanTime> planTimes = new ArrayList<PlanTime>();

  public Long getEndDate() {
    return this.endDate;
  }

  public Long getEndTime() {
    return this.endTime;
  }

  public int getErrorTime() {
    return this.errorTime;
  }

  /**
   * @return the id
   */
  public Long getId() {
    return this.id;
  }

  public Integer getInterval() {
    return this.interval;
  }

  public Long getLineId() {
    return this.lineId;
  }

  public String getLineName() {
    return this.lineName;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  public Long getParentId() {
    return this.parentId;
  }

  public Integer getPatrol() {
    return this.patrol;
  }

  public Long getPatrolmanId() {
    return this.patrolmanId;
  }

  public String getPatrolmanName() {
    return this.patrolmanName;
  }

  public Integer getPlanNum() {
    return this.planNum;
  }

  /**
   * Returns the stored list itself, not a copy, so adding or removing entries through the result
   * changes this plan's entries.
   */
  public List<PlanTime> getPlanTimes() {
    return this.planTimes;
  }

  public Integer getPlanType() {
    return this.planType;
  }

  public Integer getRest() {
    return this.rest;
  }

  public Long getStartDate() {
    return this.startDate;
  }

  public Long getStartTime() {
    return this.startTime;
  }

  public boolean isFixedOrder() {
    return this.fixedOrder;
  }

  public boolean isFixedTime() {
    return this.fixedTime;
  }

  public boolean isFri() {
    return this.fri;
  }

  public boolean isMon() {
    return this.mon;
  }

  public boolean isSat() {
    return this.sat;
  }

  public boolean isSun() {
    return this.sun;
  }

  public boolean isThu() {
    return this.thu;
  }

  public boolean isTue() {
    return this.tue;
  }

  public boolean isWed() {
    return this.wed;
  }

  public void setEndDate(Long endDate) {
    this.endDate = endDate;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public void setErrorTime(int errorTime) {
    this.errorTime = errorTime;
  }

  public void setFixedOrder(boolean fixedOrder) {
    this.fixedOrder = fixedOrder;
  }

  public void setFixedTime(boolean fixedTime) {
    this.fixedTime = fixedTime;
  }

  public void setFri(boolean fri) {
    this.fri = fri;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }

  public void setInterval(Integer interval) {
    this.interval = interval;
  }

  public void setLineId(Long lineId) {
    this.lineId = lineId;
  }

  public void setLineName(String lineName) {
    this.lineName = lineName;
  }

  public void setMon(boolean mon) {
    this.mon = mon;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public void setPatrol(Integer patrol) {
    this.patrol = patrol;
  }

  public void setPatrolmanId(Long patrolmanId) {
    this.patrolmanId = patrolmanId;
  }

  public void setPatrolmanName(String patrolmanName) {
    this.patrolmanName = patrolmanName;
  }

  public void setPlanNum(Integer planNum) {
    this.planNum = planNum;
  }

  /**
   * Keeps the caller's list reference, so later changes the caller makes to that list show up
   * here, and passing null replaces the empty default.
   */
  public void setPlanTimes(List<PlanTime> planTimes) {
    this.planTimes = planTimes;
  }

  public void setPlanType(Integer planType) {
    this.planType = planType;
  }

  public void setRest(Integer rest) {
    this.rest = rest;
  }

  public void setSat(boolean sat) {
    this.sat = sat;
  }

  public void setStartDate(Long startDate) {
    this.startDate = startDate;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  public void setSun(boolean sun) {
    this.sun = sun;
  }

  public void setThu(boolean thu) {
    this.thu = thu;
  }

  public void setTue(boolean tue) {
    this.tue = tue;
  }

  public void setWed(boolean wed) {
    this.wed = wed;
  }

  /** @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Writes field names in double quotes but string values in single quotes, so a name of A gives
    // "name":'A' and an unset name gives 'null', making the result JSON-like text rather than
    // strict JSON. planTimes goes through the list's toString, which prints each PlanTime in the
    // default Object form because PlanTime declares no toString of its own.
    return "{" + "\"id\":" + this.id + ", \"name\":" + '\'' + this.name + '\'' + ", \"startDate\":"
        + this.startDate + ", \"endDate\":" + this.endDate + ", \"startTime\":" + this.startTime
        + ", \"endTime\":" + this.endTime + ", \"patrol\":" + this.patrol + ", \"rest\":"
        + this.rest + ", \"mon\":" + this.mon + ", \"tue\":" + this.tue + ", \"wed\":" + this.wed
        + ", \"thu\":" + this.thu + ", \"fri\":" + this.fri + ", \"sat\":" + this.sat + ", \"sun\":"
        + this.sun + ", \"fixedOrder\":" + this.fixedOrder + ", \"fixedTime\":" + this.fixedTime
        + ", \"errorTime\":" + this.errorTime + ", \"parentId\":" + this.parentId + ", \"lineId\":"
        + this.lineId + ", \"patrolmanId\":" + this.patrolmanId + ", \"planType\":" + this.planType
        + ", \"interval\":" + this.interval + ", \"planNum\":" + this.planNum + ", \"lineName\":"
        + '\'' + this.lineName + '\'' + ", \"patrolmanName\":" + '\'' + this.patrolmanName + '\''
        + ", \"planTimes\":" + this.planTimes + '}';
  }

}
