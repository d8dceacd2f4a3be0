/*
 * Shows one picture across the screen. Glide loads it from the "image" string extra, showing a
 * loading placeholder first and a failure image if the load fails. The title bar's back button and
 * the picture itself both report to onClick, and onClick closes the screen.
 */
package com.dalvetra.salesassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvetra.salesassistant.R;

/**
 * 查看大图：显示 "image" 传入的图片（网址或本地文件路径），点图片或返回键关闭。
 */
public class BigPictureActivity extends BaseActivity {
    private ImageView iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_picture);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        iv = (ImageView) findViewById(R.id.big_picture_iv);

        tv_title.setText("查看图片");
        ibtn_back.setOnClickListener(this);
        iv.setOnClickListener(this);

        String image = getIntent().getStringExtra("image");
        Glide.with(this).load(image)
                .placeholder(R.mipmap.image_placeholder_loading)
                .error(R.mipmap.image_placeholder_fail)
                .fitCenter()
                .into(iv);
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the picture have this listener, and both should close the
        // screen, so the clicked view's id is not checked.
        finish();
    }
}
