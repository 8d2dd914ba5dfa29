/*
 * Shows search results as one line per TicketStationBean, its ridesite text, in the shared child
 * row layout. The list is the caller's own and is read on each layout pass, so the caller changes
 * it and then calls notifyDataSetChanged.
 */
package com.chinamobile.mobileticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.TicketStationBean;

import java.util.List;

/**
 * 车站搜索结果列表：每行一个车站名
 */
public class StationSearchListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<TicketStationBean> list;

	public StationSearchListAdapter(Context context, List<TicketStationBean> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TicketStationBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled row is offered; the text is set on every bind, so a
			// reused row always shows its own station.
			convertView = inflater.inflate(R.layout.child, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(getItem(position)
				.getRidesite());
		return convertView;
	}
}
