/*
 * Shows the company's members in a paged list loaded from the server, and lets the user narrow it
 * by typed text, by a side-bar letter, by a date range, company and salesman in a filter popup, or
 * reorder it by last sale date. Each trigger sets the shared query fields (tag, inputText, dates,
 * companyCode, salesId, sort), resets page to 1, bumps loadGeneration and clears the adapter
 * before starting a VipDataTask, which builds the request from those fields and appends the answer
 * to listData. Scrolling to the footer loads the next page until listData holds the server's
 * total. The filter popup's company and salesman dialogs report back through EventBus, which is
 * registered only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyVipAdapter;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.SideBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields from page to salesId are read by VipDataTask in its background thread at request time, so
 * a change made while a task runs can reach that request.
 */
public class MyVipActivity extends BaseActivity {
    private ListView lv_myVip;
    private SideBar mSideBar;
    private View footer;
    private PopupWindow mPopupWindow;
    private EditText et_search;
    private CheckBox cb_sort;
    private ImageButton ibtn_add;

    private MyVipAdapter adapter;
    /**
     * The adapter is built over this same list object, so pages added here appear after
     * notifyDataSetChanged.
     */
    private List<Member> listData = new ArrayList<>();
    /**
     * One-based page number sent as pageno; it grows only after a successful load.
     */
    private int page = 1;
    /**
     * Query mode read by VipDataTask: 1 sends inputText as a fuzzy match, 2 sends the date range
     * and salesId, 0 adds neither.
     */
    private int tag;
    /**
     * Set on the first sort-box change and never cleared here, so from then on every request
     * carries an order on lastSaleDate.
     */
    private boolean isSort;
    private String sort;
    private String inputText;
    private String dateEnd;
    private String companyCode;
    private String companyId;
    private TextView tv_show;
    private TextView tv_total;
    /**
     * Server-reported count; onLoad compares listData.size() with it to stop paging.
     */
    private int total;
    /**
     * Each task copies this when created; fresh queries increment it so answers of older tasks are
     * dropped.
     */
    private int loadGeneration;
    private RadioGroup rdg1, rdg2;
    private String dateStart;
    /**
     * Guard that stops the radio listener from acting on the clearCheck it triggers itself.
     */
    private boolean changedGroup;
    private Button btn_confirm, btn_reset;
    private TextView tv_company, tv_saleman;
    private String salesId;
    private TextView tv_filter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip);
        this.tv_title = (TextView)findViewById(R.id.common_tv_title);
        this.ibtn_back = (ImageButton)findViewById(R.id.common_ibtn_back);
        // The title comes from the menuName extra, with a default when it is missing or empty.
        String menuName = getIntent().getStringExtra("menuName");
        if (TextUtils.isEmpty(menuName)){
            tv_title.setText("会员");
        }else {
            tv_title.setText(menuName);
        }


        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        ibtn_add = (ImageButton) findViewById(R.id.common_search_ibtn_add);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        lv_myVip = (ListView) findViewById(R.id.my_vip_lv);
        mSideBar = (SideBar) findViewById(R.id.my_vip_sidebar);
        tv_show = (TextView) findViewById(R.id.sidebar_tv_dialog);
        tv_total = (TextView) findViewById(R.id.my_vip_tv_total);
        cb_sort = (CheckBox) findViewById(R.id.my_vip_cb_sort);

        // When green_fruit_retail is 1 the add button stays hidden, rows do not open details, and
        // the popup hides the salesman filter.
        if (MainActivity.green_fruit_retail != 1){
            ibtn_add.setVisibility(View.VISIBLE);
        }
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_my_vip_hint));

        // Inflated once and kept as the list's last row; its loading indicator shows only while a
        // page load runs.
        footer = LayoutInflater.from(this).inflate(R.layout.footer_view, null);
        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
        lv_myVip.addFooterView(footer);

        ibtn_back.setOnClickListener(this);
        lv_myVip.setOnScrollListener(this);
        ibtn_add.setOnClickListener(this);
        tv_filter.setOnClickListener(this);
        if (MainActivity.green_fruit_retail != 1) {
            lv_myVip.setOnItemClickListener(this);
        }

        mSideBar.setTvDialog(tv_show);
        // A touched letter runs the same fuzzy search as typed text, with the letter as the search
        // string.
        mSideBar.setOnTouchLetterChangeListener(new SideBar.OnTouchLetterChangeListener() {
            @Override
            public void letterChange(String s) {
                if (adapter!=null) {
                    adapter.clear();
                }
                page=1;
                loadGeneration++;
                tag = 1;
                inputText = s;
                new VipDataTask().execute();
            }
        });

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isSearch = false;
                // Handles key events, which come from IME_NULL or the search action, and the soft
                // keyboard's search action, which has no event and searches at once. The search
                // runs on ACTION_UP, and the DOWN event is also consumed so the key is not passed on.
                if(actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)){
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()){
                        case KeyEvent.ACTION_UP:
                            // Spaces are removed, so "a b" searches "ab"; an all-space or empty
                            // entry starts nothing and the key is not consumed.
                            String input = et_search.getText().toString().replace(" ","");
                            if (!TextUtils.isEmpty(input)) {
                                inputText = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                if (adapter != null) {
                                    adapter.clear();
                                }
                                page = 1;
                                loadGeneration++;
                                tag = 1;
                                new VipDataTask().execute();
                                isSearch = true;
                            }
                            break;
                        default:
                            isSearch = true;
                            break;
                    }
                }
                return isSearch;
            }
        });



        // Checked sorts descending, unchecked ascending; tag is left as it was, so the current
        // search or filter is reloaded in the new order.
        cb_sort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSort = true;
                if (isChecked) {
                    sort = "desc";
                } else {
                    sort = "asc";
                }
                if (adapter != null) {
                    adapter.clear();
                }
                page = 1;
                loadGeneration++;
                new VipDataTask().execute();
            }
        });

        // The first load uses tag 0 with today as dateEnd and the signed-in company from
        // MainActivity.
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
        companyCode = MainActivity.gsdm;
        companyId = MainActivity.companyId;

        new VipDataTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop so help-dialog events arrive only while the screen is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        } else if (v.getId() == ibtn_add.getId()) {
            // The register screen is chosen by BaseTools.isOldErp; onActivityResult reloads the
            // list when it returns result code 1.
            Intent it;
            if (BaseTools.isOldErp()){
                it = new Intent(this, VipRegisterActivity2.class);
            }else {
                it = new Intent(this, VipRegisterActivity.class);
            }
            startActivityForResult(it,0);
        } else if (v.getId() == tv_filter.getId()) {// 显示过滤窗
            // The popup is built on first use; later taps dismiss it if showing, then it is shown
            // again under the filter view.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);

        } else if (v.getId() == tv_company.getId()) {// 弹出单位列表弹出框
            // A new company clears the chosen salesman, because the salesman dialog is opened with
            // the current companyCode.
            FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
            tv_saleman.setText(null);
            salesId = null;
        } else if (v.getId() == tv_saleman.getId()) {// 弹出业务的列表弹出框
            FragmentHelpSalesman fragmentHelpSaleman = FragmentHelpSalesman.newInstance(companyCode ,null);// 按单位筛选
            fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
        } else if (v.getId() == btn_reset.getId()) {// 重置
            // Clears the popup views here; reset() then restores the same query fields and reloads
            // with tag 0.
            mPopupWindow.dismiss();
            tv_company.setText(null);
            tv_saleman.setText(null);
            companyId = MainActivity.companyId;
            companyCode = MainActivity.gsdm;
            dateStart = null;
            dateEnd = null;
            salesId=null;
            rdg1.clearCheck();
            rdg2.clearCheck();
            reset();
        } else if (v.getId() == btn_confirm.getId()) {// 确定筛选条件
            mPopupWindow.dismiss();
            // checkedRadioButtonId holds the last choice from either radio group. The ranges end
            // today; the over-three-months option has no dateStart and ends three months ago. With
            // no option chosen the previous dateStart is kept.
            dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
            switch (checkedRadioButtonId) {
                case R.id.ppw_myvip_rbtn_week:
                    dateStart = FormatUtils.getOneWeekRange();
                    break;
                case R.id.ppw_myvip_rbtn_three_month:
                    dateStart = FormatUtils.getMonthsRange(3);
                    break;
                case R.id.ppw_myvip_rbtn_one_month:
                    dateStart = FormatUtils.getMonthsRange(1);
                    break;
                case R.id.ppw_myvip_rbtn_six_month:
                    dateStart = FormatUtils.getMonthsRange(6);
                    break;
                case R.id.ppw_myvip_rbtn_over_three_month:
                    dateStart = null;
                    dateEnd = FormatUtils.getMonthsRange(3);
                    break;
            }
            // With neither group checked, dateEnd is cleared, so the tag-2 query is narrowed by
            // company, salesman and any kept dateStart.
            if (rdg1.getCheckedRadioButtonId() == -1 && rdg2.getCheckedRadioButtonId() == -1) {
                dateEnd = null;
            }
            conditionSearch();

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer has no data object, so a tap on it gives null and is ignored.
        Member member = (Member) parent.getItemAtPosition(position);
        if (member == null) {
            return;
        }
        Intent it = new Intent(this, VipInfoActivity.class);
        it.putExtra("billId",member.getBillId());
        it.putExtra("memberName",member.getMemberName());
        it.putExtra("mobilePhone",member.getMobilePhone());
        it.putExtra("memberId",member.getMemberId());
        it.putExtra("labelIds",member.getLabelIds());
        it.putExtra("labelNames",member.getLabelNames());
        startActivity(it);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 reloads the full, unfiltered list from page 1, dropping any search.
        if(resultCode==1){
            page = 1;
            loadGeneration++;
            tag = 0;
            if (adapter != null) {
                adapter.clear();
            }
            new VipDataTask().execute();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when the last row, footer included, is visible and scrolling stops; e.g. first 12
        // plus 8 visible gives 20, matching a total of 20 rows. isLoading blocks a second task
        // until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Stops once every row is loaded, e.g. a total of 45 with 45 rows held; otherwise the next
        // page is requested with the current page number.
        if (listData.size() == total) {
            isLoading = false;
            footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
            BaseTools.showToast(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT);
        } else {
            new VipDataTask().execute();
        }
    }

    private void getPopuoWindowInstance() {
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_my_vip_filter, null);
        View rootView = findViewById(R.id.my_vip_container);
        // Height is the container minus the filter and title heights, so the popup fills the area
        // below the filter bar.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight()-tv_filter.getHeight()-tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A background drawable is set, together with outside-touchable and focusable, so taps
        // outside and the back key dismiss the popup.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        rdg1 = (RadioGroup) contentView.findViewById(R.id.ppw_vip_filter_rdg1);
        rdg2 = (RadioGroup) contentView.findViewById(R.id.ppw_vip_filter_rdg2);
        rdg1.setOnCheckedChangeListener(listener);
        rdg2.setOnCheckedChangeListener(listener);

        tv_company = (TextView) contentView.findViewById(R.id.ppw_myvip_tv_company);
        tv_saleman = (TextView) contentView.findViewById(R.id.ppw_myvip_tv_saleman);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        LinearLayout llyt_salesman = (LinearLayout) contentView.findViewById(R.id.ppw_filter_llyt_salesman);
        if (MainActivity.green_fruit_retail ==1){
            llyt_salesman.setVisibility(View.GONE);
        }

        tv_company.setOnClickListener(this);
        tv_saleman.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
    }

    /**
     * Makes the two groups act as one choice: checking in one clears the other. That clearCheck
     * calls this listener again with -1; changedGroup makes the nested call return at once, so
     * checkedRadioButtonId keeps the tapped id. A reset's clearCheck, not nested, stores -1.
     */
    RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            if (!changedGroup) {
                changedGroup = true;
                if (group == rdg1) {
                    rdg2.clearCheck();
                } else {
                    rdg1.clearCheck();
                }
                changedGroup = false;
                checkedRadioButtonId = checkedId;
            }
        }
    };
    /**
     * Starts at 0 and matches no case in onClick until a radio button is chosen.
     */
    private int checkedRadioButtonId;


    /**
     * 接收单位、业务员选择的eventbus事件
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Index 0 is the chosen id, 1 its company code, 2 the display name; the code picks whether
        // a company or a salesman was chosen.
        String id = messageEvent.getStrings()[0];
        String companyCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();

        switch (code) {
            case Constants.COMPANY_HELP_CODE:// 单位
                tv_company.setText(messageEvent.getStrings()[2]);
                // The local companyCode shadows the field, so this. is needed to store it.
                this.companyCode = companyCode;
                companyId=id;
                break;
            case Constants.SALEMAN_HELP_CODE:// 业务员
                tv_saleman.setText(messageEvent.getStrings()[2]);
                salesId=id;
                break;
        }
    }

    /**
     * 手动键入条件查询——————日期、单位、业务员
     */
    public void conditionSearch() {
        // Tag 2 sends the date range and salesman chosen in the popup, with companyCode still
        // scoping the query.
        page = 1;
        loadGeneration++;
        tag = 2;
        if (adapter != null)
            adapter.clear();
        new VipDataTask().execute();
    }

    /**
     * Restores the signed-in company and clears dates and salesman before loading from page 1 with
     * tag 0.
     */
    public void reset() {
        page = 1;
        loadGeneration++;
        tag = 0;
        if (adapter != null)
            adapter.clear();
        dateEnd = null;
        dateStart = null;
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        salesId = null;
        new VipDataTask().execute();
    }

    /**
     * Loads one page of members from the server and appends it to listData. Every trigger must
     * first set page, and for a fresh query bump loadGeneration and clear the adapter, because a
     * successful call increments page and adds to the shared list.
     */
    private class VipDataTask extends AsyncTask<Void, Void, List<Member>> {
        /**
         * Server message kept when resultcode is not 200 and shown by onPostExecute.
         */
        private String mResultMsg;
        private int mTotal;
        /**
         * Copied on the main thread when the task is created, before execute.
         */
        private final int generation = loadGeneration;

        @Override
        protected List<Member> doInBackground(Void... params) {
            List<Member> list = null;
            try {
                // Request shape: requrl, bizparams holding data and page, and sysparams holding
                // the session values.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);

                data.put("companyBiz", companyBiz);
                if (tag == 1) {
                    JSONObject memberBiz = new JSONObject();
                    memberBiz.put("fuzzyMatch", inputText);
                    data.put("memberBiz", memberBiz);
                } else if (tag == 2) {
                    // org.json drops a key put with a null value, so an unset date or salesId is
                    // simply left out of the request.
                    data.put("dateStart", dateStart);
                    data.put("dateEnd", dateEnd);
                    JSONObject memberBiz = new JSONObject();
                    memberBiz.put("salesId", salesId);
                    data.put("memberBiz", memberBiz);
                }

                if (isSort) {
                    JSONArray orderBy = new JSONArray();
                    JSONObject orderItem = new JSONObject();
                    orderItem.put("kk", "lastSaleDate");
                    orderItem.put("vv", sort);
                    orderBy.put(orderItem);
                    data.put("orderBy", orderBy);
                }

                // This local shadows the page field, hence MyVipActivity.this.page for the number.
                JSONObject page = new JSONObject();
                page.put("pageno", MyVipActivity.this.page);
                page.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // ---Main JSON---//
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);

                JSONObject mainJson = new JSONObject();
                mainJson.put("requrl", "saleAssiQuery/wxReportMember");
                mainJson.put("bizparams", bizParams);
                mainJson.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, mainJson.toString());
                JSONObject returnJson = new JSONObject(response);
                // Only resultcode 200 yields a list; an empty totalcount counts as 0 rows.
                int resultCode = returnJson.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray dataArray = returnJson.getJSONObject("returndata").getJSONArray("data");
                    JSONObject pageObj = returnJson.getJSONObject("returndata").getJSONObject("page");
                    String totalcount = pageObj.getString("totalcount");
                    if (TextUtils.isEmpty(totalcount)) {
                        mTotal = 0;
                    } else {
                        mTotal = Integer.parseInt(totalcount);
                    }
                    list = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemJson = dataArray.getJSONObject(i);
                        // Each row is turned into a Member through Gson.
                        Member member = GsonUtils.gsonToBean(itemJson.toString(), Member.class);
                        list.add(member);
                    }
                } else {
                    mResultMsg = returnJson.getString("resultmsg");
                }
            } catch (Exception e) {
                // Any network or parse failure leaves list null, which onPostExecute shows as a
                // generic error toast.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Member> returnDataList) {
            // Footer and isLoading are reset before the stale check, so a dropped answer still
            // lets scrolling load again.
            footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
            isLoading = false;
            // The answer of a load that a newer search, filter or sort has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page grows only on success, so after a failure the next scroll retries the same
                // page.
                page++;
                total = mTotal;
                tv_total.setText(total + "");
                // An empty page leaves the list unchanged; a search with no hits shows a total of 0.
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    if (adapter == null) {
                        adapter = new MyVipAdapter(MyVipActivity.this, listData);
                        lv_myVip.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_SHORT);
                }
            }
        }

        /**
         * Nothing in this class cancels a task, so this hook has no work.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
