/*
 * Plain holder for one image entry: six String fields with direct getters and setters, no
 * constructor logic and no checks, so every field is null until set.
 */
package com.valberio.bean;

public class BLImages {
	private String id;
	private String type;
	private String innertype;
	private String for_id;
	/**
	 * sequence is kept as text, so ordering by it compares strings, for example "10" before "9",
	 * unless it is parsed first.
	 */
	private String sequence;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInnertype() {
		return innertype;
	}

	public void setInnertype(String innertype) {
		this.innertype = innertype;
	}

	public String getFor_id() {
		return for_id;
	}

	public void setFor_id(String for_id) {
		this.for_id = for_id;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
