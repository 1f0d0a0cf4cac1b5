/*
 * Shows the user agreement as a local HTML asset, chosen by the current language, in a WebView
 * under the protocol title. On destroy, the WebView is detached from its parent and destroyed.
 */
package com.quadanex.cleanrobot.ui.login;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.LanguageUtil;

public class ActivityProtocol extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_protocol);
        setTitleName(getString(R.string.login_protocol));
        mWebView = findViewById(R.id.protocol_web_view);
        mWebView.loadUrl(getUrl());
    }

    private String getUrl() {
        String language = LanguageUtil.getLanguageString();
        return "file:///android_asset/protocol/" + language + ".html";
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Detaches the WebView from its parent before destroying it.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setWebViewClient(null);
            mWebView.clearCache(true);
            mWebView.freeMemory();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mWebView = null;
        super.onDestroy();
    }
}
