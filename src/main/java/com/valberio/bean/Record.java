/*
 * Holds one record entry as listed by RecordActivity.
 */
package com.valberio.bean;

public class Record {
	/**
	 * RecordActivity fills this with JsonReader.nextInt and passes it as the int extra "id"; it
	 * stays 0 when the reply has no id.
	 */
	private int id;
	private int user_id;
	private String title;
	/**
	 * Holds the create_time text as received, shown unchanged in the list row.
	 */
	private String time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
