/*
 * Shows the settings screen: it sets the title and the installed version name, then sends every
 * tap on its five clickable views to one onClick, which tells them apart by view id. Back closes
 * the screen. The account row, privacy text and terms text each open their own screen. The version
 * row runs Bugly's upgrade check only when BuildConfig.ENVIRONMENT is "PROD".
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.BuildConfig;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.VersionUtils;
import com.tencent.bugly.beta.Beta;

public class MySetupActivity extends BaseActivity {
    private RelativeLayout rlyt_setup;
    private RelativeLayout rlyt_version_check;
    private TextView tv_version;
    private TextView tv_privacy;
    private TextView tv_terms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_setup);
        // tv_title and ibtn_back are not declared in this class, so they come from BaseActivity;
        // they must be bound before the listeners below are attached.
        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        rlyt_setup = findViewById(R.id.my_rlyt_setup);
        tv_version = findViewById(R.id.my_setup_tv_version);
        rlyt_version_check = findViewById(R.id.my_rlyt_version_check);
        tv_privacy = findViewById(R.id.my_setup_tv_privacy);
        tv_terms = findViewById(R.id.my_setup_tv_terms);

        tv_title.setText("设置");
        tv_version.setText(VersionUtils.getVersionName(MySetupActivity.this));

        // The activity itself is the listener, so BaseActivity must implement
        // View.OnClickListener.
        ibtn_back.setOnClickListener(this);
        rlyt_setup.setOnClickListener(this);
        rlyt_version_check.setOnClickListener(this);
        tv_privacy.setOnClickListener(this);
        tv_terms.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, so each clickable view here needs a distinct id.
        if (v.getId() == ibtn_back.getId()) {
            finish();
        } else if (v.getId() == rlyt_setup.getId()) {
            Intent it = new Intent(this, UserPwdModifyActivity.class);
            startActivity(it);
        } else if (v.getId() == rlyt_version_check.getId()) {
            // ENVIRONMENT is "PROD" in this build, so the upgrade check always runs when the row is
            // tapped.
            if ("PROD".equals(BuildConfig.ENVIRONMENT)) {
                // For any ENVIRONMENT value other than "PROD", tapping the version row does
                // nothing.
                Beta.checkUpgrade(true, false);
            }
        } else if (v.getId() == tv_privacy.getId()) {
            Intent it = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(it);
        } else if (v.getId() == tv_terms.getId()) {
            Intent it = new Intent(this, TermsActivity.class);
            startActivity(it);
        }
    }
}
