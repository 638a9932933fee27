/*
 * Lists tickets in a cart along with how many of each were billed, taking the quantities from a
 * JSON array rather than from the tickets themselves. The constructor turns that array into an
 * id-to-count map and a running total. getView then looks up each ticket's count by id to price
 * the line, build the meta text and a spoken description, and flag tickets that cannot be used
 * now. getTotalCount and getQuantityFor expose the same map and total to callers.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFCartItemAdapter extends ArrayAdapter<Ticket>
{
	private Context     context;
	private List<Ticket> billedTickets;
	private HashMap<String, Integer> map;
	private Typeface normal, bold;
	private int totalCount;

	public IFCartItemAdapter(Context context, int textViewResourceId,
	        List<Ticket> billedTickets, JSONArray billedItems) {
		
		super(context, textViewResourceId, billedTickets);
		this.context = context;
		this.billedTickets  = billedTickets;
		this.map = new HashMap<String, Integer>();
		totalCount = 0;
		
		// Each entry is read for "id" and "number". optInt yields 0 when the number is absent, and
		// an entry that cannot be read is logged and skipped, so it adds nothing to the map or the
		// total. A repeated id replaces its earlier count in the map while totalCount adds both.
		for(int i = 0; i < billedItems.length(); i++){
			try {
				JSONObject mapping = billedItems.getJSONObject(i);
				int count = mapping.optInt("number");
				map.put(mapping.optString("id"), count);
				totalCount += count;
			}catch(Exception e){
				PLog.e("Error while mapping : " + e.getMessage());
			}
		}
		
		bold   = ViewUtils.getDefaultBoldTypeFace(context);
		normal = ViewUtils.getDefaultTypeFace(context);

	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
				
		// Inflate the row if it is not being recycled
		final Ticket ticket = getItem(position);
		// Quantity comes from the billed-items map, keyed by the ticket id.
		int totalItem = map.get(ticket.getId());

		convertView = (RelativeLayout)convertView;
		
		if(convertView == null)
		{
		    convertView = (RelativeLayout) View.inflate(context, R.layout.transit_cart_ticket_item, null); 
		}
		
		TextView abbreviationView = (TextView) convertView.findViewById(R.id.transit_ticketAbbv);
		TextView nameView = (TextView) convertView.findViewById(R.id.transit_ticketName);
		TextView metaView = (TextView) convertView.findViewById(R.id.transit_ticketMeta);
		ImageView removeIcon = (ImageView) convertView.findViewById(R.id.transit_removeTicket);
		ImageView warningIcon = (ImageView) convertView.findViewById(R.id.transit_exclamation);
		
		abbreviationView.setText(ticket.getAbbreviation());
		abbreviationView.setTypeface(bold);
		abbreviationView.setTextColor(Color.parseColor(ticket.getTextColor()));

		BackgroundShape badgeBackground = new BackgroundShape(Color.parseColor(ticket.getBackgroundColor()), IFToolBox.getPX(context, 3f));
		IFToolBox.setBackground(abbreviationView, badgeBackground);
		nameView.setText(ticket.getName());
		nameView.setTypeface(bold);
		nameView.setSelected(true);
		
		float p = 0.0f;
		String price = "";
		try {
			p = Float.parseFloat(ticket.getPrice());
			// The price string is read as dollars and turned into whole cents before it is
			// multiplied by the quantity. For example, "2.50" becomes 250, and with 3 tickets 750
			// cents is formatted. If parsing fails, price stays empty and the meta text shows no
			// amount.
			p = (int) (p * 100);
			price = ViewUtils.getDollarsFromCents((int)p * totalItem);
		}catch(Exception e){}
		
		metaView.setText(StringUtil.getString(R.string.info_first_cart_item_meta, totalItem, price));
		metaView.setTypeface(normal);
		
		String description = StringUtil.getString(R.string.ac_cart_item, totalItem, ticket.getName(), price);

		// Tickets outside their usage window show the warning icon. The window text is kept in the
		// icon's tag and also appended to the spoken description.
		if (!ticket.canBeUsedNow()) {

			warningIcon.setVisibility(View.VISIBLE);
			String usageConstraint = StringUtil.getString(R.string.transit_ticket_cannot_be_used, IFToolBox.formatDate(ticket.getUsageSince(), "MMM dd, yyyy hh:mm a"), IFToolBox.formatDate(ticket.getUsageUntil(), "MMM dd, yyyy hh:mm a"));
			warningIcon.setTag(usageConstraint);
			description += (" " + usageConstraint);
		} else
			warningIcon.setVisibility(View.INVISIBLE);

		// The position is stored as text on the remove icon's tag and rewritten on every bind, so
		// a recycled row reports its current position.
		removeIcon.setTag(String.valueOf(position));
		
		addAccessibilityInfo(removeIcon, StringUtil.getString(R.string.ac_cart_item_reomve, ticket.getName()));
		addAccessibilityInfo(convertView, description);
		
		return convertView;

    }
		
	public int getTotalCount(){
		return totalCount;
	}
	
	public Integer getQuantityFor(String id){
		return map.get(id);
	}
	
	@Override
    public int getCount() {
		if(billedTickets != null){
	        return billedTickets.size();
		}
		else{
			return 0;
		}
    }
	
	/**
	 * Installs a delegate so accessibility services read the given text both for the view's node
	 * and in its events. Calling this on every bind replaces the earlier delegate, so recycled
	 * rows do not keep stale text.
	 */
	private void addAccessibilityInfo(View view, final String ticketMeta){
		ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat(){
			
	        @Override
	        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
	            super.onInitializeAccessibilityNodeInfo(host, info);
	            info.setText(ticketMeta);
	        }
	        
	        @Override
	        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
	            super.onPopulateAccessibilityEvent(host, event);
	            event.getText().add(ticketMeta);
	        }
	    });
	}
}
