/*
 * Lists ticket eligibilities, each row with a logo, a title, a status-dependent meta line and a
 * description. The one STATUS given to the constructor applies to every row and decides whether
 * the meta line shows the validity range, the enrolled identifier or a prompt to enter a code.
 * Each row view is tagged with its eligibility so a click handler can read it back.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.PTEligibility;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TicketEligibilityAdapter extends ArrayAdapter<PTEligibility> {

    private Context context;
    private STATUS status;
    /**
     * Recomputed on every getView call before it is used, so it only holds the text of the last
     * row bound.
     */
    private String metaStr;

    public enum STATUS{
        ACTIVE,
        ENROLLED,
        AVAILABLE
    }

    public TicketEligibilityAdapter(Context context, int resource, List<PTEligibility> objects,
                                    STATUS status) {
        super(context, resource, objects);
        this.context = context;
        this.status = status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null){
            LayoutInflater inf = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is always transit_eligibility_list_item, independent of the resource id
            // given to the constructor.
            view =inf.inflate(R.layout.transit_eligibility_list_item, parent, false);
        }

        ImageView partnerLogo = view.findViewById(R.id.partnerIcon);
        TextView name = view.findViewById(R.id.eligibilityTitle);
        TextView meta = view.findViewById(R.id.eligibilityMeta);
        TextView desc = view.findViewById(R.id.eligibilityDesc);

        PTEligibility eligibility = getItem(position);

        // ACTIVE shows the from and to dates, ENROLLED shows the identifier, and AVAILABLE falls
        // through to the enter-code prompt.
        switch (status){
            case ACTIVE:
                metaStr = StringUtil
                        .getString(R.string.eligibility_enrolled_from_to,
                                eligibility.getValidFrom(), eligibility.getValidTo());
                break;
            case ENROLLED:
                metaStr = StringUtil
                        .getString(R.string.eligibility_enrolled_code,
                                eligibility.getIdentifier());
                break;
            default:
                metaStr = StringUtil
                        .getString(R.string.eligibility_enter_code);
        }

        name.setText(eligibility.getVerificationTypeName());
        meta.setText(metaStr);
        desc.setText(eligibility.getVerificationDescription());


        String verificationTypeLogo = eligibility.getVerificationTypeLogo();
        // The verification type logo is loaded when it is non-blank; otherwise the partner logo is
        // used. Picasso fits the image inside the view, and binding into a recycled ImageView
        // replaces any earlier pending load for it.
        Picasso.get()
                .load((verificationTypeLogo == null || verificationTypeLogo.trim().length() <= 0) ? eligibility.getPartnerLogo() :
                        verificationTypeLogo)
                .fit()
                .centerInside()
                .into(partnerLogo);

        // The tag lets a click handler recover the eligibility from the row view.
        view.setTag(eligibility);

        return view;
    }
}
