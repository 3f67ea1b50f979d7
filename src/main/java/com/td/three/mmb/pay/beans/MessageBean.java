/*
 * A plain getter and setter holder; every field is a String that starts as null, and time is kept
 * as text with no parsing or check.
 */
package com.td.three.mmb.pay.beans;

/**
 * A system notice kept on the handset.
 */
public class MessageBean {
	private String id2;
	private String title;
	private String content;
	private String time;

	public String getId2() {
		return id2;
	}

	public void setId2(String id2) {
		this.id2 = id2;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
