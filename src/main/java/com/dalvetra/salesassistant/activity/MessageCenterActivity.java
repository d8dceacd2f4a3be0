/*
 * Shows the user's messages in two tabs, unread and read, each a FragmentRead page inside a
 * ViewPager with a TabLayout linked to it. initView fills the title and fragment arrays in the
 * same index order and hands both to the pager adapter. The back button finishes the activity.
 */
package com.dalvetra.salesassistant.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.fragment.FragmentRead;

/**
 * 消息中心
 */
public class MessageCenterActivity extends BaseActivity {

	/**
	 * Index 0 is the unread tab and index 1 the read tab in both arrays, so the two arrays must
	 * keep the same length and order.
	 */
	private String[] mTabTitles = new String[2];
	private Fragment[] mFragmentArrays = new Fragment[2];
	private ViewPager mViewPager;
	private TabLayout mTabLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);

		initView();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("我的消息");

		mTabTitles[0] = getString(R.string.msg_center_unread);
		mTabTitles[1] = getString(R.string.msg_center_read);
		// The first argument matches each fragment's tab index.
		mFragmentArrays[0] = FragmentRead.newInstance(0, 0);
		mFragmentArrays[1] = FragmentRead.newInstance(1, 0);

		mTabLayout = (TabLayout) findViewById(R.id.common_tab);
		mViewPager = (ViewPager) findViewById(R.id.common_vp);
		mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.common_background));

		FragmentManager fm = getSupportFragmentManager();
		mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));

		// Runs after the adapter is set, so the tabs are built from the adapter's pages.
		mTabLayout.setupWithViewPager(mViewPager);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ibtn_back.getId()) {// 返回
			finish();
		}
	}

}
