/*
 * Shows parker history entries as expandable rows, each with a date, a price and a detail area of
 * label/value pairs. On every bind, getView clears two parallel columns and refills them, first
 * from the entry's confirmation items and then from each sub-item's items. The entry's own
 * expanded flag decides whether the detail area shows. When accessibility was on at construction,
 * the same pairs are also joined into a content description for the expanded area.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ConfirmationItem;
import com.branevia.mobile.models.ParkerHistory;
import com.branevia.mobile.models.SubItem;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Custom list adapter for the parker history entries
 */
public class IFHistoryListAdapter extends ArrayAdapter<ParkerHistory> {

	private List<ParkerHistory> historyList;
	/**
	 * parser reads purchase times in the stored "MM/dd/yyyy hh:mm a" form and formatter rewrites
	 * them for display. Both use Locale.US, so month names, day names and AM/PM parse and print
	 * the same on any device locale.
	 */
	private SimpleDateFormat parser, formatter;
	/**
	 * Longest value shown in full; longer values are cut to this length and end in an ellipsis.
	 */
	private int maxFieldSize = 25;
	private boolean accessibilityEnabled;

	public IFHistoryListAdapter(Context context, int textViewResourceId, List<ParkerHistory> historyItems) {

		super(context, textViewResourceId, historyItems);
		this.historyList = historyItems;
		parser = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
		formatter = new SimpleDateFormat("EEE MMM dd yyyy, hh:mm a", Locale.US);

		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Read only once, so turning accessibility on or off later has no effect on this adapter
		// until it is rebuilt.
		accessibilityEnabled = am.isEnabled();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.if_history_detail, parent, false);
		}
		final ParkerHistory historyItem = getItem(position);

		LinearLayout labels = (LinearLayout) convertView.findViewById(R.id.if_history_item_labels);
		LinearLayout values = (LinearLayout) convertView.findViewById(R.id.if_history_item_values);
		Button receiptButton = (Button) convertView.findViewById(R.id.if_email_receipt_button); 
		Button disputeButton = (Button) convertView.findViewById(R.id.if_dispute_ticket_button);
		Button payButton     = (Button) convertView.findViewById(R.id.if_pay_ticket_button);
		receiptButton.setText(StringUtil.getString(R.string.ph_send_receipt));
		
		TextView nameView = (TextView) convertView.findViewById(R.id.if_history_item_name);
		nameView.setText(historyItem.getZoneName());
		if(!historyItem.isTransit())
			nameView.setVisibility(View.GONE);
		else
			nameView.setVisibility(View.VISIBLE);
		
		TextView tv = (TextView) convertView.findViewById(R.id.if_history_item_date);
		String dt = historyItem.getPurchaseTime();
		
		// A missing or unparsable purchase time leaves the date blank instead of showing the raw
		// text.
		if (dt != null) {
			try {

				Date date = parser.parse(historyItem.getPurchaseTime());

				tv.setText(formatter.format(date));
			} catch (Exception e) {
				tv.setText("");
			}
		} else
			tv.setText("");
		
		
		tv = (TextView) convertView.findViewById(R.id.if_history_price);
		// Non-transit entries show their preformatted total fee, while transit entries show the
		// ticket fee converted from cents.
		if(!historyItem.isTransit())
			tv.setText(historyItem.getFormattedTotalFeeInCents());
		else
			tv.setText(ViewUtils.getDollarsFromCents(historyItem.getTicketFeeInCents()));
		
		// Recycled rows still hold the previous entry's fields, so both columns are emptied before
		// refilling; without this, detail rows would pile up on each bind.
		labels.removeAllViews();
		values.removeAllViews();
		
		String contentDescription = "";
		
		for(ConfirmationItem item : historyItem.getConfirmationItems()){
			addConfItem(item, labels, values);
			
			if(accessibilityEnabled)
				contentDescription += StringUtil.getString(R.string.ac_history_item_detail, item.getNameLabel(), item.getNameValue());
		}
		
		SubItem[] subs = historyItem.getSubItems();
		for(SubItem subItem : subs){
			for(ConfirmationItem item : subItem.getItems()){
				addConfItem(item, labels, values);
				
				if(accessibilityEnabled)
					contentDescription += StringUtil.getString(R.string.ac_history_item_detail, item.getNameLabel(), item.getNameValue());
			}
		}
		
		receiptButton.setVisibility(View.VISIBLE);
		
		View expansion = convertView.findViewById(R.id.if_expansion);
		
		// The expansion state lives on the history item, so it stays correct across row recycling.
		// The content description is set only when the row is expanded and accessibility is on.
		if(historyItem.isExpanded()){
			((ImageView)convertView.findViewById(R.id.if_expansion_icon)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.if_history_retract));
			expansion.setVisibility(View.VISIBLE);
			nameView.setSelected(true);
			
			if(accessibilityEnabled){
				expansion.setContentDescription(contentDescription);
			}
		}
		else{
			((ImageView)convertView.findViewById(R.id.if_expansion_icon)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.if_history_expand));
			expansion.setVisibility(View.GONE);
			nameView.setSelected(false);
		}	
		
		return convertView;

	}

	/**
	 * Adds one label/value pair as two text views, the label right-aligned in labelHolder and the
	 * value in valueHolder at the same index, so the two columns line up row by row.
	 */
	private void addConfItem(ConfirmationItem item, LinearLayout labelHolder, LinearLayout valueHolder){
		TextView tv;
		tv = new TextView(getContext());
		tv.setTextSize(12f);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv.setGravity(Gravity.END);
		tv.setTextColor(ContextCompat.getColor(getContext(), R.color.label_color));
		tv.setLayoutParams(lp);
		
		TextView valueView = new TextView(getContext());
		valueView.setTextSize(12f);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		valueView.setLayoutParams(lp);
		valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.label_color));
		
		tv.setText(item.getNameLabel());
		
		String itemVal = item.getNameValue();
		
		// For example, a 30-character value keeps its first 25 characters plus "...", 28 in all,
		// while a value of exactly 25 characters is left whole.
		if(itemVal.length() > maxFieldSize){
			itemVal = itemVal.substring(0, maxFieldSize);
			itemVal += "...";
		}
		
		valueView.setText(itemVal);
		
		labelHolder.addView(tv);
		valueHolder.addView(valueView);
	}
	
	@Override
	public int getCount() {

		return historyList == null ? 0 : historyList.size();

	}

}
