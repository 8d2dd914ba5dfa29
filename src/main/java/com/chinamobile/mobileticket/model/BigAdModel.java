/*
 * Data holder for the large pop-up ad; expiration is kept as a string, while week and num are
 * public fields with no accessors.
 */
package com.chinamobile.mobileticket.model;

/**
 * 首页大弹框广告
 */
public class BigAdModel {
	private String img_path;
	/** 过期时间（毫秒） */
	private String expiration;
	/** 显示的星期 */
	public String week;
	/** 每天显示的次数 */
	public int num;

	public String getImg_path() {
		return img_path;
	}

	public void setImg_path(String img_path) {
		this.img_path = img_path;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
}
