package com.galvatro.android53kf.activity.chat;

import com.galvatro.android53kf.web.Web53client;

/**
 * Opens a visitor's page. The extra "url" is a String or, from a chat row, the row's text as a
 * CharSequence.
 */
public class WebViewActivity extends Web53client {

    @Override
    protected String getUrl() {
        CharSequence url = getIntent().getCharSequenceExtra("url");
        return url == null ? "" : url.toString();
    }

    @Override
    protected String getTitleText() {
        return "访客页面";
    }
}
