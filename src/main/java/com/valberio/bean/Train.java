/*
 * Plain holder for one training item: eleven String fields with direct getters and setters and no
 * checks; all start null.
 */
package com.valberio.bean;

public class Train {
	private String id;
	private String title;
	private String iconurl;
	private String difficulty;
	private String part;
	private String task;
	private String lastday;
	private String suitgroup;
	/**
	 * length and calorie are text, so totals or numeric sorting need parsing first; as Strings,
	 * "100" sorts before "20".
	 */
	private String length;
	private String calorie;
	/**
	 * content is stored as given, with no length limit or formatting applied.
	 */
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public String getPart() {
		return part;
	}

	public void setPart(String part) {
		this.part = part;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public String getLastday() {
		return lastday;
	}

	public void setLastday(String lastday) {
		this.lastday = lastday;
	}

	public String getSuitgroup() {
		return suitgroup;
	}

	public void setSuitgroup(String suitgroup) {
		this.suitgroup = suitgroup;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
