/*
 * Binds chosen ticket types to confirmation rows showing the sample ticket's colored abbreviation
 * badge, fare name, ticket name and the chosen quantity. Each bind sets every field it touches, so
 * reused rows carry nothing over from an earlier position.
 */
package com.branevia.mobile.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.TicketType;

import java.util.List;

@SuppressLint("InflateParams")
public class TicketManagerConfirmAdapter extends ArrayAdapter<TicketType> {

	/**
	 * Quantity format pattern read once at construction and filled per row with the chosen
	 * quantity.
	 */
	private String quantity = StringUtil.getString(R.string.info_first_ticket_wallet_quantity);

	public TicketManagerConfirmAdapter(Context context, int layout, List<TicketType> ticketTypes) {
		super(context, layout, ticketTypes);
	}

	@SuppressLint("SetTextI18n")
	public View getView(int position, View convertView, ViewGroup parent){
		if (convertView==null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.transit_ticket_manager_confirm_item, parent, false);
		}

		TicketType ticketType = getItem(position);
    	Ticket sampleTicket = ticketType.getSampleTicket();

		TextView ticketAbbv = convertView.findViewById(R.id.transit_ticketAbbv);
		ticketAbbv.setText(sampleTicket.getAbbreviation());
		// Color.parseColor throws IllegalArgumentException on an unparseable color string, which
		// would abort this bind.
		IFToolBox.setBackground(ticketAbbv, new BackgroundShape(Color.parseColor(sampleTicket.getBackgroundColor()), IFToolBox.getPX(getContext(), 3)));
		ticketAbbv.setTextColor(Color.parseColor(sampleTicket.getTextColor()));

		((TextView)convertView.findViewById(R.id.transit_fareName)).setText(ticketType.getFareName());
		TextView ticketType_name = convertView.findViewById(R.id.transit_ticketType);
		ticketType_name.setText(sampleTicket.getName());
		// Selected state is what TextView needs to marquee-scroll a long name when the layout sets
		// marquee ellipsizing.
		ticketType_name.setSelected(true);

		((TextView)convertView.findViewById(R.id.transit_ticketQty)).setText(StringUtil.getString(quantity, ticketType.getChoosedQuantity()));
		return convertView;

	}

}
