/*
 * Shows the bundled user agreement page from the app assets in a WebView that is built in code and
 * placed into a container layout. The WebView is created with the application context and removed
 * from its container before it is destroyed in onDestroy.
 */
package com.dalvetra.salesassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;

public class TermsActivity extends BaseActivity {
    private static final String TAG = TermsActivity.class.getSimpleName();
    private FrameLayout web_view_container;
    private WebView web_view;
    private final String LANGUAGE_CN = "zh-CN";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_title.setText("用户协议");

        ibtn_back.setOnClickListener(this);

        web_view_container = (FrameLayout) findViewById(R.id.web_view_container);
        // The WebView is added programmatically so that onDestroy can detach it from
        // web_view_container and destroy it.
        web_view = new WebView(getApplicationContext());
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web_view.setLayoutParams(param);
        // Because a WebViewClient is set, links tapped in the agreement open inside this view
        // rather than being handed to another app.
        web_view.setWebViewClient(new WebViewClient());
        web_view_container.addView(web_view);
        web_view.loadUrl("file:///android_asset/user_agreement.html");
    }

    @Override public void onClick(View v) {
        // Only the back button registers this listener, so any click closes the screen.
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        web_view_container.removeAllViews();
        web_view.destroy();
    }
}
