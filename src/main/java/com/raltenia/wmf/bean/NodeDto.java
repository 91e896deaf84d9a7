package com.raltenia.wmf.bean;

/**
 * Holds one checkpoint entry with its order and interval. id is a primitive long and reads 0 until
 * set, while checkpointId is a Long and stays null until set.
 */
public class NodeDto {

  private Long                checkpointId;
  private String              checkpointName;
  private String              card;
  private int                 orderNum;
  private int                 interval;
  /**
   * Being primitive, id cannot show "absent" the way checkpointId can; a value of 0 may simply
   * mean it was never set.
   */
  private long                id;

  /**
   * @return the card
   */
  public String getCard() {
    return this.card;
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
   * @return the id
   */
  public long getId() {
    return this.id;
  }

  /**
   * @return the interval
   */
  public int getInterval() {
    return this.interval;
  }

  /**
   * @return the orderNum
   */
  public int getOrderNum() {
    return this.orderNum;
  }

  /**
   * @param card
   *          the card to set
   */
  public void setCard(String card) {
    this.card = card;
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
   * @param id
   *          the id to set
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * @param interval
   *          the interval to set
   */
  public void setInterval(int interval) {
    this.interval = interval;
  }

  /**
   * @param orderNum
   *          the orderNum to set
   */
  public void setOrderNum(int orderNum) {
    this.orderNum = orderNum;
  }

  /** @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Text for logs: id and card are left out, and a null checkpointName prints as 'null' inside
    // the single quotes.
    return "{" + "\"checkpointId\":" + this.checkpointId + ", \"checkpointName\":" + "'"
        + this.checkpointName + '\'' + ", \"orderNum\":" + this.orderNum + ", \"interval\":"
        + this.interval + '}';
  }
}
