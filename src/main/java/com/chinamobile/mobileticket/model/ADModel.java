/*
 * Plain data holder for one banner entry: type, path, id, event_id and name, all strings with
 * getters and setters and no checks, so any field is null until set.
 */
package com.chinamobile.mobileticket.model;

/**
 * 首页轮播广告条的一项
 */
public class ADModel {
	private String type;
	private String path;
	private String id;
	private String event_id;
	private String name;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
