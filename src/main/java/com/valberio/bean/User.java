package com.valberio.bean;

/**
 * Plain holder for a user profile: id, loginid and gender are ints and the other eight fields are
 * Strings, all with direct getters and setters.
 */
public class User {
	/**
	 * The int fields default to 0 and the String fields to null until set, so 0 here cannot be
	 * told apart from an unset value.
	 */
	private int id;
	private String name;
	private int loginid;
	private String idcard;
	private String mobile;
	/**
	 * gender is an int here, so any text form has to be converted before it is set.
	 */
	private int gender;
	private String intro;
	private String birthday;
	private String email;
	private String photo;
	/**
	 * token is stored as a plain String with no expiry or format checks.
	 */
	private String token;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLoginid() {
		return loginid;
	}

	public void setLoginid(int loginid) {
		this.loginid = loginid;
	}

	public String getIdcard() {
		return idcard;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
