/*
 * Holds a device's id, name, icon URL and intro as plain Strings that start null. Being
 * Serializable, an instance can be passed in an Intent extra or a Bundle.
 */
package com.valberio.bean;

import java.io.Serializable;

public class Device implements Serializable {
	private String id;
	private String name;
	private String iconUrl;
	private String intro;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

}
