package com.valberio.bean;

public class WenZhenDoctor {
	private String id;
	private String user_id;
	private String doc_id;
	private String comment;
	private String purchasedate;
	private String reply;
	private String replydate;
	private String docicourl;
	private String docdepart;
	private String doctitle;
	private String docname;
	private String hospitalname;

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

	public String getDoc_id() {
		return doc_id;
	}

	public void setDoc_id(String doc_id) {
		this.doc_id = doc_id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPurchasedate() {
		return purchasedate;
	}

	public void setPurchasedate(String purchasedate) {
		this.purchasedate = purchasedate;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getReplydate() {
		return replydate;
	}

	public void setReplydate(String replydate) {
		this.replydate = replydate;
	}

	public String getDocicourl() {
		return docicourl;
	}

	public void setDocicourl(String docicourl) {
		this.docicourl = docicourl;
	}

	public String getDocdepart() {
		return docdepart;
	}

	public void setDocdepart(String docdepart) {
		this.docdepart = docdepart;
	}

	public String getDoctitle() {
		return doctitle;
	}

	public void setDoctitle(String doctitle) {
		this.doctitle = doctitle;
	}

	public String getDocname() {
		return docname;
	}

	public void setDocname(String docname) {
		this.docname = docname;
	}

	public String getHospitalname() {
		return hospitalname;
	}

	public void setHospitalname(String hospitalname) {
		this.hospitalname = hospitalname;
	}

}
