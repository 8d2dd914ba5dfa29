/*
 * Backs an animated expandable list. Each group is a TicketStationSortModel shown by name, with an
 * arrow that follows its expanded state, and each child is one of its stations shown by ridesite.
 * getPositionForSection lets an index bar jump to the first group of a letter. Every lookup goes
 * through the groups snapshot, never the source list.
 */
package com.chinamobile.mobileticket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.TicketStationBean;
import com.chinamobile.mobileticket.model.TicketStationSortModel;
import com.chinamobile.mobileticket.widget.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 按首字母分组的车站列表：组为字母（country_layout），子项为车站名（child）。
 * The screen fills its list off the main thread; the list shows the copy taken at each notifyDataSetChanged.
 */
public class StationSelectListAdapter extends
		AnimatedExpandableListView.AnimatedExpandableListAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list, kept by reference; it is only read when a new snapshot is copied.
	 */
	private List<TicketStationSortModel> source;
	/**
	 * The snapshot read by every getter; it is replaced whole and never changed in place, so the
	 * view never sees a list while it is being filled.
	 */
	private List<TicketStationSortModel> groups;

	public StationSelectListAdapter(Context context, List<TicketStationSortModel> groups) {
		this.inflater = LayoutInflater.from(context);
		this.source = groups;
		this.groups = new ArrayList<TicketStationSortModel>(groups);
	}

	@Override
	public void notifyDataSetChanged() {
		// Copying before the super call makes the refreshed views read the new snapshot; without
		// it the list would keep showing the copy taken in the constructor.
		groups = new ArrayList<TicketStationSortModel>(source);
		super.notifyDataSetChanged();
	}

	/**
	 * 首字母为 section 的第一组的位置，没有则为 -1
	 */
	public int getPositionForSection(int section) {
		// A linear scan in group order; e.g. section 'B' (66) matches the first group whose sort
		// letters start with 'b' or 'B', so a repeated letter returns its earliest group.
		for (int i = 0; i < groups.size(); i++) {
			String letters = groups.get(i).getSortLetters();
			// Null or empty sort letters never match, so such groups are skipped rather than
			// throwing.
			if (letters != null && letters.length() > 0
					&& Character.toUpperCase(letters.charAt(0)) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Requires every group to hold a non-null child list.
		return groups.get(groupPosition).getmChild().size();
	}

	@Override
	public TicketStationSortModel getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public TicketStationBean getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getmChild().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups; hasStableIds returns false, so the list does not rely on
		// them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Rows are recycled, so both the name and the arrow image are set on every bind to match
		// the current group and isExpanded.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.country_layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.country_name)).setText(getGroup(
				groupPosition).getName());
		((ImageView) convertView.findViewById(R.id.flag))
				.setImageResource(isExpanded ? R.drawable.arrow_down_up : R.drawable.arrow_down);
		return convertView;
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.child, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(getChild(groupPosition,
				childPosition).getRidesite());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
