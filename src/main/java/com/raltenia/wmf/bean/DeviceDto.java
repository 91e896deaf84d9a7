/*
 * Carries one device's settings and status: its name and code, area, patrolman, clock group,
 * model, beep setting, last read time, two ele values, talk and fingerprint flags, and a remark.
 * It is Serializable, and each accessor only stores or returns its field. toString writes it in a
 * name=value form, not the JSON-like form used by AlarmDto and FallDto.
 */
package com.raltenia.wmf.bean;

import java.io.Serializable;

public class DeviceDto implements Serializable {
	private Long id;
	private String name;
	private String code;
	private Long areaId;
	/**
	 * This is an int rather than a boolean, so it holds whatever number the setter receives.
	 */
	private int addCheckpoint;
	private Long patrolmanId;
	private int model;
	private String beep;
	private Long clockGroupId;
	private String remark;
	private String areaName;
	/**
	 * This is a boxed Long, so it is null until a time is set.
	 */
	private Long lastReadTime;
	/**
	 * ele is a double and k5Ele an int, and each is set separately; nothing here converts one to
	 * the other.
	 */
	private double ele;
	private int k5Ele;
	private boolean openTalk;
	/**
	 * Starts at 15 rather than 0 when the object is built without calling setFingerprintModel.
	 */
	private int fingerprintModel = 15;
	private boolean downloadFingerprint;
	private String patrolmanName;
	private String clockGroupName;
	
	public int getAddCheckpoint() {
		return addCheckpoint;
	}
	public Long getAreaId() {
		return areaId;
	}
	public String getAreaName() {
		return areaName;
	}
	public String getBeep() {
		return beep;
	}
	public Long getClockGroupId() {
		return clockGroupId;
	}
	public String getClockGroupName() {
		return clockGroupName;
	}
	public String getCode() {
		return code;
	}
	public double getEle() {
		return ele;
	}
	public int getFingerprintModel() {
		return fingerprintModel;
	}
	public Long getId() {
		return id;
	}
	public int getK5Ele() {
		return k5Ele;
	}
	public Long getLastReadTime() {
		return lastReadTime;
	}
	public int getModel() {
		return model;
	}
	public String getName() {
		return name;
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
	public boolean isDownloadFingerprint() {
		return downloadFingerprint;
	}
	public boolean isOpenTalk() {
		return openTalk;
	}
	public void setAddCheckpoint(int addCheckpoint) {
		this.addCheckpoint = addCheckpoint;
	}
	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public void setBeep(String beep) {
		this.beep = beep;
	}
	public void setClockGroupId(Long clockGroupId) {
		this.clockGroupId = clockGroupId;
	}
	public void setClockGroupName(String clockGroupName) {
		this.clockGroupName = clockGroupName;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setDownloadFingerprint(boolean downloadFingerprint) {
		this.downloadFingerprint = downloadFingerprint;
	}
	public void setEle(double ele) {
		this.ele = ele;
	}
	public void setFingerprintModel(int fingerprintModel) {
		this.fingerprintModel = fingerprintModel;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setK5Ele(int k5Ele) {
		this.k5Ele = k5Ele;
	}
	public void setLastReadTime(Long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}
	public void setModel(int model) {
		this.model = model;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOpenTalk(boolean openTalk) {
		this.openTalk = openTalk;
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

	@Override
	public String toString() {
		// Builds text such as DeviceDto{id=7, name='Gate', ...}, with strings in single quotes and
		// unset boxed fields printed as null.
		return "DeviceDto{" +
				"id=" + id +
				", name='" + name + '\'' +
				", code='" + code + '\'' +
				", areaId=" + areaId +
				", addCheckpoint=" + addCheckpoint +
				", patrolmanId=" + patrolmanId +
				", model=" + model +
				", beep='" + beep + '\'' +
				", clockGroupId=" + clockGroupId +
				", remark='" + remark + '\'' +
				", areaName='" + areaName + '\'' +
				", lastReadTime=" + lastReadTime +
				", ele=" + ele +
				", k5Ele=" + k5Ele +
				", openTalk=" + openTalk +
				", fingerprintModel=" + fingerprintModel +
				", downloadFingerprint=" + downloadFingerprint +
				", patrolmanName='" + patrolmanName + '\'' +
				", clockGroupName='" + clockGroupName + '\'' +
				'}';
	}
}
