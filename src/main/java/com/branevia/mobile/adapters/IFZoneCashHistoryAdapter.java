/*
 * Renders rows of zone cash transaction history into a list, one zc_history_item row per record.
 * The constructor keeps the array both in the ArrayAdapter base and in its own field. getCount
 * reads the field, while getView fetches each record through getItem and fills in the amount, a
 * debit-or-credit label, the date and the resulting balance.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ZoneCashHistory;
import com.branevia.mobile.utils.ui.ViewUtils;

public class IFZoneCashHistoryAdapter extends ArrayAdapter<ZoneCashHistory> {

    /**
     * Obtained once in the constructor from the context's layout inflater service, then reused for
     * every row that arrives without a recycled view.
     */
    private LayoutInflater inf;
    private ZoneCashHistory[] histories;

    public IFZoneCashHistoryAdapter(Context ctx, ZoneCashHistory[] histories) {
        super(ctx, R.layout.zc_history_item, histories);
        this.histories = histories;
        inf = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertview, ViewGroup ctx) {
        View v = convertview;
        // Reuses the recycled row when the list supplies one. Inflating against the parent with
        // attach false gives the row its layout params without adding it to the parent.
        if (v == null){
            v = inf.inflate(R.layout.zc_history_item, ctx, false);
        }
        ZoneCashHistory h = getItem(position);

        TextView chargedAmt = v.findViewById(R.id.zc_transaction_amount);
        TextView type = v.findViewById(R.id.zc_transaction_type);
        TextView date = v.findViewById(R.id.zc_transaction_date);
        TextView newBalance = v.findViewById(R.id.zc_balance_amt);

        // A debit shows the charged amount in the debit colour. Anything else is treated as a
        // credit and shows the credited amount, so each row shows one of the two amounts.
        if(h.isDebited()) {
            chargedAmt.setText(ViewUtils.getDollarsFromCents(h.getChargedAmtInCents()));
            type.setText(String.format("(%1$s)",
                    StringUtil.getString(R.string.zch_header_debit)));
            type.setTextColor(ContextCompat.getColor(getContext(), R.color.if_zc_debit));
        }else{
            chargedAmt.setText(ViewUtils.getDollarsFromCents(h.getCreditedAmtInCents()));
            type.setText(String.format("(%1$s)",
                    StringUtil.getString(R.string.zch_header_credit)));
            type.setTextColor(ContextCompat.getColor(getContext(), R.color.if_zc_credit));
        }
        date.setText(h.getTransactionDate());
        newBalance.setText(ViewUtils.getDollarsFromCents(h.getNewBalanceInCents()));

        return v;
    }

    @Override
    public int getCount() {
        // A null array reports zero rows instead of failing on its length.
        return (histories == null) ? 0 : histories.length;
    }
}
