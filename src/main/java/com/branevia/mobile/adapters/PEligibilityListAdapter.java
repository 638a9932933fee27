/*
 * Shows eligibility entries mixed with header rows. Each non-header row gives the partner, a
 * description, validity dates, a discount line and an action button. getItemViewType reads the
 * isHeader flag of the backing list to choose between a header layout and an item layout, and
 * getView inflates a view of that kind. The button's tag, together with the click listener passed
 * to the constructor, tells the caller which entry was tapped.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.utils.PEligibility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {

	private View.OnClickListener activateClickListener;
	 ArrayList<PEligibility> data = null;
	 LayoutInflater inf;
	/**
	 * Values returned by getItemViewType: header rows map to HEADER and all other rows to SECTION.
	 */
	private static final int HEADER = 0;
	private static final int SECTION = 1;

	int layoutResourceId;
	Context ctx;

	public PEligibilityListAdapter(Context ctx, ArrayList<PEligibility> data, View.OnClickListener clickListener) {
		super(ctx, R.layout.eligibility_list_item, data);
		this.ctx = ctx;
		this.activateClickListener = clickListener;
		this.data = data;

	      inf = LayoutInflater.from(ctx);
	}

	public View getView(int position, View view, ViewGroup parent) {
		PEligibility eligbility = getItem(position);
        int type = getItemViewType(position);
		View v;
		// A new view is inflated on every call, so the layout always matches the row type whatever
		// view is passed in.
		if(type == HEADER){
			v = inf.inflate(R.layout.eligibility_header, parent, false);
			TextView titleView = (TextView) v.findViewById(R.id.eligibilityHeaderName);
			titleView.setText(eligbility.getHeaderName());

		}else{
			v = inf.inflate(R.layout.eligibility_list_item, parent, false);

			TextView partnerName = (TextView) v
					.findViewById(R.id.eligibilityPartnerName);
			TextView descriptionView = (TextView) v
					.findViewById(R.id.eligibilityDescription);
			TextView validfrom = (TextView) v
					.findViewById(R.id.valid_from_eligibility_data);
			TextView validto = (TextView) v
					.findViewById(R.id.valid_to_eligibility_data);
			TextView discount = (TextView) v
					.findViewById(R.id.eligibilityDiscount);
			ImageView icon = (ImageView) v.findViewById(R.id.eligibilityIcon);

			Button activate=(Button) v.findViewById(R.id.activateEligibility);

			partnerName.setText(eligbility.getPartner_name());
			descriptionView.setText(eligbility.getVerificationDescription());
			validfrom.setText(" " + eligbility.getValid_from() + " ");
			validto.setText(" " + eligbility.getValid_to());
			String discmsg = "";

			// The discount text stays empty unless discount details exist; when they do, type_name
			// picks the wording. A flat rate is whole cents divided by 100, so a rate of "250"
			// prints as "Discount: $ 2.50".
			if (eligbility.getDiscount_details_JSON() != null) {
				if (eligbility.getType_name().equals("percentage")) {
					discmsg = "Discount: " + eligbility.getRate() + "%";
				} else if (eligbility.getType_name().equals("newticket")) {
					discmsg = "Discount: New Ticket";
				} else if (eligbility.getType_name().equals("directticket")) {
					discmsg = "Discount: Direct Ticket";
				} else if (eligbility.getType_name().equals("flat")) {
					double rateInCents =Integer.parseInt(eligbility.getRate());
					discmsg = "Discount: $ "+new DecimalFormat("0.00").format(rateInCents/100);
				}

			}
			discount.setText(discmsg);

			// defaultValue selects the button. Null means not enrolled: the tag joins partner
			// name, verification id, logo URL and signup instruction with '<' for the listener to
			// split. "0" tags the button with the identifier to activate, and "1" hides the
			// button.
			if (eligbility.getDefaultValue() == null) {
				activate.setTag(eligbility.getPartner_name() + "<"+ eligbility.getVerification_id()+"<"+eligbility.getVerificationType_logo_url()+"<"+eligbility.getSignup_instruction());
				activate.setOnClickListener(activateClickListener);
				activate.setText("ENROLL");
			} else if (eligbility.getDefaultValue().equals("0")) {

				activate.setTag(eligbility.getIdentifier());
				activate.setOnClickListener(activateClickListener);
				activate.setText("ACTIVATE");

			} else if (eligbility.getDefaultValue().equals("1")) {
				activate.setVisibility(View.GONE);
			}

			if (eligbility.getVerificationType_logo() != null) {
				icon.setImageBitmap(eligbility.getVerificationType_logo());
			} else {
				// A transparent drawable clears the icon when no logo bitmap is loaded.
				icon.setImageDrawable(new ColorDrawable(0x00000000));
			}

		}
		return v;
}
	 @Override
	    public int getItemViewType(int position) {
	        return data.get(position).isHeader() ? HEADER : SECTION;
	    }

	 /**
	  * Reads straight from the list given to the constructor, the same list getItemViewType
	  * checks.
	  */
	 public PEligibility getItem(int position) {
	        return data.get(position);
	    }

}
