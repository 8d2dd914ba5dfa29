/*
 * Adapter for a list of Ticket items built on AsyncListAdapter. getViewHolder makes a holder for a
 * new row, bindView looks up its two text views, and setViewContent fills them from a ticket on
 * each bind. The constructor passes the list view, row layout and retry callback straight to the
 * base class.
 */
package com.chinamobile.mobileticket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.Ticket;

/**
 * Shows only the start and destination. The other holder fields are never bound.
 */
public class TicketCollectionAdapter extends AsyncListAdapter<Ticket, TicketCollectionAdapter.TicketCollectionHolder> {

    public TicketCollectionAdapter(Context context, ListView listView, int layoutResource, RetryCallback retryCallback) {
        super(context, listView, layoutResource, retryCallback);
    }

    @Override
    public TicketCollectionHolder getViewHolder() {
        return new TicketCollectionHolder();
    }

    @Override
    public void bindView(TicketCollectionHolder viewHolder, View convertView) {
        // Only the two station views are looked up; setViewContent writes to no others.
        viewHolder.start_station = (TextView)convertView.findViewById(R.id.start_station);
        viewHolder.dest_station = (TextView)convertView.findViewById(R.id.dest_station);
    }

    @Override
    public void setViewContent(TicketCollectionHolder viewHolder, Ticket ticket) {

        // A null ticket leaves the recycled row's previous text in place.
        if (ticket != null) {

        	// The start label joins city and site, the end label joins province and site, each
        	// with " · "; a null field shows as "null" through string concatenation.
        	String start = ticket.startCity + " · " + ticket.startSite;
        	String end = ticket.endProvince + " · " + ticket.endSite;
        	// Each label is capped at 11 characters plus "...". For example, a 15-character label
        	// shows its first 11 characters followed by "...".
        	if(start.length() > 11){
        		start = start.substring(0, 11) + "...";
        	}
        	if(end.length() > 11){
        		end = end.substring(0, 11) + "...";
        	}
            viewHolder.start_station.setText(start);
            viewHolder.dest_station.setText(end);
        }


    }

    class TicketCollectionHolder {
        TextView start_station;
        TextView dest_station;
        TextView time;
        TextView type;
        TextView price;
        TextView remain;
        TextView distance;
    }
}
