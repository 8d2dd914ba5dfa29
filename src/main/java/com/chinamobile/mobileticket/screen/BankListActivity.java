/*
 * Static screen: it only sets its layout on top of what BaseActivity provides.
 */
package com.chinamobile.mobileticket.screen;

import android.os.Bundle;

import com.chinamobile.mobileticket.R;

/**
 * 支付银行说明页（由旧版出发站选择页的菜单打开）
 */
public class BankListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banklist);
	}
}
