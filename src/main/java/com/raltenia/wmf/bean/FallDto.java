/*
 * Holds one fall record: the device id, name and card, and a creation time. toString writes them
 * as JSON-like text with the strings in single quotes.
 */
package com.raltenia.wmf.bean;

public class FallDto {
	private Long deviceId;
	private String deviceName;
	private String deviceCard;
	private Long createTime;
	
	public Long getCreateTime() {
		return createTime;
	}
	public String getDeviceCard() {
		return deviceCard;
	}
	public Long getDeviceId() {
		return deviceId;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}
	public void setDeviceCard(String deviceCard) {
		this.deviceCard = deviceCard;
	}
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	@Override
	public String toString() {
		// For example, deviceId 3 and deviceName "K" give {"deviceId":3, "deviceName":'K', ...}.
		return "{" +
				"\"deviceId\":" + deviceId +
				", \"deviceName\":'" + deviceName + '\'' +
				", \"deviceCard\":'" + deviceCard + '\'' +
				", \"createTime\":" + createTime +
				'}';
	}
}
