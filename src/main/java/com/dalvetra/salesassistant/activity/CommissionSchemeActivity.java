/*
 * Presents a searchable, paged list of commission schemes and returns the tapped one's id and name
 * to the calling screen. onCreate reads the caller's extras and fixes the business date,
 * setListener wires the adapter, scrolling, row clicks and the search box, and the first
 * CommissionSchemeListTask runs at once. Scrolling to the bottom while idle loads the next page,
 * with isLoading allowing one request at a time and an empty page fixing total so paging stops. A
 * search resets page, total and the list and raises loadGeneration, and each task drops its answer
 * if that value changed after it was created.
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
import com.dalvetra.salesassistant.domain.CommissionScheme;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommissionSchemeActivity extends BaseActivity {

    /**
     * Search text with every space removed; null until the first search, and sent as fuzzyMatch
     * with each page request.
     */
    private String fuzzyMatchStr;
    private CommonAdapter<CommissionScheme> mAdapter;
    private EditText et_search;
    private ListView lv_combos;
    private List<CommissionScheme> listData;
    /**
     * One-based number of the next page to request; it rises after every non-null list answer and
     * a search puts it back to 1.
     */
    private int page;
    private int total, index, whichHelp;
    /**
     * Raised by each search; a task compares its own copy with it before touching the list.
     */
    private int loadGeneration;
    /**
     * mbPackId picks the endpoint and is sent as mbpackId when not empty; ccId and companyId come
     * from the caller's extras and go with every page request.
     */
    private String mbPackId, ccId, companyId;
    /**
     * Today's date as yyyy-MM-dd, taken once in onCreate, so every page of this screen uses the
     * same date.
     */
    private String businessDate;

    /**
     * page starts at 1 and listData exists before the adapter is built over it in setListener.
     */
    public CommissionSchemeActivity() {
        super();
        page = 1;
        listData = new ArrayList<CommissionScheme>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combos);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_combos = (ListView) findViewById(R.id.combos_help_lv);
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint("");
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);

        String menuName = getIntent().getStringExtra("menuName");
        tv_title.setText(menuName + "选择佣金方案");

        Intent intent = getIntent();
        // A missing extra gives -1; both values are sent back unchanged in the result.
        index = getIntent().getIntExtra("index", -1);
        whichHelp = getIntent().getIntExtra("whichHelp", -1);
        ccId = intent.getStringExtra("ccId");
        mbPackId = intent.getStringExtra("mbPackId");
        companyId = intent.getStringExtra("companyId");
        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        setListener();
        new CommissionSchemeListTask().execute();
    }

    private void setListener() {
        lv_combos.setOnScrollListener(this);
        lv_combos.setOnItemClickListener(this);

        // This adapter is built with the activity as context; each row shows operator name, scheme
        // name, start and end dates and remark.
        mAdapter = new CommonAdapter<CommissionScheme>(this,
                listData, R.layout.item_commission_scheme) {
            @Override
            public void convert(ViewHolder viewHolder, CommissionScheme scheme) {
                viewHolder.setText(R.id.item_scheme_tv_ccname,
                        scheme.getCcName());
                viewHolder.setText(R.id.item_scheme_tv_name, scheme.getName());
                viewHolder.setText(R.id.item_scheme_tv_date_start,
                        scheme.getDateStart());
                viewHolder.setText(R.id.item_scheme_tv_date_end,
                        scheme.getDateEnd());
                viewHolder.setText(R.id.item_scheme_tv_remark, scheme.getRemark());
            }
        };
        lv_combos.setAdapter(mAdapter);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean consumed = false;
                // Runs for the search action id, or for IME_NULL when a hardware Enter key is pressed.
                // A key event runs the search on ACTION_UP only, so one key press triggers one request.
                if (actionId == R.id.search
                        || actionId == EditorInfo.IME_NULL) {
                    // An IME_NULL action without a key event does nothing; a null event with the
                    // search action is treated as a key release.
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces are removed, so "ab c" searches for "abc".
                            fuzzyMatchStr = et_search.getText().toString()
                                    .replace(" ", "");
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Paging starts over, and answers of tasks still running are dropped
                            // because of the new generation.
                            page = 1;
                            total = 0;
                            loadGeneration++;
                            if (mAdapter != null) {
                                listData.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            new CommissionSchemeListTask().execute();
                            consumed = true;
                            break;
                        default:
                            consumed = true;
                            break;
                        }
                    }
                }
                return consumed;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Leaving by the back button sets no result.
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        CommissionScheme scheme = (CommissionScheme) parent
                .getItemAtPosition(position);
        // No server call is made: the scheme's id and name go back at once with RESULT_OK, along
        // with index and whichHelp.
        Intent it = new Intent();
        it.putExtra("index", index);
        it.putExtra("whichHelp", whichHelp);
        it.putExtra("schemeId", scheme.getId());
        it.putExtra("schemeName", scheme.getName());
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when the last row is visible and scrolling has stopped; isLoading is cleared again
        // in onPostExecute.
        if (totalItemCount == lastVisibleItem
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Example: first row 0 and 12 rows visible give 12, equal to an item count of 12 at the
        // bottom.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // The end is reached only after an empty page sets total.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Loads the page named by page; isLoading stays set until that task posts its answer.
        new CommissionSchemeListTask().execute();
    }

    private class CommissionSchemeListTask extends
            AsyncTask<Void, Void, List<CommissionScheme>> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Captured when the task is created on the UI thread, so it holds the generation of the
         * search that started it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<CommissionScheme> doInBackground(Void... params) {
            try {
                String url;
                JSONObject jsonObject = new JSONObject();
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("fuzzyMatch", fuzzyMatchStr);
                dataObj.put("ccId", ccId);
                // The same businessDate, set in onCreate, goes with every page.
                dataObj.put("businessDate", businessDate);
                dataObj.put("companyId", companyId);
                // Without a package the general scheme list is queried; with one, the schemes of
                // that package are queried.
                if (TextUtils.isEmpty(mbPackId)) {
                    url = "operCommissionSchema/reportBillHeadList";
                } else {
                    dataObj.put("mbpackId", mbPackId);
                    url = "operCommissionSchema/querySchemaByMbpack";
                }
                jsonObject.put("requrl", url);
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);
                bizParams.put("page", pageObj);
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1,
                        jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success; otherwise resultmsg is kept and null
                // returned, and exceptions also return null with no message, which brings the
                // generic toast.
                if (json.getInt("resultcode") == 200) {
                    List<CommissionScheme> returnDataList = new ArrayList<CommissionScheme>();
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // An empty page ends paging: onPostExecute fixes total at the current row
                    // count.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return returnDataList;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        CommissionScheme scheme = GsonUtils
                                .gsonToBean(item.toString(),
                                        CommissionScheme.class);
                        returnDataList.add(scheme);
                    }
                    return returnDataList;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CommissionScheme> returnDataList) {
            // Reset before the generation check, so a dropped answer still frees paging.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // The page advances on every non-null answer; adding an empty list changes
                // nothing, but the adapter is still notified.
                page++;
                if (returnDataList.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(returnDataList);
                mAdapter.notifyDataSetChanged();
            } else {
                // A failed load leaves page unchanged, so the next scroll retries the same page.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错",
                            Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg,
                            Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
