/*
 * Lets the user pick one installment plan from a paged, searchable server list and returns it to
 * the calling screen. InstallmentListTask loads one page per request into listData, which the
 * CommonAdapter built in setListener displays. A search resets paging and bumps loadGeneration so
 * a reply to an older load is dropped. Scrolling to the bottom calls onLoad until an empty page
 * fixes total. Tapping a row sends back the plan's id, full name and formatted commission rate,
 * along with the caller's index and whichHelp, and finishes.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.Product;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择分期
 */
public class InstallmentActivity extends BaseActivity {
    /**
     * Page number sent as pageno. It starts at 1, is reset by a search and advances after each
     * current-generation success.
     */
    private int page = 1;
    /**
     * 0 until an empty page sets it to listData.size(); onLoad stops loading once they match.
     */
    private int total;
    /**
     * Bumped by each search. Every task copies it when built and drops its reply if it has changed
     * since.
     */
    private int loadGeneration;
    /**
     * Read from the starting intent (-1 when absent), echoed back in the result and used as the
     * result code.
     */
    private int index;
    private String fuzzyMatchStr;
    /**
     * Read from the intent (-1 when absent) and only echoed back in the result.
     */
    private int whichHelp;

    private ListView lv_installment;
    private EditText et_search;
    private CommonAdapter<Product> mAdapter;
    private List<Product> listData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_installment = (ListView) findViewById(R.id.installment_help_lv);

        // This screen hides the scan button and the filter text, so only the text box remains.
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_installment_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);

        String menuName = getIntent().getStringExtra("menuName");
        tv_title.setText(menuName + "选择分期");

        index = getIntent().getIntExtra("index", -1);
        whichHelp = getIntent().getIntExtra("whichHelp", -1);

        // Must run before the first task, because onPostExecute calls
        // mAdapter.notifyDataSetChanged without a null check.
        setListener();

        new InstallmentListTask().execute();
    }

    private void setListener() {
        lv_installment.setOnScrollListener(this);
        lv_installment.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the custom search action or IME_NULL starts a search; the keyboard's search
                // action is not handled here.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    // 虚拟键盘事件消息类型，处理只进行一次
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                // Empty input is allowed. It sends an empty fuzzyMatch and reloads
                                // the whole list from page 1.
                                fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                                BaseTools.toggleSoftInput(getApplicationContext());
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                // mAdapter is always set by the time a search can fire, so the
                                // list is always cleared here before the reload.
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new InstallmentListTask().execute();
                                result = true;
                                break;
                            default:
                                result = true;
                                break;
                        }
                    }
                }
                return result;
            }
        });

        // Binds each row's full name and cash name. The adapter wraps listData itself, so the task
        // only has to notify after adding rows.
        mAdapter = new CommonAdapter<Product>(getApplicationContext(), listData, R.layout.item_installment_help) {

            @Override
            public void convert(ViewHolder viewHolder, Product product) {
                viewHolder.setText(R.id.item_installment_tv_name, product.getFullName());
                viewHolder.setText(R.id.item_installment_tv_type, product.getCashName());
            }
        };
        lv_installment.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the adapter's Product at the tapped row.
        Product product = (Product) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtra("whichHelp", whichHelp);
        intent.putExtra("productId", product.getId());
        intent.putExtra("productFullName", product.getFullName());
        // The rate goes through ArithUtils.format4 with argument 2, and a percent sign is
        // appended.
        intent.putExtra("commRate",
                ArithUtils.format4(2, product.getCommRate()) + "%");
        // The result code is the caller's index, not RESULT_OK. The platform's RESULT_OK is -1, so
        // the default index coincides with it, and index 0 coincides with RESULT_CANCELED.
        setResult(index, intent);// 选择结果回传调用页面
        finish();
    }

    /**
     * AbsListView.OnScrollListener
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when the bottom row is visible and scrolling has stopped. isLoading keeps a
        // second task from starting until onPostExecute or onLoad clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position. It equals totalItemCount exactly when the list's
        // last row is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Equal sizes mean an empty page has already fixed total, so no request is sent. An empty
        // list with total 0 also counts as fully loaded.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new InstallmentListTask().execute();
        }
    }

    /**
     * 通过asyncTask获取网络数据
     */
    private class InstallmentListTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;// 服务器请求失败的错误信息
        /**
         * Holds only this page's rows, so a dropped reply never changes listData.
         */
        private List<Product> mNewData = new ArrayList<>();
        /**
         * Copied at construction on the UI thread and compared with loadGeneration in
         * onPostExecute.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                // Null before the first search; org.json then omits the key, so the first load is
                // unfiltered.
                data.put("fuzzyMatch", fuzzyMatchStr);

                JSONObject pageParams = new JSONObject();
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "stageManagement/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1,
                        jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 is success. Other codes keep resultmsg, and any exception
                // returns false with no message.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Product product = GsonUtils.gsonToBean(obj.toString(), Product.class);
                            mNewData.add(product);
                        }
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
            // Dismissing and clearing isLoading come before the generation check, so a dropped
            // reply still releases both.
            loadingDialog.dismiss();
            // 加载结束
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // The page is incremented only after a page was read, so a parse failure asks
                // for the same page again.
                page++;
                // Example: pages of 20 and 5 rows leave total at 0. The next page is empty, so
                // total becomes 25 and further scrolls only show the all-loaded toast.
                if (mNewData.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mNewData);
                mAdapter.notifyDataSetChanged();
            } else {
                // A null or empty mResultMsg means an exception or a blank server message, so a
                // fixed error text is shown.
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
