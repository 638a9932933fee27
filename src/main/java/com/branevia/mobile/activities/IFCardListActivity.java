package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFCardListAdapter;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;

/**
 * Lists the rider's saved payment cards and hands the one picked back to the caller as the
 * Parcelable extra "card" (billingtype_id "1") with RESULT_OK. The bottom button adds a card.
 * Extras: "paymentFlow", "zcFlow" (picking a wallet's funding card) and "activityTitle".
 */
public class IFCardListActivity extends IFActivity implements IFActivity.Navigation, IFCardListAdapter.Controls {

    private static final int ADD_CARD_REQUEST = 112;

    private boolean paymentFlow = false;
    private boolean zcFlow = false;
    private String activityTitle;

    private ListView cardList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_card_list);
        getIntentData();
        String title = activityTitle != null ? activityTitle : StringUtil.getString(R.string.info_first_side_menu_payment);
        initUI(paymentFlow ? STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY : STYLE_BACK, title, StringUtil.getString(R.string.info_first_add_card_title), !paymentFlow, this);
        setAppearance("slideAnimation");

        cardList = (ListView) findViewById(R.id.card_list);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCard((PaymentCard) parent.getItemAtPosition(position));
            }
        });
    }

    private void getIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            paymentFlow = extras.getBoolean("paymentFlow", false);
            zcFlow = extras.getBoolean("zcFlow", false);
            activityTitle = extras.getString("activityTitle");
        }
    }

    /**
     * Parker may fetch the cards from the server, so this runs off the UI thread.
     */
    private void loadCards() {
        showLoader(StringUtil.getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                PaymentCard[] cards = Parker.getPaymentCards();
                final PaymentCard[] shown = cards != null ? cards : new PaymentCard[0];
                cancelLoader();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardList.setAdapter(new IFCardListAdapter(IFCardListActivity.this, shown, true, IFCardListActivity.this));
                    }
                });
            }
        }).start();
    }

    private void selectCard(PaymentCard card) {
        Intent result = new Intent();
        result.putExtra("card", card);
        result.putExtra("billingtype_id", "1");
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRightControlClick(PaymentCard card) {
        selectCard(card);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card added while picking is picked at once; otherwise onResume lists it.
        if (requestCode == ADD_CARD_REQUEST && resultCode == RESULT_OK && paymentFlow
                && data != null && data.hasExtra("card")) {
            selectCard((PaymentCard) data.getParcelableExtra("card"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isLoggedIn()) {
            loadCards();
        }
    }

    @Override
    public void navigateBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onMenuIconClicked() {

    }

    /**
     * Adds a card. A wallet's funding card is always kept on file, so the card screen then
     * leaves out its "save card" choice.
     */
    @Override
    public void onButtonClicked() {
        Intent addCard = new Intent(this, IFCardUpdateActivity.class);
        addCard.putExtra(IFCardUpdateActivity.ADD_NEW_CARD, true);
        addCard.putExtra(IFCardUpdateActivity.IS_PAYMENT_FLOW, paymentFlow && !zcFlow);
        startActivityForResult(addCard, ADD_CARD_REQUEST);
    }
}
