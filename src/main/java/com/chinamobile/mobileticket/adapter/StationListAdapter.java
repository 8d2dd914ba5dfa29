/*
 * Shows StationBean rows, one name each, and marks the row whose select flag is set as activated
 * so the row layout can highlight it. The caller fills the public list directly and then calls
 * notifyDataSetChanged.
 */
package com.chinamobile.mobileticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.StationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 省、城市或车站的选择列表：选中的一行高亮
 */
public class StationListAdapter extends BaseAdapter {

	/**
	 * Public and filled by the caller; getCount and getView read it on every layout pass.
	 */
	public List<StationBean> list = new ArrayList<StationBean>();
	private LayoutInflater inflater;

	public StationListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public StationBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.station_list_item, parent, false);
		}
		StationBean bean = getItem(position);
		TextView name = (TextView) convertView.findViewById(R.id.stationName);
		name.setText(bean.getStationName());
		// Set on every bind, true or false, so a recycled row never keeps another row's highlight.
		name.setActivated(bean.isSelect());
		return convertView;
	}
}
