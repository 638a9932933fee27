/*
 * Shows the operator's privacy policy page in a WebView inside a title-bar-only screen. onCreate
 * reads the operator's privacy URL and records an in-app access flag from the intent extras, then
 * initComponent loads that URL. The page client shows a loader when a page starts and clears it
 * when it finishes. The WebView is paused and resumed along with the activity.
 */
package com.branevia.mobile.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;

public class IFPrivacyActivity extends IFActivity implements IFActivity.Navigation {
    private OperatorSettings operatorSettings;
    private WebView privacyWebView;
    /**
     * Starting value only: onCreate always replaces it with the operator's privacy URL before
     * initComponent loads it, so this asset path is never loaded as written.
     */
    private String privacyURL = "file:///android_asset/terms.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_if_privacy);
        initUI(STYLE_TITLEBAR_ONLY, IFToolBox.getString(this, R.string.activity_privacy_policy_title), null, false, this);
        setAppearance("slideAnimation");
        operatorSettings = IFToolBox.getOperatorSettings(IFPrivacyActivity.this);
        privacyURL = operatorSettings.getPrivacyURL();
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Only an "accessinapp" extra equal to 1 sets the flag; a missing key or any other
            // value leaves the stored setting as it was, and never clears it.
            if(bundle.containsKey("accessinapp") && bundle.getInt("accessinapp") == 1) {
                ApplicationSettings.setAccessTermsInApp(this, true);
            }
        }
        // Must run after privacyURL is assigned above, or the WebView would load the default asset
        // path instead of the operator page.
        initComponent();
    }

    private void initComponent() {
        privacyWebView = (WebView) findViewById(R.id.termsWebView);
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        privacyWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Paired with cancelLoader in onPageFinished, so the loader covers the WebView
                // while a page is loading.
                showLoader(StringUtil.getString(R.string.loading));
            }
            @Override
            public void onPageFinished(final WebView view, final String url) {
                cancelLoader();
            }
        });
        privacyWebView.loadUrl(privacyURL);
        privacyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        privacyWebView.getSettings().setUseWideViewPort(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // privacyWebView is assigned in onCreate, which runs before onResume, so this call has a
        // view to resume.
        privacyWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the superclass pause runs, mirroring onResume, where it is
        // resumed after super.
        privacyWebView.onPause();
        super.onPause();
    }

    public void onCartIconClicked() {
    }

    public void onButtonClicked() {
    }

    public void navigateBack() {
        safeFinish();
    }

    @Override
    public void onMenuIconClicked() {
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }
}
