/*
 * Holder for one letter group: name is the heading text, sortLetters is what the section lookup
 * compares, and mChild holds the group's stations, null until set.
 */
package com.chinamobile.mobileticket.model;

import java.util.List;

/**
 * 按拼音首字母分组的车站：一个字母一组，mChild 为该组的车站
 */
public class TicketStationSortModel {

	private String name;
	private String sortLetters;
	private List<TicketStationBean> mChild;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public List<TicketStationBean> getmChild() {
		return mChild;
	}

	public void setmChild(List<TicketStationBean> mChild) {
		this.mChild = mChild;
	}
}
