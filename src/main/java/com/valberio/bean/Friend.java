/*
 * Plain Serializable holder for one friend: nine String fields with direct getters and setters
 * that start null. Relatives extends it without adding fields, so both share this shape and can be
 * passed in an Intent extra or a Bundle.
 */
package com.valberio.bean;

import java.io.Serializable;

public class Friend implements Serializable {
	private String id;
	private String name;
	private String iconurl;
	private String mobile;
	private String username;
	private String intro;
	/**
	 * gender is free text here, with no fixed set of values checked.
	 */
	private String gender;
	private String relation;
	/**
	 * relation and status are stored exactly as set, with no state changes enforced between
	 * values.
	 */
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
