/*
 * Plain holder for one doctor: fourteen String fields with direct getters and setters and no
 * validation or derived values. Every field is null until its setter runs, and setters accept
 * null.
 */
package com.valberio.bean;

public class Doctor {
	private String id;
	/**
	 * Kept as text, like id, so a match on it has to use equals rather than a numeric comparison.
	 */
	private String hospital_id;
	private String name;
	private String photo;
	private String education;
	private String speciality;
	private String achievement;
	private String honor;
	private String flow;
	/**
	 * weight and charge are Strings, so arithmetic or numeric sorting needs parsing first; as
	 * text, "9" sorts after "10".
	 */
	private String weight;
	private String charge;
	private String involved;
	private String department;
	/**
	 * title is a separate field from name and department, so each has to be set on its own.
	 */
	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHospital_id() {
		return hospital_id;
	}

	public void setHospital_id(String hospital_id) {
		this.hospital_id = hospital_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public String getAchievement() {
		return achievement;
	}

	public void setAchievement(String achievement) {
		this.achievement = achievement;
	}

	public String getHonor() {
		return honor;
	}

	public void setHonor(String honor) {
		this.honor = honor;
	}

	public String getFlow() {
		return flow;
	}

	public void setFlow(String flow) {
		this.flow = flow;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getCharge() {
		return charge;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public String getInvolved() {
		return involved;
	}

	public void setInvolved(String involved) {
		this.involved = involved;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
