/*
 * Carries one danger record: the reporting user and patrolman, the area and device, a type code,
 * timestamps, a remark, and whether and when it was processed. It is Serializable, has plain
 * accessors only and no toString.
 */
package com.raltenia.wmf.bean;

import java.io.Serializable;

public class DangerDto implements Serializable {
	private Long id;
	private Long userId;
	private Long patrolmanId;
	private String uuid;
	private String nickname;
	private Long areaId;
	private Long deviceId;
	private String deviceCode;
	/**
	 * This is a plain int, so an unset type reads as 0 rather than null.
	 */
	private int type;
	/**
	 * createTime and gmtCreate are separate fields that are stored independently; setting one
	 * never changes the other.
	 */
	private Long createTime;
	private Long gmtCreate;
	private Long procTime;
	private String remark;
	/**
	 * This is primitive and defaults to false, while procTime is a Long that stays null until set.
	 */
	private boolean proc;
	private String areaName;
	private String deviceName;
	private String patrolmanName;
	private String patrolmanCard;
	
	public Long getAreaId() {
		return areaId;
	}
	public String getAreaName() {
		return areaName;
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
	public Long getGmtCreate() {
		return gmtCreate;
	}
	public Long getId() {
		return id;
	}
	public String getNickname() {
		return nickname;
	}
	public Long getPatrolmanId() {
		return patrolmanId;
	}
	public String getPatrolmanName() {
		return patrolmanName;
	}
	public Long getProcTime() {
		return procTime;
	}
	public String getRemark() {
		return remark;
	}
	public int getType() {
		return type;
	}
	public Long getUserId() {
		return userId;
	}
	public String getUuid() {
		return uuid;
	}
	public boolean isProc() {
		return proc;
	}
	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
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
	public void setGmtCreate(Long gmtCreate) {
		this.gmtCreate = gmtCreate;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setPatrolmanId(Long patrolmanId) {
		this.patrolmanId = patrolmanId;
	}
	public void setPatrolmanName(String patrolmanName) {
		this.patrolmanName = patrolmanName;
	}
	public void setProc(boolean proc) {
		this.proc = proc;
	}
	public void setProcTime(Long procTime) {
		this.procTime = procTime;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	/**
	 * The patrolmanCard accessors follow the same plain get and set pattern as the rest.
	 */
	public String getPatrolmanCard() {
		return patrolmanCard;
	}
	public void setPatrolmanCard(String patrolmanCard) {
		this.patrolmanCard = patrolmanCard;
	}
	
	
}
