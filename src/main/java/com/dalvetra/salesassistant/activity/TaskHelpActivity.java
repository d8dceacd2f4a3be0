/*
 * Lists business tasks fetched page by page from the workGoal/reportBillHeadList service,
 * optionally filtered by the search box, and returns the tapped row to the caller. The first page
 * loads in onCreate. A soft-keyboard search resets the paging state and starts again. Scrolling to
 * the bottom calls onLoad, which fetches the next page until an empty page marks the end. Each
 * WorkListTask parses rows off the main thread, then appends them to listData and notifies
 * mAdapter. The page, total and loadGeneration fields tie these steps together.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a business task from a paged, searchable server list. The chosen row goes back to the
 * caller through setResult with TASK_NAME_HELP_CODE.
 */
public class TaskHelpActivity extends BaseActivity {
    private EditText et_search;
    private ListView lv_task;
    /**
     * Each row is {id, name, type}. The adapter shows only the name and the type, while the whole
     * array goes back to the caller.
     */
    private List<String[]> listData;
    private CommonAdapter<String[]> mAdapter;
    /**
     * page is the next page number to request. total stays 0 until an empty page arrives, and then
     * it holds the final row count that onLoad compares against.
     */
    private int total, page = 1;
    /**
     * Each new search bumps this counter, and each task copies it when it is created, so that
     * stale answers can be told apart from current ones.
     */
    private int loadGeneration;
    /**
     * Before any search this is null. org.json's put with a null value removes the key, so the
     * first request carries no fuzzyMatch filter.
     */
    private String fuzzyMatchStr;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);

        listData = new ArrayList<>();
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_task = (ListView) findViewById(R.id.installment_help_lv);
        LinearLayout llyt_head = (LinearLayout) findViewById(R.id.llyt_head_container);
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setVisibility(View.GONE);
        et_search.setHint("名称/备注");
        tv_filter.setText(getString(R.string.cancel));
        llyt_head.setVisibility(View.GONE);
        tv_title.setText("选择经营任务");

        // The listener and adapter must be set up before the first task runs, because
        // onPostExecute calls mAdapter.notifyDataSetChanged.
        setListener();
        new WorkListTask().execute();
    }

    private void setListener() {
        lv_task.setOnScrollListener(this);
        lv_task.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles key events, and the soft keyboard's search action, which has no event
                // and counts as ACTION_UP. Both ACTION_DOWN and ACTION_UP are consumed, and only
                // ACTION_UP starts a search, so one key press gives one request.
                if ((actionId == R.id.search ||
                        actionId == EditorInfo.IME_NULL) && (event != null || actionId == R.id.search)) {
                    // A missing event is treated as ACTION_UP, so the keyboard's search action
                    // goes down the same path as a hardware key release.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // 软键盘搜索处理
                            fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Paging restarts from the first page, with no known end, for the new
                            // filter.
                            page = 1;
                            total = 0;
                            loadGeneration++;
                            // The old rows are cleared at once, so results from the previous
                            // filter never mix with the new ones.
                            if (mAdapter != null) {
                                listData.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            new WorkListTask().execute();
                            return true;
                        default:
                            return true;
                    }
                }
                return false;
            }
        });

        mAdapter = new CommonAdapter<String[]>(
                getApplicationContext(), listData, R.layout.item_installment_help) {
            // strings[2] is always empty for rows built by WorkListTask, so the type field shows
            // blank.
            @Override public void convert(ViewHolder viewHolder, String[] strings) {
                viewHolder.setText(R.id.item_installment_tv_name, strings[1]);
                viewHolder.setText(R.id.item_installment_tv_type, strings[2]);
            }
        };

        lv_task.setAdapter(mAdapter);
    }

    @Override public void onClick(View v) {
        if (v.getId() == ibtn_back.getId())
            finish();
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is the same String[] stored in listData, and it is passed whole as the "task"
        // extra.
        String[] task = (String[]) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("task", task);
        // The result code is TASK_NAME_HELP_CODE rather than RESULT_OK, so the caller must check
        // for that value.
        setResult(Constants.TASK_NAME_HELP_CODE, intent);
        finish();
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equals totalItemCount only when the last row is on screen. The isLoading
        // flag stops a second fetch from starting before the current one clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This counts one past the last visible position. For example, rows 10 to 19 visible gives
        // 20, which matches a 20-row list.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override protected void onLoad() {
        // If total was set from an empty page, reaching it ends paging with a toast. isLoading
        // must be reset here, since no task will reset it.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据",
                    Toast.LENGTH_SHORT).show();
        } else {
            new WorkListTask().execute();
        }
    }

    private class WorkListTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private List<String[]> mRows = new ArrayList<>();
        /**
         * The field initializer runs on the main thread when the task object is constructed, so it
         * captures the generation current at launch.
         */
        private final int generation = loadGeneration;

        @Override protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportCode", "FromAndroid");
                data.put("fuzzyMatch", fuzzyMatchStr);
                JSONObject pt = new JSONObject();
                pt.put("pageno", page);
                pt.put("pagesize", Constants.ROW);
                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", pt);
                JSONObject params1 = new JSONObject();
                params1.put("requrl", "workGoal/reportBillHeadList");
                params1.put("bizparams", bizparams);
                params1.put("sysparams", sysparams);
                // The request asks for page page with Constants.ROW rows, and a non-200 resultcode
                // returns resultmsg for display.
                String str = OkHttpUtils.post(1, params1.toString());
                JSONObject json = new JSONObject(str);
                int code = json.getInt("resultcode");
                if (code == 200) {
                    JSONObject res = json.getJSONObject("returndata");
                    JSONArray ja = res.getJSONArray("data");
                    // An empty page still counts as success, and the empty mRows then signals the
                    // end of the list in onPostExecute.
                    if (ja == null || ja.length() == 0) {
                        return true;
                    }
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jsonChild = ja.getJSONObject(i);
                        String id = jsonChild.getString("id");
                        String name = jsonChild.getString("workName");
                        String type = "";
                        // Rows are collected here and added to listData in onPostExecute, on
                        // the main thread, just before the adapter is notified.
                        mRows.add(new String[] {id, name, type});
                    }
                    return true;
                } else
                    mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override protected void onPostExecute(Boolean result) {
            // The dialog and isLoading are cleared before the generation check, so a discarded
            // task still leaves the screen usable.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration)
                return;
            if (result) {
                // The increment happens once the rows are parsed, so a failed page is asked for
                // again on the next load.
                page++;
                // For example, with 20 rows already shown, an empty page sets total to 20, and the
                // next onLoad sees 20 == 20 and stops.
                if (mRows.isEmpty())
                    total = listData.size();
                listData.addAll(mRows);
                mAdapter.notifyDataSetChanged();
            } else if (TextUtils.isEmpty(mResultMsg))
                BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
            else
                BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
        }

        @Override protected void onCancelled() {

        }
    }
}
