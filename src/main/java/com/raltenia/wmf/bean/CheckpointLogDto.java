/*
 * Holds one checkpoint log entry: the patrolman, the checkpoint and its card, the device, the area
 * and a creation time. It has plain accessors only. Unlike AlarmDto it is not Serializable and has
 * no toString.
 */
package com.raltenia.wmf.bean;

public class CheckpointLogDto {
	/**
	 * The id fields are boxed Longs, so an unset value is null, and unboxing one to long throws.
	 */
	private Long areaId;
	private String patrolmanName;
	private String patrolmanCard;
	private Long checkpointId;
	private String checkpointCard;
	private String checkpointName;
	private Long deviceId;
	private String areaName;
	private String deviceName;
	private String deviceCode;
	private Long patrolmanId;
	private Long createTime;
	
	public Long getAreaId() {
		return areaId;
	}
	public String getAreaName() {
		return areaName;
	}
	public String getCheckpointCard() {
		return checkpointCard;
	}
	public Long getCheckpointId() {
		return checkpointId;
	}
	public String getCheckpointName() {
		return checkpointName;
	}
	public Long getCreateTime() {
		return createTime;
	}
	public String getDeviceCode() {
		return deviceCode;
	}
	public Long getDeviceId() {
		return deviceId;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public String getPatrolmanCard() {
		return patrolmanCard;
	}
	public Long getPatrolmanId() {
		return patrolmanId;
	}
	public String getPatrolmanName() {
		return patrolmanName;
	}
	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public void setCheckpointCard(String checkpointCard) {
		this.checkpointCard = checkpointCard;
	}
	public void setCheckpointId(Long checkpointId) {
		this.checkpointId = checkpointId;
	}
	public void setCheckpointName(String checkpointName) {
		this.checkpointName = checkpointName;
	}
	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setPatrolmanCard(String patrolmanCard) {
		this.patrolmanCard = patrolmanCard;
	}
	public void setPatrolmanId(Long patrolmanId) {
		this.patrolmanId = patrolmanId;
	}
	public void setPatrolmanName(String patrolmanName) {
		this.patrolmanName = patrolmanName;
	}
}
