package com.raltenia.wmf.bean;

/**
 * One row of a plan check, carrying the line, checkpoint, patrolman and area ids together with
 * their names and cards. The time fields are Long and may be null.
 */
public class PlanCheckDto {
  /**
   * Nothing checks that startTime precedes endTime, or that fixedStartTime precedes fixedEndTime.
   */
  private Long    startTime;
  private Long    endTime;
  private Long    fixedStartTime;
  private Long    fixedEndTime;
  /**
   * arriveTime stays null until set and is independent of arriveType. Nothing here keeps the two
   * in step.
   */
  private Long    arriveTime;
  /**
   * Starts at -1 instead of the default 0. Until setArriveType is called it reads -1, so a fresh
   * object can be told apart from one explicitly set to 0.
   */
  private int     arriveType = -1;
  private int     orderNum;
  /**
   * fixedTime defaults to false. fixedStartTime and fixedEndTime are separate nullable fields and
   * are not checked against this flag.
   */
  private boolean fixedTime;
  private Long    lineId;
  private String  lineName;
  private Long    checkpointId;
  private String  checkpointName;
  private String  checkpointCard;
  private Long    patrolmanId;
  private String  patrolmanName;
  private String  patrolmanCard;
  private Long    areaId;
  private String  areaName;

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
   * @return the arriveTime
   */
  public Long getArriveTime() {
    return this.arriveTime;
  }

  /**
   * @return the arriveType
   */
  public int getArriveType() {
    return this.arriveType;
  }

  /**
   * @return the checkpointCard
   */
  public String getCheckpointCard() {
    return this.checkpointCard;
  }

  /**
   * @return the checkpointId
   */
  public Long getCheckpointId() {
    return this.checkpointId;
  }

  /**
   * @return the checkpointName
   */
  public String getCheckpointName() {
    return this.checkpointName;
  }

  /**
   * @return the endTime
   */
  public Long getEndTime() {
    return this.endTime;
  }

  /**
   * @return the fixedEndTime
   */
  public Long getFixedEndTime() {
    return this.fixedEndTime;
  }

  /**
   * @return the fixedStartTime
   */
  public Long getFixedStartTime() {
    return this.fixedStartTime;
  }

  /**
   * @return the lineId
   */
  public Long getLineId() {
    return this.lineId;
  }

  /**
   * @return the lineName
   */
  public String getLineName() {
    return this.lineName;
  }

  /**
   * @return the orderNum
   */
  public int getOrderNum() {
    return this.orderNum;
  }

  /**
   * @return the patrolmanCard
   */
  public String getPatrolmanCard() {
    return this.patrolmanCard;
  }

  /**
   * @return the patrolmanId
   */
  public Long getPatrolmanId() {
    return this.patrolmanId;
  }

  /**
   * @return the patrolmanName
   */
  public String getPatrolmanName() {
    return this.patrolmanName;
  }

  /**
   * @return the startTime
   */
  public Long getStartTime() {
    return this.startTime;
  }

  /**
   * @return the fixedTime
   */
  public boolean isFixedTime() {
    return this.fixedTime;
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
   * @param arriveTime
   *          the arriveTime to set
   */
  public void setArriveTime(Long arriveTime) {
    this.arriveTime = arriveTime;
  }

  /**
   * @param arriveType
   *          the arriveType to set
   */
  public void setArriveType(int arriveType) {
    this.arriveType = arriveType;
  }

  /**
   * @param checkpointCard
   *          the checkpointCard to set
   */
  public void setCheckpointCard(String checkpointCard) {
    this.checkpointCard = checkpointCard;
  }

  /**
   * @param checkpointId
   *          the checkpointId to set
   */
  public void setCheckpointId(Long checkpointId) {
    this.checkpointId = checkpointId;
  }

  /**
   * @param checkpointName
   *          the checkpointName to set
   */
  public void setCheckpointName(String checkpointName) {
    this.checkpointName = checkpointName;
  }

  /**
   * @param endTime
   *          the endTime to set
   */
  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  /**
   * @param fixedEndTime
   *          the fixedEndTime to set
   */
  public void setFixedEndTime(Long fixedEndTime) {
    this.fixedEndTime = fixedEndTime;
  }

  /**
   * @param fixedStartTime
   *          the fixedStartTime to set
   */
  public void setFixedStartTime(Long fixedStartTime) {
    this.fixedStartTime = fixedStartTime;
  }

  /**
   * @param fixedTime
   *          the fixedTime to set
   */
  public void setFixedTime(boolean fixedTime) {
    this.fixedTime = fixedTime;
  }

  /**
   * @param lineId
   *          the lineId to set
   */
  public void setLineId(Long lineId) {
    this.lineId = lineId;
  }

  /**
   * @param lineName
   *          the lineName to set
   */
  public void setLineName(String lineName) {
    this.lineName = lineName;
  }

  /**
   * @param orderNum
   *          the orderNum to set
   */
  public void setOrderNum(int orderNum) {
    this.orderNum = orderNum;
  }

  /**
   * @param patrolmanCard
   *          the patrolmanCard to set
   */
  public void setPatrolmanCard(String patrolmanCard) {
    this.patrolmanCard = patrolmanCard;
  }

  /**
   * @param patrolmanId
   *          the patrolmanId to set
   */
  public void setPatrolmanId(Long patrolmanId) {
    this.patrolmanId = patrolmanId;
  }

  /**
   * @param patrolmanName
   *          the patrolmanName to set
   */
  public void setPatrolmanName(String patrolmanName) {
    this.patrolmanName = patrolmanName;
  }

  /**
   * @param startTime
   *          the startTime to set
   */
  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  /** @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Lists every field. String fields print inside single quotes, so a null lineName prints as
    // 'null' and null times print as bare null.
    return "{" + "\"startTime\":" + this.startTime + ", \"endTime\":" + this.endTime
        + ", \"fixedStartTime\":" + this.fixedStartTime + ", \"fixedEndTime\":"
        + this.fixedEndTime + ", \"arriveTime\":" + this.arriveTime + ", \"arriveType\":"
        + this.arriveType + ", \"orderNum\":" + this.orderNum + ", \"fixedTime\":"
        + this.fixedTime + ", \"lineId\":" + this.lineId + ", \"lineName\":" + '\''
        + this.lineName + '\'' + ", \"checkpointId\":" + this.checkpointId + ", \"checkpointName\":"
        + '\'' + this.checkpointName + '\'' + ", \"checkpointCard\":" + '\'' + this.checkpointCard
        + '\'' + ", \"patrolmanId\":" + this.patrolmanId + ", \"patrolmanName\":" + '\''
        + this.patrolmanName + '\'' + ", \"patrolmanCard\":" + '\'' + this.patrolmanCard + '\''
        + ", \"areaId\":" + this.areaId + ", \"areaName\":" + '\'' + this.areaName + '\'' + '}';
  }
}
