/*
 * Plain holder for one entry with sixteen String fields: ids, title, dates, address, user and type
 * names, icon URLs, contact fields, description and type. The getters and setters only read and
 * write the fields, and nothing is checked, so each field is null until set.
 */
package com.valberio.bean;

public class Helper {
	private String id;
	private String user_id;
	private String type_id;
	private String title;
	/**
	 * date and publishdate are separate text fields; comparing them as Strings only matches
	 * chronological order if both use one fixed-width format.
	 */
	private String date;
	private String address;
	private String username;
	private String name;
	private String icourl;
	/**
	 * typename and typeicourl sit beside type_id and type as independent fields, and nothing keeps
	 * them consistent.
	 */
	private String typename;
	private String typeicourl;
	/**
	 * mobile and qq are Strings, so leading zeros and any formatting are kept as given.
	 */
	private String mobile;
	private String qq;
	private String description;
	private String type;
	private String publishdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcourl() {
		return icourl;
	}

	public void setIcourl(String icourl) {
		this.icourl = icourl;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getTypeicourl() {
		return typeicourl;
	}

	public void setTypeicourl(String typeicourl) {
		this.typeicourl = typeicourl;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPublishdate() {
		return publishdate;
	}

	public void setPublishdate(String publishdate) {
		this.publishdate = publishdate;
	}

}
