/*
 * Feeds a fixed list of image views to a ViewPager. Each page is the image view at its position:
 * it is added to the pager when shown and removed when destroyed, so the view itself is the page
 * key that isViewFromObject compares.
 */
package com.chinamobile.mobileticket.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 首页广告条的页面适配器
 */
public class ADViewPagerAdapter extends PagerAdapter {
	/**
	 * Kept by reference, not copied; the pager sees changes to it only after notifyDataSetChanged.
	 */
	private ArrayList<ImageView> views;

	public ADViewPagerAdapter(ArrayList<ImageView> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
