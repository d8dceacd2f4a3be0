/*
 * Shows one member's details as a tabbed page, built from the member fields passed in the
 * launching Intent. The tab set depends on BaseTools.isOldErp(): it has two tabs when that is true
 * and four otherwise. Each tab fragment receives the same billId and memberId. The title and
 * fragment arrays go together into MyViewPagerAdapter, and the TabLayout is tied to the ViewPager.
 * The ordering button forwards the member and label fields to an ordering screen and closes this
 * page.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.fragment.FragmentVipConsume;
import com.dalvetra.salesassistant.fragment.FragmentVipInfo;
import com.dalvetra.salesassistant.fragment.FragmentVipInfo2;
import com.dalvetra.salesassistant.fragment.FragmentVipRevisit;
import com.dalvetra.salesassistant.fragment.FragmentVipToStore;
import com.dalvetra.salesassistant.util.BaseTools;

/**
 * 会员详情
 */
public class VipInfoActivity extends BaseActivity{

    /**
     * Holds one page per tab, supplied by MyViewPagerAdapter in onCreate.
     */
    private ViewPager mViewPager;

    /**
     * Read from the launching Intent and forwarded unchanged when ordering starts. Any of them is
     * null if the caller left that extra out.
     */
    private String memberName,mobilePhone,memberId;
    // 筛选标签
    private String labelIds,labelNames;

    /**
     * These are parallel arrays: mTabTitles[i] labels mFragmentArrays[i], so both must be built
     * with the same length before the adapter is created.
     */
    private String[] mTabTitles = null;
    private Fragment[] mFragmentArrays = null;
    private TabLayout mTabLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip_info);

        Intent intent = getIntent();
        // billId only reaches the tab fragments. It is not forwarded to the ordering screen.
        final String billId = intent.getStringExtra("billId");
        memberName = intent.getStringExtra("memberName");
        mobilePhone = intent.getStringExtra("mobilePhone");
        memberId = intent.getStringExtra("memberId");
        labelIds = intent.getStringExtra("labelIds");
        labelNames = intent.getStringExtra("labelNames");

        // When this is true there are two tabs, base info from FragmentVipInfo2 plus consumption.
        // Otherwise there are four, using FragmentVipInfo for base info and adding to-store and
        // revisit pages.
        if(BaseTools.isOldErp()){
            mTabTitles = new String[2];
            mTabTitles[0] = getString(R.string.vip_info_base);
            mTabTitles[1] = getString(R.string.vip_info_consume);
            mFragmentArrays = new Fragment[2];
            mFragmentArrays[0] = FragmentVipInfo2.newInstance(billId, memberId);
            mFragmentArrays[1] = FragmentVipConsume.newInstance(billId, memberId);
        }else{
            mTabTitles = new String[4];
            mTabTitles[0] = getString(R.string.vip_info_base);
            mTabTitles[1] = getString(R.string.vip_info_consume);
            mTabTitles[2] = getString(R.string.vip_info_to_store);
            mTabTitles[3] = getString(R.string.vip_info_revisit);
            mFragmentArrays = new Fragment[4];
            mFragmentArrays[0] = FragmentVipInfo.newInstance(billId, memberId);
            mFragmentArrays[1] = FragmentVipConsume.newInstance(billId, memberId);
            mFragmentArrays[2] = FragmentVipToStore.newInstance(billId, memberId);
            mFragmentArrays[3] = FragmentVipRevisit.newInstance(billId, memberId);
        }

        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);

        TextView tv_name = (TextView) findViewById(R.id.vip_info_tv_name);
        TextView tv_mobile = (TextView) findViewById(R.id.vip_info_tv_mobile);
        Button btn_ordering = (Button) findViewById(R.id.vip_info_btn_ordering);

        //老版本不要开单操作，隐藏
        if (BaseTools.isOldErp())
            btn_ordering.setVisibility(View.GONE);

        tv_title.setText("会员详情");
        tv_name.setText(memberName);
        // Only the displayed number goes through replaceMobileWithStar, together with the
        // MainActivity.canPhoneNumber flag. The mobilePhone field keeps the value as received for
        // forwarding.
        tv_mobile.setText(BaseTools.replaceMobileWithStar(mobilePhone, MainActivity.canPhoneNumber));
        // Both listeners lead to onClick below, which branches on the view id.
        ibtn_back.setOnClickListener(this);
        btn_ordering.setOnClickListener(this);
        
        FragmentManager fm = getSupportFragmentManager();
        // The adapter is set first so that setupWithViewPager can create one tab per adapter page,
        // using the adapter's titles.
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        mTabLayout.setupWithViewPager(mViewPager);

        // This extra listener moves to the selected page with smooth scrolling off, so tapping a
        // tab switches pages without the slide animation.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            // The ordering screen class is chosen by the same isOldErp check that decides the
            // tabs.
            case R.id.vip_info_btn_ordering:
                Intent it;
                if(BaseTools.isOldErp()){
                    it = new Intent(this, OrderingActivity2.class);
                }else{
                    it = new Intent(this, OrderingActivity.class);
                }
                it.putExtra("memberName", memberName);
                it.putExtra("mobilePhone", mobilePhone);
                it.putExtra("memberId", memberId);
                // 开单选中标签传下一个页面
                it.putExtra("labelIds", labelIds);
                it.putExtra("labelNames", labelNames);
                startActivity(it);
                // Finishing here means Back from the ordering screen skips this detail page.
                finish();
                break;
            default:
                break;
        }
    }
}
