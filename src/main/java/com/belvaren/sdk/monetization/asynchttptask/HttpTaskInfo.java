/*
 * Carries one row of the task table from AsyncHttpDbAdapter to AsyncHttpTaskManager as plain
 * fields with getters and setters.
 */
package com.belvaren.sdk.monetization.asynchttptask;

public class HttpTaskInfo {
	private String url;
	private boolean https;
	private String className;
	/**
	 * Primary key of the row; makeTaskInactive(int) takes it to finish the task.
	 */
	private int id;
	private boolean active;
	private int notificationId;
	/**
	 * Epoch milliseconds; the timer runs the task only once this is below its current time.
	 */
	private long startAfter;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isHttps() {
		return https;
	}

	public void setHttps(boolean https) {
		this.https = https;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getStartAfter() {
		return startAfter;
	}

	public void setStartAfter(long startAfter) {
		this.startAfter = startAfter;
	}
}
