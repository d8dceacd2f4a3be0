/*
 * Shows a price quote for one product and company and recomputes the salesperson's commission each
 * time the selling price field changes. When the view is first ready and visible, QuoteInfoTask
 * fetches the quote and then starts SysParamsInfoTask, which reads a flag into
 * examine_negative_profit. setText fills the labels and attaches a watcher on the selling price
 * field that calls calculateCommission. The loading dialog is opened by the first task and closed
 * by the second. A company picked in the help dialog arrives as an EventBus message, which
 * replaces the company and fetches the quote again.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.PricesRateAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.Quote;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPrices extends FragmentMyLazy {

    /**
     * Argument keys: onCreate reads param1 into productId and param2 into queryDate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Sent as productBiz.productId in the quote request.
     */
    private String productId;
    /**
     * Sent as data.queryDate in the quote request.
     */
    private String queryDate;
    /**
     * Both start from MainActivity in initView and are replaced by the company chosen in a
     * COMPANY_HELP_CODE event; only companyCode goes into the request.
     */
    private String companyId;
    private String companyCode;
    /**
     * Root view kept across onCreateView calls, so the layout is inflated and initView runs only
     * once per fragment instance.
     */
    private View view;
    /**
     * Shared by both tasks: created and shown in QuoteInfoTask.onPreExecute, dismissed and cleared
     * in SysParamsInfoTask.onPostExecute.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set once the view exists; lazyLoad does nothing before that.
     */
    private boolean isPrepared;
    /**
     * Set after a successful quote load so that lazyLoad skips further loads; company changes
     * reload without checking it.
     */
    private boolean mHasLoadedOnce;
    /**
     * 0 until SysParamsInfoTask reads the server value; 1 enables the negative-profit branches in
     * calculateCommission and shows llyt_flrtcbl.
     */
    private int examine_negative_profit;

    private TextView tv_totalComms;
    private TextView tv_totalComms2;
    private TextView tv_product;
    private TextView tv_company;
    private TextView tv_date;
    private TextView tv_salePrice;
    private TextView tv_lowPrice;
    private TextView tv_retailsPrice;
    private TextView tv_costPrice;
    private TextView tv_costPriceDesc;
    private TextView tv_rateComms;
    private TextView tv_fixedCommsDown;
    private TextView tv_fixedComms;
    private EditText et_sellingPrice;
    private ListView lv_prices;
    private TextView tv_xsjdc1;
    private TextView tv_xsjdc2;
    private TextView tv_xsjdc3;
    private TextView tv_jlje1;
    private TextView tv_jlje2;
    private TextView tv_jlje3;
    private TextView tv_flrtcbl;
    private TextView tv_gdtcjz;
    private LinearLayout llyt_flrtcbl;
    /**
     * Starts with no data and gets the grade rates of each loaded quote through onDataChanged.
     */
    private PricesRateAdapter adapter;
    /**
     * The single watcher on et_sellingPrice for the current quote; setText removes it before doing
     * anything else.
     */
    private TextWatcher sellingPriceWatcher;

    /**
     * Created on first click and then reused for later clicks.
     */
    private FragmentHelpCompany fragmentHelpCompany;

    public FragmentPrices() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentPrices.
     */
    public static FragmentPrices newInstance(String param1, String param2) {
        // Arguments go into the Bundle so they survive recreation of the fragment and are read
        // back in onCreate.
        FragmentPrices fragment = new FragmentPrices();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getString(ARG_PARAM1);
            queryDate = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_price, container, false);
            initView();
        }
        // The flag must be set before lazyLoad, which returns early while it is false.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering an already registered subscriber makes EventBus throw, so the check keeps
        // repeated onStart calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means company events that arrive while the fragment is stopped are
        // not delivered to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void initView() {

        tv_totalComms = (TextView) view.findViewById(R.id.product_quote_tv_total_comms1);
        tv_totalComms2 = (TextView) view.findViewById(R.id.product_quote_tv_total_comms2);
        tv_product = (TextView) view.findViewById(R.id.product_quote_tv_product);
        tv_company = (TextView) view.findViewById(R.id.product_quote_tv_company);
        tv_date = (TextView) view.findViewById(R.id.product_quote_tv_date);
        tv_salePrice = (TextView) view.findViewById(R.id.product_quote_tv_saleprice);
        tv_lowPrice = (TextView) view.findViewById(R.id.product_quote_tv_lowprice);
        tv_retailsPrice = (TextView) view.findViewById(R.id.product_quote_tv_retailsprice);
        tv_costPrice = (TextView) view.findViewById(R.id.product_quote_tv_costprice);
        tv_costPriceDesc = (TextView) view.findViewById(R.id.product_quote_tv_costprice_desc);
        tv_rateComms = (TextView) view.findViewById(R.id.product_quote_tv_ratecomms);
        tv_fixedCommsDown = (TextView) view.findViewById(R.id.product_quote_tv_fixedcommsdowm);
        tv_fixedComms = (TextView) view.findViewById(R.id.product_quote_tv_fixedcomms);
        et_sellingPrice = (EditText) view.findViewById(R.id.product_quote_et_selling_price);
        // Only used by its listener below, so it is not kept as a field.
        CheckBox cb_rate = (CheckBox) view.findViewById(R.id.product_quote_cb);
        lv_prices = (ListView) view.findViewById(R.id.product_quote_lv);

        tv_flrtcbl = (TextView) view.findViewById(R.id.product_quote_tv_flrtcbl);
        tv_gdtcjz = (TextView) view.findViewById(R.id.product_quote_tv_gdtcjz);
        tv_xsjdc1 = (TextView) view.findViewById(R.id.product_quote_tv_xsjdc1);
        tv_jlje1 = (TextView) view.findViewById(R.id.product_quote_tv_jlje1);
        tv_xsjdc2 = (TextView) view.findViewById(R.id.product_quote_tv_xsjdc2);
        tv_jlje2 = (TextView) view.findViewById(R.id.product_quote_tv_jlje2);
        tv_xsjdc3 = (TextView) view.findViewById(R.id.product_quote_tv_xsjdc3);
        tv_jlje3 = (TextView) view.findViewById(R.id.product_quote_tv_jlje3);
        llyt_flrtcbl = (LinearLayout) view.findViewById(R.id.product_quote_llyt_flrtcbl);

        // The header row sits above the grade rows of lv_prices.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_price_rate, null);
        lv_prices.addHeaderView(headerView);
        adapter = new PricesRateAdapter(getActivity(), null);
        lv_prices.setAdapter(adapter);

        tv_company.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getActivity().getSupportFragmentManager(), "HelpDialog");
            }
        });

        cb_rate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box shows the grade rate list; unchecking removes it from the
                // layout.
                if (isChecked) {
                    lv_prices.setVisibility(View.VISIBLE);
                } else {
                    lv_prices.setVisibility(View.GONE);
                }
            }
        });

        // Defaults to the company held by MainActivity until another one is chosen.
        companyCode = MainActivity.gsdm;
        companyId = MainActivity.companyId;
        tv_company.setText(MainActivity.companyName);
    }

    @Override
    protected void lazyLoad() {
        // Loads only when the view exists, the fragment is visible and no quote has loaded yet.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        new QuoteInfoTask().execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Reads indexes 0 and 1 before checking the code, so every MessageEvent must carry at
        // least two strings. COMPANY_HELP_CODE also needs a third string holding the company name.
        String id = messageEvent.getStrings()[0];
        String code = messageEvent.getStrings()[1];
        int messageCode = messageEvent.getCode();
        // Only COMPANY_HELP_CODE is handled; other codes are read but ignored.
        switch (messageCode) {
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(messageEvent.getStrings()[2]);
                companyId = id;
                companyCode = code;
                // Fetches again for the new company even when mHasLoadedOnce is already true.
                new QuoteInfoTask().execute();
                break;
        }
    }

    /**
     * Fills every label from the quote, or resets them when it is null, and links the selling
     * price field to this quote through a new watcher.
     */
    private void setText(final Quote quote) {
        if (sellingPriceWatcher != null) {
            et_sellingPrice.removeTextChangedListener(sellingPriceWatcher);
            sellingPriceWatcher = null;
        }
        // A null quote comes from a successful request that returned no rows; tv_product and
        // tv_company keep their text and no watcher is attached.
        if (quote == null) {
            tv_totalComms.setText("0.00");
            tv_totalComms2.setText("0.00");
            tv_date.setText(null);
            tv_salePrice.setText("￥0.00");
            tv_lowPrice.setText(null);
            tv_retailsPrice.setText(null);
            tv_costPrice.setText("￥0.00");
            // Showing the description instead of the cost price is what later makes
            // calculateCommission print "~" for the cost-based total.
            tv_costPrice.setVisibility(View.GONE);
            tv_costPriceDesc.setVisibility(View.VISIBLE);
            tv_rateComms.setText("");
            tv_fixedCommsDown.setText("￥0.00");
            tv_fixedComms.setText("￥0.00");
            tv_flrtcbl.setText(null);
            tv_xsjdc1.setText("￥0.00");
            tv_xsjdc2.setText("￥0.00");
            tv_xsjdc3.setText("￥0.00");
            tv_jlje1.setText("￥0.00");
            tv_jlje2.setText("￥0.00");
            tv_jlje3.setText("￥0.00");
            tv_gdtcjz.setText(null);
        } else {
            // Totals go back to 0.00 even if a price is already typed; they are recomputed only on
            // the next edit.
            tv_totalComms.setText("0.00");
            tv_totalComms2.setText("0.00");
            tv_product.setText(quote.getProductFullName());
            tv_company.setText(quote.getCompanyName());
            tv_date.setText(quote.getBusinessDate());
            tv_salePrice.setText("￥" + ArithUtils.format4(2, quote.getSalePrice()));
            if (quote.getLowPrice() == null) {
                tv_lowPrice.setText(null);
            } else {
                tv_lowPrice.setText("￥" + ArithUtils.format4(2, quote.getLowPrice()));
            }
            if (quote.getRetailsPrice() == null) {
                tv_retailsPrice.setText(null);
            } else {
                tv_retailsPrice.setText("￥" + ArithUtils.format4(2, quote.getRetailsPrice()));
            }
            // With no cost price the description replaces the value; calculateCommission then
            // treats the cost as 0 and shows "~" for the cost total.
            if (quote.getCostUnitPrice() == null) {
                tv_costPriceDesc.setVisibility(View.VISIBLE);
                tv_costPrice.setVisibility(View.GONE);
            } else {
                tv_costPriceDesc.setVisibility(View.GONE);
                tv_costPrice.setVisibility(View.VISIBLE);
                tv_costPrice.setText("￥" + ArithUtils.format4(2, quote.getCostUnitPrice()));
            }
            // Both rates are shown as the raw numbers from the quote, with no currency sign.
            tv_rateComms.setText("" + quote.getRateComms());
            tv_fixedCommsDown.setText("￥" + ArithUtils.format4(2, quote.getFixedCommsDown()));
            tv_fixedComms.setText("￥" + ArithUtils.format4(2, quote.getFixedComms()));
            tv_flrtcbl.setText("" + quote.getRateCommsDown());
            tv_xsjdc1.setText("￥" + ArithUtils.format4(2, quote.getSegmentPrice1()));
            tv_xsjdc2.setText("￥" + ArithUtils.format4(2, quote.getSegmentPrice2()));
            tv_xsjdc3.setText("￥" + ArithUtils.format4(2, quote.getSegmentPrice3()));
            tv_jlje1.setText("￥" + ArithUtils.format4(2, quote.getSegmentComms1()));
            tv_jlje2.setText("￥" + ArithUtils.format4(2, quote.getSegmentComms2()));
            tv_jlje3.setText("￥" + ArithUtils.format4(2, quote.getSegmentComms3()));
            // Kept final so the watcher can pass it on; values 1 to 4 pick a label for the fixed
            // commission basis, and any other value leaves tv_gdtcjz as it was.
            final int fixCommsType = quote.getFixCommsType();
            switch (fixCommsType) {
                case 1:
                    tv_gdtcjz.setText("成本价");
                    break;
                case 2:
                    tv_gdtcjz.setText("考核价");
                    break;
                case 3:
                    tv_gdtcjz.setText("最低限价");
                    break;
                case 4:
                    tv_gdtcjz.setText("零售价");
                    break;
            }
            adapter.onDataChanged(quote.getGradeRateComms());

            // The watcher from the previous call is removed at the top of setText, so only the
            // watcher for the current quote writes the totals.
            sellingPriceWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the field itself rather than s; both hold the same text here.
                    String inputSellingPrice = et_sellingPrice.getText().toString();
                    // Skips input that is empty or starts or ends with a dot, so "12." waits until
                    // it becomes "12.5" before anything is computed.
                    if (!TextUtils.isEmpty(inputSellingPrice) && inputSellingPrice.charAt(0) != '.' && inputSellingPrice.charAt(inputSellingPrice.length() - 1) != '.') {
                        //计算费率、提成
                        calculateCommission(inputSellingPrice, quote, fixCommsType);
                    }
                }
            };
            et_sellingPrice.addTextChangedListener(sellingPriceWatcher);
        }
    }

    /**
     * Builds two totals from the typed price: a rate part based on the retail price or on the cost
     * price, plus a grade part, a fixed part and a market reward that both share. Reads
     * examine_negative_profit on every call, so a flag that arrives after the watcher was attached
     * applies from the next edit on.
     */
    private void calculateCommission(String inputSellingPrice, Quote quote, int fixCommsType) {
        String costRate;//成本价相关费率,默认设置为0
        String examineRate;//考核价相关费率,默认设置为0
        double fixedRate = 0.0;
        String rateComms;
        String rateCommsDown;
        String gradeRateEx = "0";

        List<Quote.GradeRateCommsBean> gradeRateComms = quote.getGradeRateComms();

        double profitEx;//利润

        // 1 makes the grade rates add up over tiers; any other value picks one tier.
        int sumTag = quote.getSumTag();//阶梯费率计算逻辑 1=合计
        double sellingPrice = Double.parseDouble(inputSellingPrice);
        double retailsPrice;//零售价
        // A missing retail price counts as 0, so every positive selling price is above it.
        if (quote.getRetailsPrice() == null) {
            retailsPrice = 0.00;
        } else {
            retailsPrice = quote.getRetailsPrice();
        }

        // Profit over the retail price, floored at 0 unless the flag is 1: selling 120 against
        // retail 100 gives 20; selling 90 gives 0, or -10 with the flag set.
        if (sellingPrice > retailsPrice || examine_negative_profit == 1) {
            profitEx = sellingPrice - retailsPrice;
        } else {
            profitEx = 0.00;
        }
        // Both rates are percentages from the quote and are passed to ArithUtils.div with "100".
        rateComms = ArithUtils.div("" + quote.getRateComms(), "100");
        rateCommsDown = ArithUtils.div("" + quote.getRateCommsDown(), "100");
        //第一步，计算成本相关费率
        costRate = "0.00";
        examineRate = "0.00";
        double costUnitPrice;//成本价
        if (quote.getCostUnitPrice() == null) {
            costUnitPrice = 0.00;
        } else {
            costUnitPrice = quote.getCostUnitPrice();
        }
        // Above cost, the margin times rateComms; below cost, and only with the flag set, the
        // negative margin times rateCommsDown; a price equal to cost leaves "0.00".
        if (sellingPrice > costUnitPrice) {
            costRate = ArithUtils.mul2(ArithUtils.sub3(sellingPrice, costUnitPrice), rateComms, 2);
        } else if (sellingPrice < costUnitPrice && examine_negative_profit == 1) {
            costRate = ArithUtils.mul2(ArithUtils.sub3(sellingPrice, costUnitPrice), rateCommsDown, 2);
        }
        // Same rule as above but measured against the retail price; this feeds the retail-based
        // total.
        if (sellingPrice > retailsPrice) {
            examineRate = ArithUtils.mul2(ArithUtils.sub3(sellingPrice, retailsPrice), rateComms, 2);
        } else if (sellingPrice < retailsPrice && examine_negative_profit == 1) {
            examineRate = ArithUtils.mul2(ArithUtils.sub3(sellingPrice, retailsPrice), rateCommsDown, 2);
        }
        //第二步，计算对应的固定提成
        switch (fixCommsType) {
            case 1://成本价
                if (sellingPrice >= costUnitPrice) {
                    fixedRate = quote.getFixedComms();
                } else {
                    fixedRate = quote.getFixedCommsDown();
                }
                break;
            case 4://零售价
                // Type 4 compares with the sale price from the quote, not with retailsPrice.
                if (sellingPrice >= quote.getSalePrice()) {
                    fixedRate = quote.getFixedComms();
                } else {
                    fixedRate = quote.getFixedCommsDown();
                }
                break;
            case 2://考核价
                // Types 2 and 3 pay no fixed commission when their basis price is missing.
                Double retailsPrice1 = quote.getRetailsPrice();
                if (retailsPrice1 == null) {
                    fixedRate = 0.00;
                } else {
                    if (retailsPrice1 <= sellingPrice) {
                        fixedRate = quote.getFixedComms();
                    } else if (retailsPrice1 > sellingPrice) {
                        fixedRate = quote.getFixedCommsDown();
                    }
                }
                break;
            case 3://最低限价
                Double lowPrice = quote.getLowPrice();
                if (lowPrice == null) {
                    fixedRate = 0.00;
                } else {
                    if (lowPrice <= sellingPrice) {
                        fixedRate = quote.getFixedComms();
                    } else if (lowPrice > sellingPrice) {
                        fixedRate = quote.getFixedCommsDown();
                    }
                }
                break;
        }
        //第三步，计算阶梯费率对应的提成
        if (gradeRateComms != null && gradeRateComms.size() > 0 && (examine_negative_profit == 1 || profitEx > 0.00)) {
            for (int i = 0; i < gradeRateComms.size(); i++) {
                Quote.GradeRateCommsBean grade = gradeRateComms.get(i);
                String rate = ArithUtils.div("" + grade.getRate(), "100");
                // Summed mode adds a share for each tier that profit passes. With tiers 0 to 10 at
                // rate 0.1 and 10 to 20 at rate 0.2, followed by a last tier, a profit of 15 adds
                // 10 × 0.1 = 1 for the first tier and (15 − 10) × 0.2 plus the second tier's
                // amounts for the second. The last tier is not reached.
                if (sumTag == 1) {
                    if (profitEx > grade.getSegmentDown()) {
                        // A tier that profit passes in full adds its whole width times the rate.
                        // The width is segmentUp alone when the lower bound is 0 or below. The
                        // last tier and tiers with no positive upper bound are left out here.
                        if (profitEx > grade.getSegmentUp() && i != (gradeRateComms.size() - 1) && grade.getSegmentUp() > 0) {
                            if (grade.getSegmentDown() <= 0) {
                                gradeRateEx = ArithUtils.add2(ArithUtils.mul2("" + grade.getSegmentUp(), rate, 2), gradeRateEx);
                            } else {
                                gradeRateEx = ArithUtils.add2(ArithUtils.mul2(ArithUtils.sub3(grade.getSegmentUp(), grade.getSegmentDown()), rate, 2), gradeRateEx);
                            }
                        }
                        // The tier holding the profit adds the part of the profit inside it times
                        // the rate, plus that tier's fixed amounts.
                        if (profitEx <= grade.getSegmentUp() && i != (gradeRateComms.size() - 1)) {
                            if (grade.getSegmentDown() <= 0) {
                                gradeRateEx = ArithUtils.add2(ArithUtils.add2(ArithUtils.mul2(profitEx + "", rate, 2), grade.getAmounts() + ""), gradeRateEx);
                            } else {
                                gradeRateEx = ArithUtils.add2(ArithUtils.add2(ArithUtils.mul2(ArithUtils.sub3(profitEx, grade.getSegmentDown()), rate, 2), grade.getAmounts() + ""), gradeRateEx);
                            }
                        }
                        // Once profit is above the last tier's lower bound, that tier always adds
                        // its share, whatever its upper bound.
                        if (i == (gradeRateComms.size() - 1)) {
                            gradeRateEx = ArithUtils.add2(ArithUtils.add2(ArithUtils.mul2(ArithUtils.sub3(profitEx, grade.getSegmentDown()), rate, 2), grade.getAmounts() + ""), gradeRateEx);
                        }
                    }
                } else {
                    // Non-summed mode applies the matching tier's rate to the whole profit and
                    // replaces gradeRateEx instead of adding to it. A profit of 15 in a 10 to 20
                    // tier at rate 0.2 gives 15 × 0.2 plus amounts = 3 plus amounts. The last tier
                    // catches any profit above its lower bound.
                    if (profitEx > grade.getSegmentDown() && (profitEx <= grade.getSegmentUp() || i == (gradeRateComms.size() - 1))) {
                        gradeRateEx = ArithUtils.add2(ArithUtils.mul2(profitEx + "", rate, 2), grade.getAmounts() + "");
                    }
                }
            }
        }

        //第四步，市场奖励
        String rewards = "0.00";
        double segmentPrice3 = quote.getSegmentPrice3();
        double segmentPrice2 = quote.getSegmentPrice2();
        double segmentPrice1 = quote.getSegmentPrice1();
        // Checked from the highest price level down: with levels 100, 120 and 150, a price of 130
        // earns segmentComms2 and a price of 90 earns nothing.
        if (sellingPrice >= segmentPrice3) {
            rewards = ArithUtils.format4(2, quote.getSegmentComms3());
        } else if (sellingPrice < segmentPrice3 && sellingPrice >= segmentPrice2) {
            rewards = ArithUtils.format4(2, quote.getSegmentComms2());
        } else if (sellingPrice < segmentPrice2 && sellingPrice >= segmentPrice1) {
            rewards = ArithUtils.format4(2, quote.getSegmentComms1());
        }

        //第五步，计算总提成额
        String rateByExamine = ArithUtils.add2(ArithUtils.add2(examineRate, gradeRateEx + ""), fixedRate + "");
        String rateByCost = ArithUtils.add2(ArithUtils.add2(costRate, gradeRateEx + ""), fixedRate + "");
        rateByExamine = ArithUtils.add2(rateByExamine, rewards);
        rateByCost = ArithUtils.add2(rateByCost, rewards);
        Log.i("info", "costRate=" + costRate + "/  gradeRateEx=" + gradeRateEx + "/ fixedRate=" + fixedRate + "/ rewards=" + rewards);
        tv_totalComms.setText(ArithUtils.format3("0.00", rateByExamine));

        // Uses the visibility of the cost description as the sign that the quote had no cost
        // price, in which case the cost-based total is shown as "~".
        if (tv_costPriceDesc.getVisibility() == View.VISIBLE) {
            tv_totalComms2.setText("~");
        } else {
            tv_totalComms2.setText(ArithUtils.format3("0.00", rateByCost));
        }
    }

    /**
     * Fetches the quote, keeps only the first row of the returned data, and hands it to setText on
     * the main thread. An empty result still counts as success, with quote left null.
     */
    private class QuoteInfoTask extends AsyncTask<Void, Void, Boolean> {
        private Quote quote;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays open until SysParamsInfoTask finishes, so it covers both requests.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The body nests the query under bizparams.data and sends user, token and platform
                // under sysparams, with the server route in requrl.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("queryDate", queryDate);

                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", companyCode);
                obj1.put("companyBiz", obj4);

                JSONObject obj5 = new JSONObject();
                obj5.put("productId", productId);
                obj1.put("productBiz", obj5);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportSalePrice");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultcode = json.getInt("resultcode");
                // Any code other than 200 keeps the server's resultmsg for the toast.
                if (resultcode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // No rows still returns true, so onPostExecute calls setText(null) and the
                    // labels are reset.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        JSONObject obj = jsonArray.getJSONObject(0);

                        quote = GsonUtils.gsonToBean(obj.toString(), Quote.class);
                        return true;
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            isLoading = false;
            // Started whatever the result and before the isAdded check, because that task is the
            // one that closes the loading dialog.
            new SysParamsInfoTask().execute();
            if (isAdded()) {
                // mHasLoadedOnce is set only on success, so a failed first load is retried the
                // next time lazyLoad passes its checks.
                if (result) {
                    mHasLoadedOnce = true;
                    setText(quote);
                } else {
                    // A server message is shown for longer than the generic error text.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Reads the EXAMINE_NEGATIVE_PROFIT system parameter into examine_negative_profit and shows or
     * hides the rate-down row to match.
     */
    private class SysParamsInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //绩效考核算报价：即销售算报价时，如果利润是负数，则按考核后费率计算，启用时1，禁用时0
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");//固定
                // Asks for 0 as the value when the parameter is not set on the server.
                obj1.put("paramName", "EXAMINE_NEGATIVE_PROFIT");//固定
                obj1.put("paramDefaultValue", "0");//默认为0

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "sysParams/getMultiSysParams");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultcode = json.getInt("resultcode");
                if (resultcode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // With no rows the flag keeps its previous value.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        // Written on the background thread; the watcher reads it on the main
                        // thread at the next edit.
                        examine_negative_profit = jsonObject1.getInt("paramValue");//0为禁用,1为启用
                    }

                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before checking the result, so the dialog closes after a failure too.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (result) {
                // The rate-down row is shown only when negative-profit rates apply.
                if (examine_negative_profit == 1) {
                    llyt_flrtcbl.setVisibility(View.VISIBLE);
                } else {
                    llyt_flrtcbl.setVisibility(View.GONE);
                }
            } else if (isAdded()) {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
