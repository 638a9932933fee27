/*
 * Lists zone cash offers for purchase, each row showing a name, a description and a price line,
 * and dims offers whose id appears in the unbuyable list. getView recycles or inflates an offer
 * row, formats the buy and value amounts from cents, picks the detail string by offer type and
 * sets the row alpha.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.ZoneCashOffer;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class IFZoneCashOfferListAdapter extends ArrayAdapter<ZoneCashOffer> {
    private LayoutInflater inflater = null;
    /**
     * Ids of offers to draw dimmed. It may be null, in which case every row is drawn at full
     * opacity.
     */
    private List<String> unbuyableOffers;
    public IFZoneCashOfferListAdapter(Context context, List<ZoneCashOffer> values, List<String> unbuyableOffers) {
        super(context, R.layout.parker_zonecash_offer_row, values);
        this.unbuyableOffers = unbuyableOffers;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.info_first_zonecash_offer_row, null);
        }

        final ZoneCashOffer offer = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.offerName);
        TextView desc = (TextView) view.findViewById(R.id.offerDesc);
        TextView logic = (TextView) view.findViewById(R.id.offerLogic);

        name.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        desc.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));

        String buyAmtStr = ViewUtils.getDollarsFromCents(offer.getBuyAmountInCents());
        String valueAmtStr = ViewUtils.getDollarsFromCents(offer.getValueIncents());

        String detailStr;
        // Offer type 2 uses the detail string that takes both the price and the credited value.
        // Any other type shows only the price.
        if(offer.getOffertTypeId() == 2){
            detailStr = StringUtil.getString(R.string.zcp_buy_detail, buyAmtStr, valueAmtStr);
        }else{
            detailStr = StringUtil.getString(R.string.zcp_simple_buy_detail, buyAmtStr);
        }

        name.setText(offer.getName());
        desc.setText(offer.getDescription());
        logic.setText(detailStr);

        IFToolBox.setBackground(view, BackgroundShape.cardBack(getContext()));

        // Alpha is set on both branches because a recycled row keeps the alpha of the offer it
        // showed last. Without the else branch, a dimmed row reused for a buyable offer would stay
        // at 0.8.
        if(unbuyableOffers != null && unbuyableOffers.contains(offer.getId())){
            view.setAlpha(0.8f);
        }else{
            view.setAlpha(1f);
        }

        return view;
    }

}
