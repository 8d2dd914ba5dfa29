/*
 * Binds each TicketPassengerModel to a row with name, ID number, a radio image and edit and delete
 * buttons. Tapping the pick area flips the model's select flag in place and redraws. Edit and
 * delete hand the row position back to the owning TicketAddPassengerActivity. When opened with
 * from "center", the radio image is hidden and its tap handler is cleared.
 */
package com.chinamobile.mobileticket.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.TicketPassengerModel;
import com.chinamobile.mobileticket.screen.TicketAddPassengerActivity;

import java.util.ArrayList;

/**
 * 常用旅客列表: one row per passenger with a pick box (hidden when opened from the user
 * centre), edit and delete.
 */
public class TicketAddPassengerListAdapter extends BaseAdapter {

	/**
	 * Public so the activity fills it directly; the select flags are changed on these models in
	 * place.
	 */
	public ArrayList<TicketPassengerModel> list = new ArrayList<TicketPassengerModel>();

	private TicketAddPassengerActivity activity;
	private boolean center;

	public TicketAddPassengerListAdapter(TicketAddPassengerActivity activity, String from) {
		this.activity = activity;
		// equals is called on the literal, so a null from still means pick mode.
		this.center = "center".equals(from);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.ticket_add_passenger_list_item, parent, false);
		}
		final TicketPassengerModel model = list.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(model.getName());
		((TextView) convertView.findViewById(R.id.id)).setText(model.getIDNumber());
		ImageView isSelect = (ImageView) convertView.findViewById(R.id.isSelect);
		isSelect.setImageResource(model.isSelect() ? R.drawable.radiobtn_selected : R.drawable.radiobtn);
		View selectLayout = convertView.findViewById(R.id.selectLayout);
		isSelect.setVisibility(center ? View.GONE : View.VISIBLE);
		// A null listener in centre mode clears any handler left on a recycled row.
		selectLayout.setOnClickListener(center ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				model.setSelect(!model.isSelect());
				notifyDataSetChanged();
			}
		});
		convertView.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the position from this bind; the activity resolves it against its own
				// list.
				activity.editPassenger(position);
			}
		});
		convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.deletePassenger(position);
			}
		});
		return convertView;
	}
}
