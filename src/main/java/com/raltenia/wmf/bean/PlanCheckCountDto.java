package com.raltenia.wmf.bean;

/**
 * Tally for one line and patrolman. Every counter is a primitive long starting at 0, so an
 * untouched counter looks the same as a real zero. lineId and patrolmanId are Long and stay null
 * until set.
 */
public class PlanCheckCountDto {
  /**
   * count is stored on its own. Nothing here checks it against the sum of the other counters, so
   * callers that set them must keep them consistent.
   */
  private long  count;
  private Long  lineId;
  private String lineName;
  private Long  patrolmanId;
  private String patrolmanName;
  /**
   * progress is set from outside. Nothing here derives it from the counters or limits it to any
   * range.
   */
  private float progress;
  private long  arriveCount;
  private long  notArriveCount;
  private long  earlyCount;
  private long  lateCount;
  private long  cancelCount;
  private long  noOrderCount;

  /**
   * @return the arriveCount
   */
  public long getArriveCount() {
    return arriveCount;
  }

  /**
   * @return the cancelCount
   */
  public long getCancelCount() {
    return cancelCount;
  }

  /**
   * @return the count
   */
  public long getCount() {
    return count;
  }

  /**
   * @return the earlyCount
   */
  public long getEarlyCount() {
    return earlyCount;
  }

  /**
   * @return the lateCount
   */
  public long getLateCount() {
    return lateCount;
  }

  /**
   * @return the lineId
   */
  public Long getLineId() {
    return lineId;
  }

  /**
   * @return the lineName
   */
  public String getLineName() {
    return lineName;
  }

  /**
   * @return the noOrderCount
   */
  public long getNoOrderCount() {
    return noOrderCount;
  }

  /**
   * @return the notArriveCount
   */
  public long getNotArriveCount() {
    return notArriveCount;
  }

  /**
   * @return the patrolmanId
   */
  public Long getPatrolmanId() {
    return patrolmanId;
  }

  /**
   * @return the patrolmanName
   */
  public String getPatrolmanName() {
    return patrolmanName;
  }

  /**
   * @return the progress
   */
  public float getProgress() {
    return progress;
  }

  /**
   * @param arriveCount
   *          the arriveCount to set
   */
  public void setArriveCount(long arriveCount) {
    this.arriveCount = arriveCount;
  }

  /**
   * @param cancelCount
   *          the cancelCount to set
   */
  public void setCancelCount(long cancelCount) {
    this.cancelCount = cancelCount;
  }

  /**
   * @param count
   *          the count to set
   */
  public void setCount(long count) {
    this.count = count;
  }

  /**
   * @param earlyCount
   *          the earlyCount to set
   */
  public void setEarlyCount(long earlyCount) {
    this.earlyCount = earlyCount;
  }

  /**
   * @param lateCount
   *          the lateCount to set
   */
  public void setLateCount(long lateCount) {
    this.lateCount = lateCount;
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
   * @param noOrderCount
   *          the noOrderCount to set
   */
  public void setNoOrderCount(long noOrderCount) {
    this.noOrderCount = noOrderCount;
  }

  /**
   * @param notArriveCount
   *          the notArriveCount to set
   */
  public void setNotArriveCount(long notArriveCount) {
    this.notArriveCount = notArriveCount;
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
   * @param progress
   *          the progress to set
   */
  public void setProgress(float progress) {
    this.progress = progress;
  }
}
