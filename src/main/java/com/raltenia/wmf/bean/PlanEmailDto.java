package com.raltenia.wmf.bean;

/**
 * status and sendHour are primitive ints and read 0 until set, while the id, area and time fields
 * are boxed and stay null until set.
 */
public class PlanEmailDto {
  private Long   id;
  private String name;
  private int  status;
  private Long   areaId;
  private String areaName;
  private Long   startTime;
  private Long   endTime;
  /**
   * sendHour is not range-checked here; any int is accepted, including negative values.
   */
  private int  sendHour;

  /**
   * @return the areaId
   */
  public Long getAreaId() {
    return this.areaId;
  }

  /**
   * @return the areaName
   */
  public String getAreaName() {
    return this.areaName;
  }

  /**
   * @return the endTime
   */
  public Long getEndTime() {
    return this.endTime;
  }

  /**
   * @return the id
   */
  public Long getId() {
    return this.id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the sendHour
   */
  public int getSendHour() {
    return this.sendHour;
  }

  /**
   * @return the startTime
   */
  public Long getStartTime() {
    return this.startTime;
  }

  /**
   * @return the status
   */
  public int getStatus() {
    return this.status;
  }

  /**
   * @param areaId
   *          the areaId to set
   */
  public void setAreaId(Long areaId) {
    this.areaId = areaId;
  }

  /**
   * @param areaName
   *          the areaName to set
   */
  public void setAreaName(String areaName) {
    this.areaName = areaName;
  }

  /**
   * @param endTime
   *          the endTime to set
   */
  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param sendHour
   *          the sendHour to set
   */
  public void setSendHour(int sendHour) {
    this.sendHour = sendHour;
  }

  /**
   * @param startTime
   *          the startTime to set
   */
  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /** @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Unlike the other beans in this package, this prints a class-name prefix and key=value pairs,
    // not quoted keys. Log readers should not expect a single format across both.
    return "PlanEmailDto{" + "id=" + this.id + ", name='" + this.name + '\'' + ", status="
        + this.status + ", areaId=" + this.areaId + ", areaName='" + this.areaName + '\''
        + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", sendHour="
        + this.sendHour + '}';
  }
}
