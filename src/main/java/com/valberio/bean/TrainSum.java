/*
 * Holds four training-summary values (trained, calorie, finishtimes, days) as plain strings, each
 * with a getter and setter. Nothing here parses or checks them, so callers convert any numbers
 * themselves.
 */
package com.valberio.bean;

public class TrainSum {
	private String trained;
	private String calorie;
	private String finishtimes;
	private String days;

	public String getTrained() {
		return trained;
	}

	public void setTrained(String trained) {
		this.trained = trained;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getFinishtimes() {
		return finishtimes;
	}

	public void setFinishtimes(String finishtimes) {
		this.finishtimes = finishtimes;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

}
