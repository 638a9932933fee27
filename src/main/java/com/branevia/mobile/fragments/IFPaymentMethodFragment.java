/*
 * Shows up to three payment buttons (zone cash, card, PayPal) and sets each one's state from
 * operator settings. onCreateView inflates the layout, gives the buttons a shared bold typeface
 * and background, and starts them all hidden. showPaymentMethods must come after that, since it
 * uses the button fields set there. For each method, a flag of 1 shows and enables the button, -1
 * hides it, and any other value shows it dimmed and disabled. Enabled buttons are counted, and
 * when exactly one is enabled its click is performed to select it.
 */
package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.ui.ViewUtils;

/**
 * Renders the paymentMethods, the payment methods decide paymentButtons state,
 * for example: whether the paymentButtons are hidden, shown or disabled.
 */
public class IFPaymentMethodFragment extends Fragment {
    /**
     * These stay null until onCreateView runs.
     */
    private RelativeLayout zoneCashButton;
    private RelativeLayout ccButton;
    private RelativeLayout payUsingPaypalButton;

    /**
     * Counts the buttons shown as enabled and drives auto-selection.
     */
    private int noOfPaymentMethods;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.if_fragment_payment_method, container, false);

        zoneCashButton = view.findViewById(R.id.zoneCashButton);
        ccButton = view.findViewById(R.id.ccButton);
        payUsingPaypalButton = view.findViewById(R.id.payUsingPaypalButton);

        Typeface typeface = ViewUtils.getDefaultBoldTypeFace(getActivity());
        int bgColor = ResourcesCompat.getColor(this.getResources(), R.color.info_first_list_separator_light, null), btRound = -1;
        RectF btPadding = new RectF(0, 0, 0, IFToolBox.getPX(getActivity(), 1.5f));
        // One BackgroundShape instance is shared by all three buttons. Its only non-zero inset is
        // the bottom padding.
        BackgroundShape bgButton = new BackgroundShape(bgColor, new RectF(0, 0, 0, 0), btRound, btPadding, 0);

        ((TextView)view.findViewById(R.id.zoneCashButton_text)).setTypeface(typeface);
        IFToolBox.setBackground(zoneCashButton, bgButton);

        ((TextView)view.findViewById(R.id.ccButton_text)).setTypeface(typeface);
        IFToolBox.setBackground(ccButton, bgButton);

        ((TextView)view.findViewById(R.id.payUsingPaypalButton_text)).setTypeface(typeface);
        IFToolBox.setBackground(payUsingPaypalButton, bgButton);

        // All buttons stay hidden until showPaymentMethods decides their state.
        hideAndDisableButton(zoneCashButton);
        hideAndDisableButton(ccButton);
        hideAndDisableButton(payUsingPaypalButton);

        // The count is reset only here. showPaymentMethods adds to it without clearing it.
        noOfPaymentMethods = 0;

        // A retained fragment keeps its instance and fields across configuration changes, but
        // onCreateView still runs again and resets these.
        setRetainInstance(true);
        return view;
    }

    // showPaymentMethods is responsible for displaying the supported PaymentMethods.
    public void showPaymentMethods(OperatorSettings operatorSettings, int zoneCashAvailability) {

        // Zone cash needs both flag 1 and positive availability. Flag 1 with availability 0 falls
        // through to the dimmed, disabled state.
        if (operatorSettings.getZonecashEnabled() == 1 && zoneCashAvailability > 0) {
            showAndEnableButton(zoneCashButton);
        } else if (operatorSettings.getZonecashEnabled() == -1) {
            hideAndDisableButton(zoneCashButton);
        } else {
            showButDisableButton(zoneCashButton);
        }

        // Card billing follows the same three-way rule without an availability check.
        if (operatorSettings.getCardBillingEnabled() == 1) {
            showAndEnableButton(ccButton);
        } else if (operatorSettings.getCardBillingEnabled() == -1) {
            hideAndDisableButton(ccButton);
        } else {
            showButDisableButton(ccButton);
        }

        if (operatorSettings.getPaypalEnabled() == 1) {
            showAndEnableButton(payUsingPaypalButton);
        } else if (operatorSettings.getPaypalEnabled() == -1) {
            hideAndDisableButton(payUsingPaypalButton);
        } else {
            showButDisableButton(payUsingPaypalButton);
        }

        // when only one paymentMethod is available, select it for convenience.
        if (noOfPaymentMethods == 1) {
            if (operatorSettings.getZonecashEnabled() == 1 && zoneCashAvailability > 0) {
                zoneCashButton.performClick();
            } else if (operatorSettings.getCardBillingEnabled() == 1) {
                ccButton.performClick();
            } else if (operatorSettings.getPaypalEnabled() == 1) {
                payUsingPaypalButton.performClick();
            }
        }
    }

    private void showAndEnableButton(RelativeLayout button) {
        // Each call adds one, so the count equals the number of buttons enabled since the last
        // reset.
        noOfPaymentMethods++;
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
    }

    private void showButDisableButton(RelativeLayout button) {
        button.setVisibility(View.VISIBLE);
        button.setEnabled(false);
        // Half alpha dims the visible but disabled button.
        button.setAlpha(.5f);
    }

    private void hideAndDisableButton(RelativeLayout button) {
        // GONE removes the button from layout, so it takes no space.
        button.setVisibility(View.GONE);
        button.setEnabled(true);
    }
}
