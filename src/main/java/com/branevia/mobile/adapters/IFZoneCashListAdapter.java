/*
 * Lists zone cash wallet accounts, each row showing the offer name in bold and a balance line
 * built from the linked payment card and the account balance. getView recycles or inflates a
 * wallet row, derives a card label, formats the balance from cents and applies a card-style
 * background.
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
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class IFZoneCashListAdapter extends ArrayAdapter<ZoneCashAccount> {
    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it.
     */
    private static LayoutInflater inflater;
    private boolean paymentFlow;
    public IFZoneCashListAdapter(Context context, boolean paymentFlow,
                                 List<ZoneCashAccount> values) {
        super(context, R.layout.parker_zonecash_offer_row, values);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.paymentFlow = paymentFlow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.info_first_zonecash_wallet_row, null);
        }

        final ZoneCashAccount account = getItem(position);

        PaymentCard card = account.getOfferCard();
        TextView name = (TextView) view.findViewById(R.id.walletName);
        TextView balance = (TextView) view.findViewById(R.id.walletMeta);

        name.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        name.setText(account.getOffer().getName());
        // The card label is chosen in order: the card's own name if it is non-empty, otherwise
        // type and tail joined by a dash, and a lone dash when the account has no offer card. For
        // example, type CARD with tail 1234 gives CARD-1234.
        String cardName = "-";
        if(card != null){
            if(card.getCardName() != null && card.getCardName().length() > 0) {
                cardName = card.getCardName();
            }else{
                cardName = card.getCardType() + "-" + card.getCardTail();
            }
        }

        // The label and the cent balance converted to dollars are the two arguments of the wallet
        // balance format string.
        balance.setText(StringUtil.getString(R.string.info_first_wallet_balance_message,
                cardName, ViewUtils.getDollarsFromCents(account.getBalanceInCents())));

        IFToolBox.setBackground(view, BackgroundShape.cardBack(getContext()));

        return view;
    }

}
