package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ZoneCashOffer;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class ZoneCashOfferListAdapter extends ArrayAdapter<ZoneCashOffer> {
	/**
	 * The inflater is static and shared by all instances. Each constructor replaces it with the
	 * inflater of the latest context.
	 */
	private static LayoutInflater inflater = null;
	private List<ZoneCashOffer> zoneCashOffers;
	private View.OnClickListener onClickListener;

	public ZoneCashOfferListAdapter(Context context, int resource,  List<ZoneCashOffer> zoneCashOffers, View.OnClickListener onClickListener) {
		super(context,  resource,  zoneCashOffers);
		// getView reads the same list the superclass holds, so add, remove or clear calls on the
		// adapter, and the caller's own changes, show in the rows as in the row count.
		this.zoneCashOffers = zoneCashOffers;
		this.onClickListener=onClickListener;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// we want to reuse a previously allocated view if one is available
		View rowView = convertView;
		if (rowView == null){
			// Inflating without a parent means the root layout parameters from the XML are not
			// applied.
			rowView = inflater.inflate(R.layout.zone_cash_offer, null);
		}

		ZoneCashOffer zoneCashOffer = zoneCashOffers.get(position);
		TextView desc = rowView.findViewById(R.id.newOfferDesc);
		desc.setText(zoneCashOffer.getName());
		TextView detailDesc = rowView.findViewById(R.id.newOfferDescDetail);
		detailDesc.setText(zoneCashOffer.getDescription());

		TextView buyDetailDesc = rowView.findViewById(R.id.newOfferlogicdescription);
		// Both amounts are stored in cents and converted only for display.
		String showPriceInDollars1 = ViewUtils.getDollarsFromCents(zoneCashOffer.getBuyAmountInCents());
		String showValueInDollars2 = ViewUtils.getDollarsFromCents(zoneCashOffer.getValueIncents());

		buyDetailDesc.setText(zoneCashOffer.getName());
		buyDetailDesc.setText(zoneCashOffer.getDescription());

		if (zoneCashOffer.getOffertTypeId() == 2){//get Detail label if it is Buy & Get
			buyDetailDesc.setText(StringUtil.getString(R.string.zcp_buy_detail, showPriceInDollars1, showValueInDollars2));
		} else {//get regular label if not
			buyDetailDesc.setText(StringUtil.getString(R.string.zcp_simple_buy_detail, showPriceInDollars1));
		}

		Button buyOffer = rowView.findViewById(R.id.offerBuy);
		// The position is stored on the button so one shared listener can look up the tapped offer
		// with getTag().
		buyOffer.setTag(position);
		buyOffer.setOnClickListener(onClickListener);
		return rowView;
	}
}
