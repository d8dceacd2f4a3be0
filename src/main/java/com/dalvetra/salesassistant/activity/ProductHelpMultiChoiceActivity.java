/*
 * Lets the user tick several products from a paged server list and hands the chosen IDs and names
 * back to the caller. onCreate reads the filters and any earlier choice from the intent, wires the
 * listeners and starts the first ProductListTask. A search, or the list coming to rest on its last
 * row, starts another task, and each task appends its page to listData, which the adapter shows.
 * The page counter, total and loadGeneration are shared between the UI handlers and the tasks, and
 * a search bumps loadGeneration so that a reply to an older query is thrown away.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.EditTextWithDel;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 商品多选帮助 */
public class ProductHelpMultiChoiceActivity extends BaseActivity {

    /** ListView控件 */
    private ListView lv_cust;

    /** Adapter */
    private CommonAdapter<HelpOption> mAdapter;

    /** 请求的页数 */
    private int page = 1;
    /** 数据总条数 */
    private int total;
    /**
     * Counts searches. Each ProductListTask copies it when built, and onPostExecute drops the
     * reply if a search has bumped it since, so rows from an old query never mix into the new
     * list.
     */
    private int loadGeneration;

    /** 搜索框内容 */
    private String fuzzyMatchStr;

    /** 重置按钮 */
    private Button btn_reset;
    /** 确定按钮 */
    private Button btn_confirm;
    /** 搜索文本框 */
    private EditTextWithDel et_search;

    /** 上一步选择(编辑)的商品ID集合 */
    private String lastChoiceProductIds;

    /** 商品种类code */
    private String productCategoryCode;
    /** 商品品牌ID */
    private String productBrandId;
    /** 商品名 */
    private String productName;

    /** 数据源 */
    private List<HelpOption> listData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cust_help_multi_choice);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

        et_search = (EditTextWithDel) findViewById(R.id.common_search_et_input);
        lv_cust = (ListView) findViewById(R.id.installment_help_lv);
        btn_reset = (Button) findViewById(R.id.cust_multi_choice_btn_reset);
        btn_confirm = (Button) findViewById(R.id.cust_multi_choice_btn_confirm);

        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setVisibility(View.GONE);

        Intent it = getIntent();
        String menuName = it.getStringExtra("menuName");
        tv_title.setText(menuName + "选择商品");
        productCategoryCode = it.getStringExtra("productCategoryCode");
        productBrandId = it.getStringExtra("productBrandId");
        productName = it.getStringExtra("productName");
        // The earlier choice arrives as comma-separated IDs, which onPostExecute uses to pre-tick
        // matching rows of each page as it loads.
        lastChoiceProductIds = it.getStringExtra("productId");

        // Must run before the first task, because it creates mAdapter, which onPostExecute
        // notifies.
        setListener();

        new ProductListTask().execute();
    }

    private void setListener() {
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        lv_cust.setOnScrollListener(this);
        lv_cust.setOnItemClickListener(this);
        et_search.setHint(getString(R.string.home_text_hint));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                if ((actionId == R.id.search) || (actionId == EditorInfo.IME_NULL)) {

                    // With a null event, only R.id.search is accepted and is treated as a key-up.
                    // IME_NULL counts only when it comes with a key event, and only the up action
                    // of that event runs the search.
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:

                                // Spaces are stripped before querying, so typing "ab c" searches
                                // for "abc".
                                fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                                BaseTools.toggleSoftInput(getApplicationContext()); // 关闭软键盘
                                // Paging restarts at page 1 with total unknown (0), and old rows
                                // are cleared at once so the previous query is not shown while the
                                // new page loads.
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new ProductListTask().execute();

                            // There is no break after the search, so control falls into this
                            // branch and the action is reported as handled. A key-down for
                            // IME_NULL also lands here and is consumed without searching.
                            default:
                                result = true;
                                break;
                        }
                    }
                }
                return result;
            }
        });

        mAdapter = new CommonAdapter<HelpOption>(getApplicationContext(), listData,
                R.layout.item_cust_multi_choice_help) {

            @Override
            public void convert(ViewHolder viewHolder, HelpOption option) {
                viewHolder.setText(R.id.item_installment_tv_name, option.getFullName());
                CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select); // 选择框
                // The box follows the option's selected flag rather than the recycled view's last
                // state, so reused rows show the right tick.
                cb_choice.setChecked(option.isSelected());
            }
        };
        lv_cust.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == btn_reset.getId()) {
            // 重置, 将所有选择状态改回 false
            for (int i = 0; i < listData.size(); i++) {
                // Only rows already loaded are cleared; pages fetched later are still pre-ticked
                // from lastChoiceProductIds.
                listData.get(i).setSelected(false);
            }
            mAdapter.notifyDataSetChanged();
        } else if (id == btn_confirm.getId()) {
            // 确定, 返回商品id和全名, 字符串均用"," 分隔
            StringBuilder sbID = new StringBuilder();
            StringBuilder sbFullName = new StringBuilder();
            // Each selected row adds its ID and name plus a trailing comma, so picking IDs 12 and
            // 15 gives "12,15,", and picking none gives empty strings.
            for (HelpOption option : listData) {
                boolean selected = option.isSelected();
                if (selected) {
                    sbID.append(option.getId()).append(",");
                    sbFullName.append(option.getFullName()).append(",");
                }
            }

            Intent it = new Intent();
            it.putExtra("productIds", sbID.toString());
            it.putExtra("productFullNames", sbFullName.toString());
            // Result code 19 is sent whatever was picked, including nothing.
            setResult(19, it);
            finish();
        }

    }

    /**
     * 列表项的点击事件监听器
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelpOption option = (HelpOption) parent.getItemAtPosition(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select); // 选择框
        // The row's checkbox is toggled first and its new state is copied into the option, so the
        // view and listData agree without a full refresh.
        cb_choice.toggle();
        option.setSelected(cb_choice.isChecked());
        listData.set(position, option);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当滑动到最后一个Item的时候
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            // isLoading stops repeated idle events at the bottom from starting a second task
            // before the first ends; onLoad or onPostExecute clears it.
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    /**
     * Records the list position for onScrollStateChanged. With first visible row 10, 10 rows
     * visible and 20 in the adapter, lastVisibleItem is 20, equal to the count, so the last row is
     * showing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 赋值
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // total stays 0 until a page comes back empty, and then it equals the row count. So if the
        // server holds exactly three full pages, a fourth request returns nothing, and only the
        // scroll after that shows this toast. An empty first result also matches, since size 0
        // equals total 0.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            // Requests the next page, using the current page number and fuzzyMatchStr.
            new ProductListTask().execute();
        }
    }

    /** 商品列表任务 */
    private class ProductListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the server's message for a non-200 reply. It stays null when the request or
         * parsing throws, which leads to the generic error toast.
         */
        private String mResultMsg;

        /** 本次请求返回的数据 */
        private List<HelpOption> mNewData = new ArrayList<>();

        private LoadingDialog loadingDialog;
        /**
         * Captured when the task is constructed, which happens after the search handler's bump, so
         * the new search's task carries the new value.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Touching outside does not close the dialog. onPostExecute dismisses it on success,
            // failure and stale replies alike.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                /** 生效 */
                data.put("isEffective", MainActivity.isEffective);
                /** 搜索内容 */
                data.put("fuzzyMatch", fuzzyMatchStr);
                /** 是否显示虚拟商品 */
                data.put("containVirtual", 0);

                /** 业务筛选 */
                data.put("scopeFlag", 0);
                /** 业务搜索类型，传0 */
                data.put("searchType", 0);

                /** 商品分类 */
                data.put("categoryCode", productCategoryCode);
                /** 商品品牌 */
                data.put("brandId", productBrandId);
                /** 商品名 */
                data.put("name", productName);

                // page is read here on the background thread but advanced only in onPostExecute
                // after success, so a failed page is requested again on the next load.
                JSONObject page_ = new JSONObject();
                page_.put("pageno", page);
                page_.put("pagesize", Constants.ROW);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", page_);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("requrl", "product/queryGrid");
                jsonObj.put("bizparams", bizparams);
                jsonObj.put("sysparams", sysparams);

                // Any network or JSON failure from here on is caught below and ends in false.
                String result = OkHttpUtils.post(1, jsonObj.toString());

                JSONObject json = new JSONObject(result);

                // resultcode 200 counts as success even with no rows. An empty data array leaves
                // mNewData empty, which onPostExecute reads as the end of the list.
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    JSONObject jsonObject;
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = (JSONObject) jsonArray.getJSONObject(i);
                            HelpOption option = GsonUtils.gsonToBean(jsonObject.toString(), HelpOption.class);
                            mNewData.add(option);
                        }
                    }
                    return true;
                } else {
                    // Any other code keeps the server's resultmsg for the toast and falls through
                    // to return false.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            loadingDialog.dismiss();
            // isLoading is cleared and the dialog closed before the staleness check, so a dropped
            // reply still lets paging continue.
            isLoading = false;

            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // The page advances and rows are appended only on success.
                page++;
                listData.addAll(mNewData);
                if (mNewData.isEmpty()) {
                    // 当最后加载0条数据时, 记录数据总条数
                    total = listData.size();
                }
                // 如果进入编辑界面
                if (lastChoiceProductIds != null) {
                    // split drops trailing empty strings, so "12,15," gives {"12","15"}.
                    String[] strings = lastChoiceProductIds.split(",");

                    // This runs after every page, so rows from later pages that match an earlier
                    // choice are also checked. Only the rows of the page just loaded are checked.
                    for (int i = 0; i < mNewData.size(); i++) {
                        String id = mNewData.get(i).getId();
                        for (String string : strings) {
                            // These options were already appended to listData by reference, so
                            // ticking them here also ticks the shown rows before the notify below.
                            // After a new search the rows are rebuilt from the server, so only IDs
                            // in lastChoiceProductIds come back ticked.
                            if (id.equals(string)) {
                                mNewData.get(i).setSelected(true);
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // An empty message means an exception or an unreadable reply, shown as a short
                // generic error; the server's own message is shown for longer.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
