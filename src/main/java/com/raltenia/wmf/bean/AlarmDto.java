/*
 * Carries one alarm record: the device, the patrolman and the station it concerns, plus whether
 * and when a user looked at it and which user. It is Serializable, so it can be passed between
 * components as a whole. All fields are reached through plain getters and setters. The only logic
 * is toString, which writes the fields out as text.
 */
package com.raltenia.wmf.bean;

import java.io.Serializable;

public class AlarmDto implements Serializable {
	private Long id;
	private Long deviceId;
	private String deviceCode;
	private Long patrolmanId;
	private Long createTime;
	/**
	 * This is a primitive, so it defaults to false, while the Long fields below can be null when
	 * never set.
	 */
	private boolean look;
	private Long lookTime;
	private Long lookUserId;
	private String station;
	private String remark;
	private String deviceName;
	private String patrolmanName;
	private String lookUserName;
	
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
	public Long getId() {
		return id;
	}
	public Long getLookTime() {
		return lookTime;
	}
	public Long getLookUserId() {
		return lookUserId;
	}
	public String getLookUserName() {
		return lookUserName;
	}
	public Long getPatrolmanId() {
		return patrolmanId;
	}
	public String getPatrolmanName() {
		return patrolmanName;
	}
	public String getRemark() {
		return remark;
	}
	public String getStation() {
		return station;
	}
	public boolean isLook() {
		return look;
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
	public void setId(Long id) {
		this.id = id;
	}
	public void setLook(boolean look) {
		this.look = look;
	}
	public void setLookTime(Long lookTime) {
		this.lookTime = lookTime;
	}
	public void setLookUserId(Long lookUserId) {
		this.lookUserId = lookUserId;
	}
	public void setLookUserName(String lookUserName) {
		this.lookUserName = lookUserName;
	}
	public void setPatrolmanId(Long patrolmanId) {
		this.patrolmanId = patrolmanId;
	}
	public void setPatrolmanName(String patrolmanName) {
		this.patrolmanName = patrolmanName;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setStation(String station) {
		this.station = station;
	}
	
	@Override
	public String toString() {
		// Builds JSON-like text: numbers and the flag are left unquoted, and strings are wrapped
		// in single quotes. For example, id 5 and deviceCode "A1" give {"id":5, "deviceCode":'A1',
		// ...}, and an unset field prints as null, or as 'null' for a string.
		return "{" +
				"\"id\":" + id +
				", \"deviceId\":" + deviceId +
				", \"deviceCode\":'" + deviceCode + '\'' +
				", \"patrolmanId\":" + patrolmanId +
				", \"createTime\":" + createTime +
				", \"look\":" + look +
				", \"lookTime\":" + lookTime +
				", \"lookUserId\":" + lookUserId +
				", \"station\":'" + station + '\'' +
				", \"remark\":'" + remark + '\'' +
				", \"deviceName\":'" + deviceName + '\'' +
				", \"patrolmanName\":'" + patrolmanName + '\'' +
				", \"lookUserName\":'" + lookUserName + '\'' +
				'}';
	}
}
