package com.valberio.bean;

/**
 * Holds one entry of six String fields (user id, device id, name, icon URL, intro and serial) with
 * direct getters and setters; every field is null until set.
 */
public class HardWareList {
	private String userid;
	private String deviceid;
	private String name;
	private String iconurl;
	private String intro;
	/**
	 * The serial is kept as text, so leading zeros survive.
	 */
	private String serial;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

}
