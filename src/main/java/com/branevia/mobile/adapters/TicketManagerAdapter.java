/*
 * Binds ticket types to wallet rows showing the sample ticket's colored abbreviation badge, fare
 * name, ticket name and an availability label. The constructor flag fixes one mode for the whole
 * adapter: counter mode shows how many of the type are chosen, while summary mode counts expired
 * sessions and marks rows whose sessions have all expired.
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

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.transit.utils.TicketType;

import java.util.List;

@SuppressLint("InflateParams")
public class TicketManagerAdapter extends ArrayAdapter<TicketType> {

	/**
	 * Format pattern read once at construction; each bind fills it with the type's total quantity.
	 */
	private String availability = StringUtil.getString(R.string.info_first_ticket_wallet_available);

	private boolean maintainCounter;
	private int BACK_COLOR = Color.WHITE;
	private int STROKE_COLOR;
	private int COUNTER_COLOR_NORMAL;
	private int COUNTER_COLOR_SELECTED;

	public TicketManagerAdapter(Context context, int layout, List<TicketType> ticketTypes, boolean showSessionSummary) {
		super(context, layout, ticketTypes);
		STROKE_COLOR = ContextCompat.getColor(context, R.color.info_first_text_color);
		COUNTER_COLOR_NORMAL = ContextCompat.getColor(context, R.color.info_first_text_color);
		COUNTER_COLOR_SELECTED = ContextCompat.getColor(context, R.color.info_first_primary);
		this.maintainCounter = !showSessionSummary;
	}

	@SuppressLint("SetTextI18n")
	public View getView(int position, View convertView, ViewGroup parent){
		if (convertView==null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.transit_ticket_manager_list_item, parent, false);
			// Summary mode swaps the counter background only at inflation; a reused view keeps it
			// because the mode never changes.
			if (!maintainCounter)
				((TextView)convertView.findViewById(R.id.ticketCount)).setBackgroundResource(R.drawable.info_first_right_big);
			convertView.setTag(0);
		}

		TicketType ticketType = getItem(position);
    	Ticket sampleTicket = ticketType.getSampleTicket();
		TextView ticketAvailable;
		TextView ticketAbbv = convertView.findViewById(R.id.ticketAbbv);
		ticketAbbv.setText(sampleTicket.getAbbreviation());
		// Reset on every bind, so a recycled row that got the expired drawable below gets its
		// colored badge back. Color.parseColor throws IllegalArgumentException on an unparseable
		// color string.
		IFToolBox.setBackground(ticketAbbv, new BackgroundShape(Color.parseColor(sampleTicket.getBackgroundColor()), IFToolBox.getPX(getContext(), 2)));
		ticketAbbv.setTextColor(Color.parseColor(sampleTicket.getTextColor()));

		((TextView)convertView.findViewById(R.id.fareName)).setText(ticketType.getFareName());
		((TextView)convertView.findViewById(R.id.ticketType)).setText(sampleTicket.getName());

		// Setting available label
		ticketAvailable = convertView.findViewById(R.id.ticketAvailable);
		// Counter mode keeps this label; summary mode overwrites it below.
		ticketAvailable.setText(StringUtil.getString(availability, ticketType.getTotalQuantity()));

		if(maintainCounter){
			TextView ticketCount = convertView.findViewById(R.id.ticketCount);
			ticketCount.setText("" + ticketType.getChoosedQuantity());
			IFToolBox.setBackground(ticketCount, new BackgroundShape(BACK_COLOR, STROKE_COLOR, IFToolBox.getPX(getContext(), 1.8F), Color.WHITE, true));
			ticketCount.setTextColor(ticketType.getChoosedQuantity() == 0 ? COUNTER_COLOR_NORMAL : COUNTER_COLOR_SELECTED);
		}
		else{
			int qty = ticketType.getTotalQuantity();
			int expiredQty = 0;
			// Reads one session per counted ticket, indexes 0 up to total quantity minus one.
			for (int i = 0; i < qty; i++){
				if (ticketType.getTicketSession(i).getStatus() == TransitSession.Status.EXPIRED)
					expiredQty += 1;
			}
			// With 3 tickets all expired, the badge is blanked and the label shows 0 available and
			// 3 expired; a type with zero tickets also lands here, since 0 equals 0.
			if (expiredQty == qty){
				ticketAbbv.setText("");
				ticketAbbv.setBackground(IFToolBox.getDrawable(getContext(), R.drawable.fare_expired));
				ticketAvailable.setText(StringUtil.getString(R.string.info_first_ticket_wallet_available_expired, 0, expiredQty));
				convertView.setTag(R.id.ticket_expiration, true);
			}
			else if (expiredQty > 0){
				ticketAvailable.setText(StringUtil.getString(R.string.info_first_ticket_wallet_available_expired, qty - expiredQty, expiredQty));
				convertView.setTag(R.id.ticket_expiration, false);
			}
			else {
				ticketAvailable.setText(StringUtil.getString(R.string.info_first_ticket_wallet_available, qty));
				convertView.setTag(R.id.ticket_expiration, false);
			}
		}

		// The keyed expiration tag set above is kept, but this plain tag replaces the 0 set at
		// inflation, so the row's plain tag ends up as the sample ticket's id.
		convertView.setTag(sampleTicket.getId());

		return convertView;

	}

}
