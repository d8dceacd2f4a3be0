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

/**
 * Shows the privacy policy from a bundled asset file in a WebView, the same way TermsActivity
 * shows the user agreement.
 */
public class PrivacyPolicyActivity extends BaseActivity {
    private FrameLayout web_view_container;
    private WebView web_view;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        initView();
    }

    /**
     * 初始化view
     */
    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_title.setText("隐私政策");

        ibtn_back.setOnClickListener(this);

        web_view_container = (FrameLayout) findViewById(R.id.web_view_container);
        // Built with the application context and added in code, so onDestroy can detach and
        // destroy it.
        web_view = new WebView(getApplicationContext());
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web_view.setLayoutParams(param);
        web_view.setWebViewClient(new WebViewClient());
        web_view_container.addView(web_view);
        web_view.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override public void onClick(View v) {
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        web_view_container.removeAllViews();
        web_view.destroy();
    }
}
