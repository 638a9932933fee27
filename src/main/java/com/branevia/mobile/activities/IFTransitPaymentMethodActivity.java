/*
 * Lets the user choose how to pay and, in payment flow, returns that choice to the caller.
 * onCreate reads the paymentFlow extra first because the title bar style and the back flag passed
 * to initUI depend on it. It then loads operator settings and has the layout's payment-method
 * fragment show the methods. Button handlers start card, card-list or cash-account screens for a
 * result. onActivityResult turns each answer into this screen's own result and adds a
 * billingtype_id when the child returned no data.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.branevia.mobile.R;
import com.branevia.mobile.fragments.IFPaymentMethodFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;

public class IFTransitPaymentMethodActivity extends IFActivity implements IFActivity.Navigation {

    private IFPaymentMethodFragment paymentMethodFragment;
    /**
     * Read from the launching intent and false when there are no extras or no such key; it is
     * forwarded to every child screen.
     */
    private boolean paymentFlow = false;
    /**
     * Null until initComponents runs in onCreate; isSinglePaymentMethod depends on it.
     */
    private OperatorSettings operatorSettings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        setContentView(R.layout.activity_if_transit_payment_method);
        initUI(paymentFlow ? STYLE_TITLEBAR_ONLY : STYLE_BACK,
                StringUtil.getString(R.string.info_first_pma_title), null, !paymentFlow, this);
        setAppearance("slideAnimation");
        // Runs after setContentView because the fragment is looked up in the inflated layout.
        initComponents();
    }

    private void initComponents() {
        operatorSettings = IFToolBox.getOperatorSettings(this);
        paymentMethodFragment = (IFPaymentMethodFragment) getFragmentManager().findFragmentById(R.id.paymentMethodFragment);
        paymentMethodFragment.showPaymentMethods(operatorSettings, 1);
    }

    private void getIntentData() {
        if (getIntent().getExtras() != null) {
            paymentFlow = getIntent().getExtras().getBoolean("paymentFlow", false);
        }
    }

    private boolean isSinglePaymentMethod(int paymentMethod) {
        return operatorSettings.isOnlyOneValidPaymentMethod(paymentMethod);
    }

    /**
     * With a saved card, goes straight to the card list. Otherwise it warns and opens the add-card
     * screen, whose result (112) later leads to the card list or back to the caller.
     */
    public void onCCButtonClick(View view) {
        if (Parker.parkerHasPaymentCard()) {
            launchCardPickActivity();
        } else {
            PToaster.makeToast(
                    IFTransitPaymentMethodActivity.this,
                    (ViewGroup) getWindow().getDecorView(),
                    StringUtil.getString(R.string.setup_card_before_parking),
                    PToaster.ToastType.WARNING);
            launchAddNewCardActivity();
        }
    }

    public void onPayUsingPaypalButtonClick(View view) {
    }

    public void onZoneCashButtonClick(View view) {
        Intent cashActivityIntent = new Intent(this, IFZoneCashAccountListActivity.class);
        cashActivityIntent.putExtra("paymentFlow", paymentFlow);
        startActivityForResult(cashActivityIntent, 115);
    }

    private void launchAddNewCardActivity() {
        Intent addnewCardIntent = new Intent(this, IFCardUpdateActivity.class);
        addnewCardIntent.putExtra("missingCardOnFile", true);
        addnewCardIntent.putExtra("paymentFlow", paymentFlow);
        startActivityForResult(addnewCardIntent, 112);
    }

    private void launchCardPickActivity() {
        Intent cardListActivityIntent = new Intent(this, IFCardListActivity.class);
        cardListActivityIntent.putExtra("paymentFlow", paymentFlow);
        startActivityForResult(cardListActivityIntent, 114);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every cancelled child ends here, whatever the request code; the screen closes only when
        // payment method 1 is the single valid one, and otherwise stays open for another choice.
        if (resultCode == RESULT_CANCELED) {
            PLog.e("TransitPaymentModeActivity : CANCELED BY USER");
            if (isSinglePaymentMethod(1)) {
                finish();
            }
            return;
        }
        switch (requestCode) {
            case 112:
                // A newly added card goes straight back to the caller only in payment flow and
                // only when the data carries a card; otherwise the card list opens so a card can
                // be picked.
                if (data != null && data.hasExtra("card") && paymentFlow) {
                    data.putExtra("billingtype_id", "1");
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    launchCardPickActivity();
                }
                break;

            case 114:
                // When the child returns no data, a new intent marks billing type 1, so the caller
                // still receives a billing type.
                if (data == null) {
                    data = new Intent();
                    data.putExtra("billingtype_id", "1");
                    PLog.e("TransitPaymentModeActivity : received null from upper level [cc]");
                }
                setResult(RESULT_OK, data);
                PLog.i("TransitPaymentModeActivity : billingType - CC | calling finish");
                finish();
                break;

            case 115:
                if (data == null) {
                    data = new Intent();
                    data.putExtra("billingtype_id", "2");
                    PLog.e("TransitPaymentModeActivity : received null from upper level [zonecash]");
                }
                setResult(RESULT_OK, data);
                PLog.i("TransitPaymentModeActivity : billingType - ZoneCash | calling finish");
                // Outside payment flow the result is set but this screen stays open.
                if (paymentFlow) {
                    finish();
                }
                break;

            case 122:
                // A null result becomes an intent with billing type 3 before the screen finishes.
                if (data == null) {
                    data = new Intent();
                    data.putExtra("billingtype_id", "3");
                    PLog.e("TransitPaymentModeActivity : received null from upper level [validation]");
                }
                setResult(RESULT_OK, data);
                PLog.i("TransitPaymentModeActivity : billingType - Validation | calling finish");
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void navigateBack() {
        // Reports RESULT_CANCELED to the caller before finishing; the toolbar back icon routes
        // here as well.
        setResult(RESULT_CANCELED);
        safeFinish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onMenuIconClicked() {
    }

    @Override
    public void onCartIconClicked() {
    }

    @Override
    public void onButtonClicked() {
    }
}
