/*
 * Shows the FAQ in a JavaScript-enabled WebView, loading the address taken from the operator
 * settings and covering each page load with the activity's loader. The WebView is paused and
 * resumed together with the activity.
 */
package com.branevia.mobile.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.OperatorSettings;

public class IFFAQActivity extends IFActivity implements IFActivity.Navigation{

    /**
     * Starts as the bundled asset page, but initComponent overwrites it with the operator's FAQ
     * URL before the first load; because it is static, the overwritten value is shared by later
     * instances.
     */
    private static String faqPath = "file:///android_asset/faq.html";

    private WebView faqWebView;

    private OperatorSettings operatorSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_faq);
        initUI(STYLE_TITLEBAR_ONLY, IFToolBox.getString(this, R.string.fva_title), null,false, this);
        setAppearance("slideAnimation");
        initComponent();
    }

    private void initComponent() {

        operatorSettings = IFToolBox.getOperatorSettings(this);
        faqPath = operatorSettings.getFaqURL();

        faqWebView = (WebView) findViewById(R.id.faqWebView);
        faqWebView.getSettings().setJavaScriptEnabled(true);
        faqWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap favicon) {
                super.onPageStarted(webView, s, favicon);
                showLoader(StringUtil.getString(R.string.loading));
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                cancelLoader();
            }
        });

        faqWebView.loadUrl(faqPath);
        faqWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        faqWebView.getSettings().setUseWideViewPort(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        faqWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own onPause runs, the reverse of the order
        // in onResume.
        faqWebView.onPause();
        super.onPause();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    /**
     * Leaves via safeFinish; the cart, menu and button callbacks below are no-ops.
     */
    @Override
    public void navigateBack() {
        safeFinish();
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void onButtonClicked() {

    }
}
