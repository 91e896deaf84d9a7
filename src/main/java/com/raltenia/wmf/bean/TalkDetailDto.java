package com.raltenia.wmf.bean;

/**
 * Ids for area, patrolman and clock group are Long and stay null until set. model and
 * addCheckpoint are primitive ints and read 0 when unset.
 */
public class TalkDetailDto {
  private Long   id;
  private String name;
  private String code;
  private Long   areaId;
  private Long   patrolmanId;
  private Long   clockGroupId;
  private String areaName;
  private String remark;
  /**
   * beep is held as a String, and no format is checked here.
   */
  private String beep;
  private int  model;
  private int  addCheckpoint;

  /**
   * @return the addCheckpoint
   */
  public int getAddCheckpoint() {
    return this.addCheckpoint;
  }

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
   * @return the beep
   */
  public String getBeep() {
    return this.beep;
  }

  /**
   * @return the clockGroupId
   */
  public Long getClockGroupId() {
    return this.clockGroupId;
  }

  /**
   * @return the code
   */
  public String getCode() {
    return this.code;
  }

  /**
   * @return the id
   */
  public Long getId() {
    return this.id;
  }

  /**
   * @return the model
   */
  public int getModel() {
    return this.model;
  }

  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the patrolmanId
   */
  public Long getPatrolmanId() {
    return this.patrolmanId;
  }

  /**
   * @return the remark
   */
  public String getRemark() {
    return this.remark;
  }

  /**
   * @param addCheckpoint
   *          the addCheckpoint to set
   */
  public void setAddCheckpoint(int addCheckpoint) {
    this.addCheckpoint = addCheckpoint;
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
   * @param beep
   *          the beep to set
   */
  public void setBeep(String beep) {
    this.beep = beep;
  }

  /**
   * @param clockGroupId
   *          the clockGroupId to set
   */
  public void setClockGroupId(Long clockGroupId) {
    this.clockGroupId = clockGroupId;
  }

  /**
   * @param code
   *          the code to set
   */
  public void setCode(String code) {
    this.code = code;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * @param model
   *          the model to set
   */
  public void setModel(int model) {
    this.model = model;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param patrolmanId
   *          the patrolmanId to set
   */
  public void setPatrolmanId(Long patrolmanId) {
    this.patrolmanId = patrolmanId;
  }

  /**
   * @param remark
   *          the remark to set
   */
  public void setRemark(String remark) {
    this.remark = remark;
  }

  /** @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // Prints every field, though in a different order from the declarations. String fields appear
    // in single quotes, so a null remark prints as 'null'.
    return "{" + "\"id\":" + this.id + ", \"name\":" + '\'' + this.name + '\'' + ", \"code\":" + '\''
        + this.code + '\'' + ", \"areaId\":" + this.areaId + ", \"addCheckpoint\":"
        + this.addCheckpoint + ", \"patrolmanId\":" + this.patrolmanId + ", \"model\":" + this.model
        + ", \"beep\":" + '\'' + this.beep + '\'' + ", \"clockGroupId\":" + this.clockGroupId
        + ", \"remark\":" + '\'' + this.remark + '\'' + ", \"areaName\":" + '\'' + this.areaName
        + '\'' + '}';
  }
}
