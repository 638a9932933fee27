/*
 * Binds an array of payment cards to list rows, each showing a card-type icon, a name and one
 * right-hand control. The hideCross flag set at construction decides whether that control is a
 * remove cross or a forward arrow. A tap on the control hands the row's card to the Controls
 * callback supplied by the caller.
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
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ui.ViewUtils;

/**
 * Adapter used for showing list of cards set by <code>Info First</code>
 */
public class IFCardListAdapter extends ArrayAdapter<PaymentCard> {

	private LayoutInflater inflater;
	private boolean hideCross;
	private Context ctx;
	private Controls controler;
	
	/**
	 * Callback for taps on a row's right-hand control; it receives the card bound to that row.
	 */
	public interface Controls
	{
		void onRightControlClick(PaymentCard name);
	}
	
	public IFCardListAdapter(Context ctx, PaymentCard[] cards, boolean hideCross, Controls controler) {
		super(ctx, R.layout.card_list_item, cards);
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.hideCross = hideCross;
		this.controler = controler;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PaymentCard card = getItem(position);
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.info_first_card_list_item, parent, false);
		}
		ImageView cardType = (ImageView) convertView.findViewById(R.id.cardTypeImage);
		cardType.setImageResource(PaymentCard.getResourceForCardType(card));
		View removeImage, goImage;
		removeImage = convertView.findViewById(R.id.right_cross);
		// The cross and the arrow never show together: hideCross true shows only the arrow, false
		// shows only the cross.
		removeImage.setVisibility(hideCross ? View.GONE : View.VISIBLE);
		goImage = convertView.findViewById(R.id.right_arrow);
		goImage.setVisibility(hideCross ? View.VISIBLE : View.GONE);
		View iconRemove = convertView.findViewById(R.id.right_icon);
		// The card is stored on the tapped view and read back at click time, so the handler gets
		// whatever card the row holds when it is tapped.
		iconRemove.setTag(card);
		iconRemove.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick( View v) {
				PaymentCard tag = (PaymentCard)v.getTag();
				if(tag != null)
				{
					controler.onRightControlClick(tag);
				}
				else
				{
					PLog.e("Card cannot be removed. No tags found!");
				}
            }
		});
		TextView tv = (TextView) convertView.findViewById(R.id.cardDescriptionText);
		convertView.setTag(card.getId());
		String description = card.getCardName();
		// With no custom name, the label falls back to a formatted string built from the card type
		// and the card tail.
		if(description == null || description.isEmpty())
			description = StringUtil.getString(R.string.ph_card_info, card.getCardType(), card.getCardTail());
		tv.setText(description);
		tv.setTypeface(ViewUtils.getDefaultBoldTypeFace(ctx));
		return convertView;
	}
	
}
