/*
 * Lets the user pick several brands from a list fetched from the server, filtered by an optional
 * search term and the category code passed in, and returns the checked ones to the caller.
 * onCreate reads the preselected IDs and the category, wires the search box, list and buttons,
 * then starts a BrandListTask. Each search or scroll-triggered load starts another task. Each task
 * posts one request off the main thread, then on the main thread appends the rows, marks those
 * whose IDs were passed in, and refreshes the list. A selection lives in each HelpOption's
 * selected flag, which item clicks toggle and confirm reads back.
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

/**
 * Multi-choice brand picker. The caller passes "productBrandId" (comma-separated IDs to preselect)
 * and "productCategoryCode"; on confirm the result is returned with BRAND_HELP_CODE as comma-joined
 * "brandIds" and "brandNames".
 */
public class BrandHelpMultiChoiceActivity extends BaseActivity {

    private EditTextWithDel et_search;
    private ListView lv_cust;
    private Button btn_reset, btn_confirm;

    /**
     * Raised by one after every successful load and set back to 1 when a new search starts.
     */
    private int page = 1;
    /**
     * Stays 0 until a load returns no rows; then it holds the list size, and onLoad treats an
     * equal size as the end of the data.
     */
    private int total; // 已加载的数据总数
    /**
     * Search text with every space removed, so "ab c" becomes "abc"; null until the first search,
     * so the first request carries no fuzzyMatch key.
     */
    private String fuzzyMatchStr; // 查询参数
    /**
     * lastChoiceBrandIds is the comma-separated ID list from the caller; when the extra is absent
     * it is null and nothing is preselected. productCategoryCode is sent with each request as
     * categoryCode.
     */
    private String lastChoiceBrandIds, productCategoryCode;

    private CommonAdapter<HelpOption> mAdapter;
    private List<HelpOption> listData = new ArrayList<>();
    private int searchGeneration; // 每次搜索递增，用于丢弃旧查询的结果


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cust_help_multi_choice);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        final TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditTextWithDel) findViewById(R.id.common_search_et_input);
        lv_cust = (ListView) findViewById(R.id.installment_help_lv);
        btn_reset = (Button) findViewById(R.id.cust_multi_choice_btn_reset);
        btn_confirm = (Button) findViewById(R.id.cust_multi_choice_btn_confirm);

        // 隐藏不显示部分
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setVisibility(View.GONE);

        tv_title.setText("选择品牌");
        lastChoiceBrandIds = getIntent().getStringExtra("productBrandId");
        productCategoryCode = getIntent().getStringExtra("productCategoryCode");

        setListener();
        // The first load runs with page 1, no search text and searchGeneration 0.
        new BrandListTask().execute();
    }


    private void setListener() {
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        lv_cust.setOnItemClickListener(this);

        // 搜索信息
        et_search.setHint(getString(R.string.search_box_brand_prompt));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action; false lets the EditText handle it as usual.
                boolean handled = false;
                // An ACTION_UP key event starts a search, and so does the soft keyboard's search
                // action, which comes without an event.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId == R.id.search) {
                        // A missing event counts as ACTION_UP. For the Enter key, ACTION_DOWN is
                        // consumed without searching, so a key press searches once, on release.
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                                BaseTools.toggleSoftInput(getApplicationContext());
                                page = 1;
                                // Bumping the generation makes any task already running, such as a
                                // page load, discard its rows when it finishes, so old results
                                // never mix into the new search's list.
                                searchGeneration++;
                                // 点击搜索后清除已经加载好的数据
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new BrandListTask().execute();
                                handled = true;
                                break;
                            default:
                                handled = true;
                                break;
                        }
                    }
                }
                return handled;
            }
        });

        // Rows are bound from the model: the checkbox is set from isSelected on every bind, so a
        // recycled row view does not keep another row's check mark.
        mAdapter = new CommonAdapter<HelpOption>(getApplicationContext(), listData, R.layout.item_cust_multi_choice_help) {
            @Override
            public void convert(ViewHolder viewHolder, HelpOption helpOption) {
                viewHolder.setText(R.id.item_installment_tv_name, helpOption.getName()); // 名字
                CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select);
                cb_choice.setChecked(helpOption.isSelected());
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
            // Clears the flag on every row loaded so far; rows that arrive later are not affected
            // by this loop.
            for (int i = 0; i < listData.size(); i++) {
                listData.get(i).setSelected(false);
            }
            mAdapter.notifyDataSetChanged();
        } else if (id == btn_confirm.getId()) {
            // Only loaded rows are scanned. Each selected ID and name is followed by a comma, so
            // two picks give "12,15," and "A,B,". With none selected, both extras are empty
            // strings.
            StringBuilder brandIdsBuilder = new StringBuilder();
            StringBuilder brandNamesBuilder = new StringBuilder();
            for (HelpOption option : listData) {
                boolean selected = option.isSelected();
                if (selected) {
                    brandIdsBuilder.append(option.getId()).append(",");
                    brandNamesBuilder.append(option.getName()).append(",");
                }
            }
            // Activity之间的数据传递
            Intent intent = new Intent();
            intent.putExtra("brandIds", brandIdsBuilder.toString());
            intent.putExtra("brandNames", brandNamesBuilder.toString());
            // BRAND_HELP_CODE is used as the result code in place of RESULT_OK.
            setResult(Constants.BRAND_HELP_CODE, intent);
            finish();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The view's checkbox is toggled first and its new state is copied into the HelpOption, so
        // the model and the visible row agree without a rebind.
        HelpOption option = (HelpOption) parent.getItemAtPosition(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select);
        // 切换选中状态
        cb_choice.toggle();
        // 对集合中的数据进行更新
        option.setSelected(cb_choice.isChecked());
        // 更新集合中数据
        listData.set(position, option);
    }


    // 加载设置
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount come from onScroll. A load starts only when the last
        // row is showing and scrolling has stopped, and isLoading blocks a second one until a task
        // finishes.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row, so it equals totalItemCount exactly when the final
        // row is on screen: first 15 plus 5 visible gives 20 of 20.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Example: after two pages of 20 rows, total is still 0, so a third request goes out. If
        // that request returns nothing, total becomes 40, and the next call only shows the toast.
        if (listData.size() == total) {
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new BrandListTask().execute();
        }
    }

    private class BrandListTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private final List<HelpOption> mNewItems = new ArrayList<>();
        private int mGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured on the main thread before the request, so onPostExecute can tell whether a
            // search started in the meantime.
            mGeneration = searchGeneration;
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String requestUrl = "brand/queryGrid";
            String resultJsonString;
            try {
                // A null fuzzyMatchStr or productCategoryCode leaves that key out of the JSON,
                // because JSONObject.put removes the mapping when the value is null.
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("fuzzyMatch", fuzzyMatchStr);
                dataObj.put("categoryCode", productCategoryCode);

                // 系统数据对象
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");//平台
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);// 将数据组成data对象

                JSONObject jsonObject = new JSONObject();// 最终组成json数据发送给服务器
                // 将url/data/sys组成json对象
                jsonObject.put("requrl", requestUrl);
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // 发送请求并提取返回数据
                resultJsonString = OkHttpUtils.post(1, jsonObject.toString());
                // 解析返回的json数据
                JSONObject json = new JSONObject(resultJsonString);
                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg, and any exception, including bad JSON or a missing key, ends in false
                // with no message.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    page++;
                    JSONObject jsonObject1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject1.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        HelpOption option = GsonUtils.gsonToBean(item.toString(), HelpOption.class);
                        // Rows are collected here and added to the list in onPostExecute.
                        mNewItems.add(option);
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
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            // A result from before the latest search is dropped here, leaving the list as the new
            // search left it.
            if (mGeneration != searchGeneration) {
                return;
            }
            isLoading = false;
            if (success) {
                if (mNewItems.isEmpty()) {
                    // An empty page marks the end: total takes the current size, which onLoad
                    // compares against.
                    total = listData.size();
                }
                listData.addAll(mNewItems);
                if (lastChoiceBrandIds != null) {
                    // String.split drops trailing empty strings, so "12,15," and "12,15" both give
                    // two IDs. Every loaded row is checked after each load, not only the new ones.
                    String[] brandIdArray = lastChoiceBrandIds.split(",");
                    for (int i = 0; i < listData.size(); i++) {
                        String id = listData.get(i).getId();
                        for (String brandId : brandIdArray) {
                            if (id.equals(brandId)) {
                                listData.get(i).setSelected(true);
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // No message means an exception or a missing resultmsg, so a generic error is
                // shown briefly; a server message is shown for longer.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
