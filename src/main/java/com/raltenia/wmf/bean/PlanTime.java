package com.raltenia.wmf.bean;

import java.io.Serializable;

/**
 * One start/end pair tied to a plan by planId. It must stay Serializable because PlanDto is
 * Serializable and keeps a list of these. The times may be null and are not checked against each
 * other.
 */
public class PlanTime implements Serializable {

  private String uuid;
  private Long   startTime;
  private Long   endTime;
  private Long   customerId;
  private Long   planId;

  /**
   * @return the customerId
   */
  public Long getCustomerId() {
    return this.customerId;
  }

  /**
   * @return the endTime
   */
  public Long getEndTime() {
    return this.endTime;
  }

  /**
   * @return the planId
   */
  public Long getPlanId() {
    return this.planId;
  }

  /**
   * @return the startTime
   */
  public Long getStartTime() {
    return this.startTime;
  }

  /**
   * @return the uuid
   */
  public String getUuid() {
    return this.uuid;
  }

  /**
   * @param customerId
   *          the customerId to set
   */
  public void setCustomerId(Long customerId) {
    this.customerId = customerId;
  }

  /**
   * @param endTime
   *          the endTime to set
   */
  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  /**
   * @param planId
   *          the planId to set
   */
  public void setPlanId(Long planId) {
    this.planId = planId;
  }

  /**
   * @param startTime
   *          the startTime to set
   */
  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  /**
   * @param uuid
   *          the uuid to set
   */
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }
}
