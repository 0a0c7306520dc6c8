package com.galvatro.android53kf.web;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;

/**
 * Shows a web page (or an asset page) under the app's title bar. Extras: IntentKeyTitle, the
 * title text, and IntentKeyUrl, the address to load.
 */
public class Web53client extends MainFragmentActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web53client);
        webView = (WebView) findViewById(R.id.web53client_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title fragment finds its views while the activity starts, so its text is set here.
        fragmentTitle.setText(getTitleText());
    }

    protected String getUrl() {
        return getIntent().getStringExtra("IntentKeyUrl");
    }

    protected String getTitleText() {
        return getIntent().getStringExtra("IntentKeyTitle");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
