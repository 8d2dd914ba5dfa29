/*
 * Two-field holder; select starts false and is the flag StationListAdapter reads to highlight the
 * row.
 */
package com.chinamobile.mobileticket.model;

/**
 * 选择列表的一行：名称（省、城市或车站）及是否为当前选中项
 */
public class StationBean {

	private String stationName;
	private boolean select;

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
