/*
 * Shows a Twitter timeline for one handle inside a WebView and offers a button that opens the feed
 * outside the app. The handle and link arrive in a Bundle stored under "intentData". They are
 * HTML-encoded and substituted into a small page that loads the Twitter widget script. The WebView
 * client shows a loader while the page loads and blocks every navigation the page tries to start.
 * The activity's lifecycle callbacks are passed on to the WebView.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;

public class IFTwitterFeedActivity extends IFActivity implements IFActivity.Navigation {
	public static final String TWITTER_HANDLE = "_twitterhandle_";
	public static final String TWITTER_LINK = "_twitterlink_";

	/**
	 * The constants' literal text serves as the placeholders in this template and also as the
	 * Bundle keys read in onCreate.
	 */
	private String html = "<html>" 
			+ "<body>"
			+ "	<a class=\"twitter-timeline\""
			+ "		href=\""+TWITTER_LINK+"\""
			+ "	>Tweets by "+TWITTER_HANDLE+"</a>"
			+ "	<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>"
			+ "</body>"
			+ "</html>";
	
	private WebView webView;
	private String twitterHandle;
	private String twitterLink;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_twitter_feed);
		initUI(STYLE_BACK, "Twitter", StringUtil.getString(R.string.launch) + " Twitter", true, this);
		setAppearance("slideAnimation");
		
		Intent launchIntent = getIntent();
		// The handle and link are read from a nested Bundle, not from the top-level extras.
		Bundle intentData = launchIntent.getBundleExtra("intentData");
		if(intentData != null){
			if(intentData.containsKey(TWITTER_HANDLE)){
				twitterHandle = intentData.getString(TWITTER_HANDLE);
			} else {
				finish();
			}
			// With no link key the link stays null.
			twitterLink = intentData.getString(TWITTER_LINK, null);
		}		
		
		TextView firstTitleBarTV = (TextView)findViewById(R.id.info_first_titleBar_title);
		if(firstTitleBarTV!=null){
			firstTitleBarTV.setText("Twitter - " + twitterHandle);
		}

		initComponent();
	}
	
	
	private void initComponent() {
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoader(StringUtil.getString(R.string.loading));
            }
			@Override
			public void onPageFinished(WebView view, String url) {
				cancelLoader();
			};

			// Both overloads return true, which cancels every navigation the WebView would start
			// itself, so the embedded timeline stays the only page; the String overload is the one
			// older platform versions call.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return true;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});

		// Encoding each value first means quotes or angle brackets in the link or handle cannot
		// break out of the href attribute or the anchor text.
		String page = html.replace(TWITTER_LINK, TextUtils.htmlEncode(twitterLink));
		page = page.replace(TWITTER_HANDLE, TextUtils.htmlEncode(twitterHandle));
		
		webView.loadData(page, "text/html", "UTF-8");
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.getSettings().setUseWideViewPort(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
	
	/**
	 * The WebView is paused before the activity's own pause handling runs.
	 */
	@Override
	protected void onPause() {
		webView.onPause();
		super.onPause();
	}
	
	@Override
	public void navigateBack() {
		safeFinish();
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
	 * ACTION_VIEW hands the link to whichever app the system picks to open it.
	 */
	@Override
	public void onButtonClicked() {
		Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterLink));
		startActivity(twitterIntent);
	}

}
