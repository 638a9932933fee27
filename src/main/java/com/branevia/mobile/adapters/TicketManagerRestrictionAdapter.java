/*
 * Binds ticket types to rows listing the sample ticket's name and the start and end of its usage
 * window, both formatted with the same month, day, year and time pattern. Only the sample ticket
 * is read, so each row shows that one ticket's dates for its whole type.
 */
package com.branevia.mobile.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.TicketType;

import java.util.List;

@SuppressLint("InflateParams")
public class TicketManagerRestrictionAdapter extends ArrayAdapter<TicketType> {

	public TicketManagerRestrictionAdapter(Context context, int layout, List<TicketType> ticketTypes) {
		super(context, layout, ticketTypes);
	}

	@SuppressLint("SetTextI18n")
	public View getView(int position, View convertView, ViewGroup parent){
		if (convertView==null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.transit_ticket_manager_restricted_ticket_item, parent, false);
		}

		TicketType ticketType = getItem(position);
    	Ticket sampleTicket = ticketType.getSampleTicket();

		((TextView)convertView.findViewById(R.id.ticket_name)).setText(sampleTicket.getName());
		((TextView)convertView.findViewById(R.id.ticket_usageSince)).setText(IFToolBox.formatDate(sampleTicket.getUsageSince(), "MMM dd, yyyy hh:mm a"));
		((TextView)convertView.findViewById(R.id.ticket_usageUntil)).setText(IFToolBox.formatDate(sampleTicket.getUsageUntil(), "MMM dd, yyyy hh:mm a"));
		return convertView;

	}

}
