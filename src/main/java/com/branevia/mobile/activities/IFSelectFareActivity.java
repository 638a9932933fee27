/*
 * Hosts the fare-selection fragment and lets its bottom bar button add the chosen fare to the
 * cart. The fragment is not set up in onCreate: initComponents runs only once a session exists,
 * either at onResume when the user is already logged in or when onReceiveSessionKey delivers a
 * key. addToCart forwards to the fragment, so it depends on initComponents having run first.
 */
package com.branevia.mobile.activities;

import android.os.Bundle;

import com.branevia.mobile.R;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.fragments.IFSelectFareFragment;
import com.branevia.mobile.utils.PLog;

/**
 * Fare Selector Activity, allowing the user to select a fare to be added to the cart
 */
public class IFSelectFareActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * Null until initComponents has run; addToCart would fail before a session exists.
     */
    private IFSelectFareFragment selectFareFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_if_transit_select_fare);
        initUI(STYLE_BACK,
                StringUtil.getString(R.string.transit_select_fare_title),
                StringUtil.getString(R.string.info_first_add_to_cart),
                true,
                this);
        setAppearance(isLandingPage() ? "defaultAnimation" : "slideAnimation");
        // The button starts disabled; nothing in this class re-enables it.
        disableBottomBarButton();
    }

    private void initComponents() {
        selectFareFragment = (IFSelectFareFragment) getFragmentManager().findFragmentById(R.id.selectFareFragment);
        // This runs on every onResume while logged in, so init is called again each time the
        // screen returns to the foreground.
        selectFareFragment.init(this, null);
    }

    /**
     * Used to add the user's selected fare to the cart
     */
    public void addToCart() {
        selectFareFragment.addToCart(false);
    }

    @Override
    protected void onReceiveSessionKey(APIResponse response) {
        // Clears the loader left showing while the key was fetched, then does the setup that
        // onResume skipped.
        cancelLoader();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isLoggedIn()) {
            initComponents();
        } else {
            // Without a session the fragment stays uninitialised; onReceiveSessionKey finishes the
            // setup later.
            PLog.i("Fare Selector Activity", "Waiting to obtain session key");
        }
    }

    @Override
    public void onCartIconClicked() {}

    @Override
    public void onMenuIconClicked() {}

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onButtonClicked() {
        // The bottom bar button adds the fare with false as the argument to the fragment's
        // addToCart.
        addToCart();
    }

    @Override
    public void navigateBack() {
        safeFinish();
    }
}
