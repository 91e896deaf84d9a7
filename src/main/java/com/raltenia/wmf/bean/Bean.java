/*
 * Holds session-wide state in one shared instance: the logged-in user, area, node and line,
 * tokens, device number, battery, speed, GPS readings, flags and a recording file path. Any class
 * can read and write the same values through getInstance. Three static URL strings sit beside the
 * instance and are shared the same way. Each accessor only stores or returns its field; no setter
 * checks or derives anything.
 */
package com.raltenia.wmf.bean;

import java.util.List;

public class Bean {

	/**
	 * These are static, so they start empty and belong to the class rather than to the instance.
	 */
	public static String FileURL = "";
	public static String ServerURL = "";
	public static String TalkURL = "";

	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance is the only
	 * way to reach an instance.
	 */
	private static Bean myBean = new Bean();

	/**
	 * Starts false, so code reading it before a setter runs treats the user as not a super admin.
	 */
	private boolean superAdmin = false;
	private int UserID;
	private int areaId;
	private String areaName;
	private int NodeID;
	private String NodeName;
	private int LineID;
	private String LineName;
	private String UserName;
	private String Speed;
	private int Distance;
	private String TalkState;
	private String Token;
	private String RefreshToken;
	private String DeviceNumber;
	private String Battery;
	private String lastNode;
	private List<String> ListAuthority;

	// gps信息
	private String Lantitude = "0.0";
	/**
	 * Coordinates are kept as strings, starting at "0.0", so callers must parse them before doing
	 * arithmetic; Accracy starts at "0".
	 */
	private String Longitude = "0.0";
	private String Accracy = "0";
	private String LastLongitude = "0.0";
	private String LastLantitude = "0.0";

	// 是否第一次进入系统
	private boolean firstLogin = true;
	private int VideoFlag;

	/**
	 * Starts false until setLanguage is called.
	 */
	private boolean language = false;

	//录音文件
	private String recordfile;

	private Bean() {

	}

	public String getAccracy() {
		return Accracy;
	}

	public int getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getBattery() {
		return Battery;
	}

	public String getDeviceNumber() {
		return DeviceNumber;
	}

	public int getDistance() {
		return Distance;
	}

	public String getLantitude() {
		return Lantitude;
	}

	public String getLastLantitude() {
		return LastLantitude;
	}

	public String getLastLongitude() {
		return LastLongitude;
	}

	public String getLastNode() {
		return lastNode;
	}

	public int getLineID() {
		return LineID;
	}

	public String getLineName() {
		return LineName;
	}

	/**
	 * Returns the stored list itself, or null before setListAuthority is called.
	 */
	public List<String> getListAuthority() {
		return ListAuthority;
	}

	public String getLongitude() {
		return Longitude;
	}

	public int getNodeID() {
		return NodeID;
	}

	public String getNodeName() {
		return NodeName;
	}

	public String getRecordfile() {
		return recordfile;
	}

	public String getRefreshToken() {
		return RefreshToken;
	}

	public String getSpeed() {
		return Speed;
	}

	public String getTalkState() {
		return TalkState;
	}

	public String getToken() {
		return Token;
	}

	public int getUserID() {
		return UserID;
	}

	public String getUserName() {
		return UserName;
	}

	public int getVideoFlag() {
		return VideoFlag;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public boolean isLanguage() {
		return language;
	}

	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setAccracy(String accracy) {
		Accracy = accracy;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setBattery(String battery) {
		Battery = battery;
	}

	public void setDeviceNumber(String deviceNumber) {
		DeviceNumber = deviceNumber;
	}

	public void setDistance(int distance) {
		Distance = distance;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}
	/**
	 * Every call returns the same object, so a setter called anywhere is visible through all later
	 * getter calls.
	 */
	public static Bean getInstance() {
		return myBean;
	}


	public void setLanguage(boolean language) {
		this.language = language;
	}

	public void setLantitude(String lantitude) {
		Lantitude = lantitude;
	}

	public void setLastLantitude(String lastLantitude) {
		LastLantitude = lastLantitude;
	}

	public void setLastLongitude(String lastLongitude) {
		LastLongitude = lastLongitude;
	}

	public void setLastNode(String lastNode) {
		this.lastNode = lastNode;
	}

	public void setLineID(int lineID) {
		LineID = lineID;
	}

	public void setLineName(String lineName) {
		LineName = lineName;
	}

	public void setListAuthority(List<String> listAuthority) {
		ListAuthority = listAuthority;
	}

	public void setLongitude(String longitude) {
		Longitude = longitude;
	}

	public void setNodeID(int nodeID) {
		NodeID = nodeID;
	}

	public void setNodeName(String nodeName) {
		NodeName = nodeName;
	}

	public void setRecordfile(String recordfile) {
		this.recordfile = recordfile;
	}
	
	public void setRefreshToken(String refreshToken) {
		RefreshToken = refreshToken;
	}

	public void setSpeed(String speed) {
		Speed = speed;
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	public void setTalkState(String talkState) {
		TalkState = talkState;
	}

	public void setToken(String token) {
		Token = token;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public void setVideoFlag(int videoFlag) {
		VideoFlag = videoFlag;
	}
}
