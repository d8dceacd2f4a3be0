/*
 * Shows one product's details in four swipeable tabs for parameters, inventory, prices and sale
 * history. Each tab is a fragment built from the productId in the launching Intent, and the price
 * tab also gets a query date that falls back to today. The title bar shows the product's full
 * name, and the back button closes the screen. The order button opens one of two ordering screens,
 * chosen by BaseTools.isOldErp(), and passes the product id, full name, productMark and imeiCount
 * as they are at the moment of the click.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.fragment.FragmentInventory;
import com.dalvetra.salesassistant.fragment.FragmentParams;
import com.dalvetra.salesassistant.fragment.FragmentPrices;
import com.dalvetra.salesassistant.fragment.FragmentSaleHistory;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;

/**
 * 商品信息
 */
public class ProductInfoActivity extends BaseActivity {
	private Button btn_compare;
	private Button btn_order;

    /**
     * Titles and fragments share indexes 0 to 3, so tab i shows mFragmentArrays[i] under
     * mTabTitles[i]. The pager adapter receives both arrays together, so they must stay the same
     * length and in the same order.
     */
    private String[] mTabTitles = new String[4];
    private Fragment[] mFragmentArrays = new Fragment[4];
	private TabLayout mTabLayout= null;
	private ViewPager mViewPager;

    private String productId;
    private String fullName;
    /**
     * Starts at 1 and is sent as the "productMark" extra of the order Intent; being public, any
     * code holding this activity can change it before the order button is pressed.
     */
    public int productMark = 1;		//订单标记
    /**
     * Sent as "imeiCount" with the order; it is 0 unless something assigns it before the click.
     */
    public int imeiCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_info);
		initView();
	}

	private void initView() {
        productId = getIntent().getStringExtra("productId");
        fullName = getIntent().getStringExtra("fullName");
        String queryDate = getIntent().getStringExtra("queryDate");
        // A missing or empty queryDate becomes today's date in yyyy-MM-dd form; only the price
        // fragment uses it, and the other three fragments get null as their second argument.
        if (TextUtils.isEmpty(queryDate)) {
        	queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        }
        mTabTitles[0] = getString(R.string.product_info_params);
        mTabTitles[1] = getString(R.string.product_info_inventory);
        mTabTitles[2] = getString(R.string.product_info_price);
        mTabTitles[3] = getString(R.string.product_info_sale);
        mFragmentArrays[0] = FragmentParams.newInstance(productId, null);
        mFragmentArrays[1] = FragmentInventory.newInstance(productId, null);
        mFragmentArrays[2] = FragmentPrices.newInstance(productId, queryDate);
        mFragmentArrays[3] = FragmentSaleHistory.newInstance(productId, null);

		mTabLayout = (TabLayout) findViewById(R.id.common_tab);
		mViewPager = (ViewPager) findViewById(R.id.common_vp);
		TextView tv_fullName = (TextView) findViewById(R.id.product_info_tv_fullname);
		btn_order = (Button) findViewById(R.id.product_info_btn_order);
		btn_compare = (Button) findViewById(R.id.product_info_btn_model_compare);
		// tv_title and ibtn_back are not declared here, so they come from BaseActivity; the
		// activity itself is the click listener, so the back tap arrives in onClick.
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);

		tv_title.setText("商品详情");
        FragmentManager fm = getSupportFragmentManager();
		mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
		mTabLayout.setupWithViewPager(mViewPager);
		// Choosing a tab jumps the pager straight to that page; the false argument turns off the
		// scroll animation.
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mViewPager.setCurrentItem(tab.getPosition(), false);
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) { }
			@Override
			public void onTabReselected(TabLayout.Tab tab) {	}
		});

		tv_fullName.setText(fullName);
		btn_compare.setOnClickListener(this);
		btn_order.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_ibtn_back:
			finish();
			break;
		// The order button builds the Intent for whichever ordering screen matches the ERP mode
		// and copies the current product fields into it.
		case R.id.product_info_btn_order:
			Intent it;
			if(BaseTools.isOldErp()){
				it = new Intent(this, OrderingActivity2.class);
			} else {
				it = new Intent(this, OrderingActivity.class);
			}
			it.putExtra("productId", productId);
			it.putExtra("productFullName", fullName);
			it.putExtra("productMark", productMark);
			it.putExtra("imeiCount", imeiCount);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	/**
	 * Both buttons are set to GONE, so they also give up their layout space. It must run after
	 * initView, because the button fields are null before that.
	 */
	public void hiddenButton() {
		btn_compare.setVisibility(View.GONE);
		btn_order.setVisibility(View.GONE);
	}

}
