/*
 * Shows the operator's terms page in a WebView in one of two modes, chosen by a boolean intent
 * extra. In acceptance mode, an Accept button becomes usable once the page finishes loading;
 * accepting returns RESULT_OK, and backing out shows a warning toast and returns RESULT_CANCELED.
 * In viewing mode, the screen has only a title bar and normal back behaviour. Before either mode
 * is set up, a non-cancelable disclosure dialog is shown until the user has accepted it once; that
 * choice is stored in private shared preferences.
 */
package com.branevia.mobile.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.OperatorSettings;

/**
 * Handles the display of the Terms and Conditions and Prominent Disclosure
 */
public class IFTermsActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * Key of the boolean intent extra; callers pass true to open the screen in acceptance mode.
     */
    public static final String MODE_ACCEPTANCE = "mode";

    private OperatorSettings operatorSettings;
    private WebView termsWebView;
    /**
     * Starting value only: initComponent always replaces it with the operator's terms URL before
     * loading.
     */
    private String termsPath = "https://legal.example/terms-and-conditions/";
    private boolean mode_acceptance;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_terms);
        // Must be assigned before displayProminentDisclosure, which reads the accepted flag from
        // it.
        sharedPreferences = getSharedPreferences("disclosure_preferences", MODE_PRIVATE);
        // Runs before initUI, so the disclosure dialog is already showing when the terms page
        // starts to load.
        displayProminentDisclosure();
        mode_acceptance = getMode();
        if (mode_acceptance) {
            initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY,
                    StringUtil.getString(R.string.tc_title),
                    StringUtil.getString(R.string.tc_accept),
                    false,
                    this);
            setAppearance("defaultAnimation");
            // Stays disabled until onPageFinished enables it, so terms cannot be accepted before
            // the page has loaded.
            disableBottomBarButton();
        } else {
            initUI(STYLE_TITLEBAR_ONLY, StringUtil.getString(R.string.tc_title), null, false, this);
            setAppearance("slideAnimation");
        }
        initComponent();
    }

    private void displayProminentDisclosure(){
        // Once accepted, the dialog is never shown again for this install's preferences.
        if (sharedPreferences.getBoolean("disclosure_accepted", false)) return;

        // Inflate the Prominent Disclosure layout
        ViewGroup prominentDisclosure = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_user_info_consent, rootView);

        // Set up the main rationale message
        ((TextView) prominentDisclosure.findViewById(R.id.textView_userInfoConsent_mainRationale))
                .setText(getString(R.string.userInfo_disclosure_rationale_main, getString(R.string.app_name)));
        // Set up the email rationale message
        ((TextView) prominentDisclosure.findViewById(R.id.textView_userInfoConsent_rationale_email))
                .setText(getString(R.string.userInfo_disclosure_rational_email, getString(R.string.app_name)));

        // Display the Prominent Disclosure for the user to accept
        new AlertDialog.Builder(this)
                .setTitle(R.string.userInfo_disclosure_title)
                .setView(prominentDisclosure)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.userInfo_disclosure_label_accept),
                        (dialog1, which) -> {
                            // The acceptance is saved before the dialog closes; since the dialog
                            // is not cancelable, this button is the only way past it.
                            acceptProminentDisclosure();
                            dialog1.cancel();
                        })
                .show();
    }

    private void acceptProminentDisclosure() {
        // Update shared preferences so we do not display it again
        sharedPreferences.edit().putBoolean("disclosure_accepted", true).apply();
    }

    private boolean getMode() {
        Intent intent = getIntent();
        // A missing intent or a missing extra both give false, which means viewing mode.
        return intent != null && intent.getBooleanExtra(MODE_ACCEPTANCE, false);
    }

    /**
     * Initialise the View component and display the Terms and Conditions web page
     */
    private void initComponent() {
        // The operator URL overrides the default termsPath here, before loadUrl below uses it.
        operatorSettings = IFToolBox.getOperatorSettings(IFTermsActivity.this);
        termsPath = operatorSettings.getTermsURL();
        termsWebView = findViewById(R.id.if_terms_view);
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoader(StringUtil.getString(R.string.loading));
            }
            @Override
            public void onPageFinished(final WebView view, final String url) {
                cancelLoader();
                if(getBottomBarButton() != null) { // if acceptance mode is set
                    enableBottomBarButton();
                }
            }
        });
        termsWebView.loadUrl(termsPath);
        termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        termsWebView.getSettings().setUseWideViewPort(true);
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onBackPressed() {
        // In acceptance mode, the system back key goes through navigateBack so the caller always
        // gets RESULT_CANCELED along with the warning.
        if(mode_acceptance) {
            navigateBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        termsWebView.onResume();
    }

    @Override
    protected void onPause() {
        termsWebView.onPause();
        super.onPause();
    }

    public void onCartIconClicked() {
    }

    public void onButtonClicked() {
        // In viewing mode, the button does nothing; only acceptance mode reports RESULT_OK to the
        // caller.
        if(mode_acceptance) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void navigateBack() {
        // Both modes finish the activity. Only acceptance mode warns with a toast and sets
        // RESULT_CANCELED first.
        if(mode_acceptance) {
            PToaster.makeToast(this, ((ViewGroup)getWindow().getDecorView()), StringUtil.getString(R.string.tc_disclaimer), PToaster.ToastType.WARNING);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onMenuIconClicked() {
    }
}
