/*
 * Lets the user tick any number of products from a paged server list, filtered by the brand and
 * category in the starting intent, with names chosen earlier shown pre-ticked. onCreate wires the
 * views and starts the first ModelListTask, and searching or scrolling to the bottom starts more.
 * Each task requests the page held in page, then on the UI thread appends its rows to listData and
 * ticks those whose name is in lastChoiceNames. The tick state lives in each HelpOption: row
 * clicks and the reset button change it, and the adapter reads it back. Confirm returns the ticked
 * names as one string through setResult and closes the screen.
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

public class ModelHelpMultiChoiceActivity extends BaseActivity {

    private ListView lv_cust;
    private EditTextWithDel et_search;
    private Button btn_reset;
    private Button btn_confirm;

    private CommonAdapter<HelpOption> mAdapter;

    /**
     * Backs the adapter, and each HelpOption carries its own tick, so ticks outlive the recycling
     * of row views.
     */
    private List<HelpOption> listData = new ArrayList<HelpOption>();
    /**
     * Comma-separated product names chosen before.
     */
    private String lastChoiceNames;
    /**
     * The search text with every space removed; it is null until the first search and empty if the
     * box was empty.
     */
    private String fuzzyMatchStr;

    //(请求数据总数)
    private int total;
    //(请求数据页数)
    private int page = 1;
    /**
     * Bumped by each search; every task keeps the value it saw when it was created and drops its
     * results if that value no longer matches.
     */
    private int loadGeneration;
    
    private String productBrandId;
    private String productCategoryCode;
    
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
        
        
      //隐藏后面2个图标
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setVisibility(View.GONE);

        tv_title.setText("选择商品");
        
        Intent it = getIntent();
        // Parsed only in onPostExecute, by splitting on commas.
        lastChoiceNames = it.getStringExtra("productName");
        productCategoryCode = it.getStringExtra("productCategoryCode");
        productBrandId = it.getStringExtra("productBrandId");
        setListener();
        // The first load runs with fuzzyMatchStr still null.
        new ModelListTask().execute();
    }

    private void setListener() {
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        lv_cust.setOnItemClickListener(this);
        lv_cust.setOnScrollListener(this);
        
        et_search.setHint(getString(R.string.search_box_model_prompt));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP: {
                                // Unlike ModelHelpActivity, an empty box still runs a search with
                                // an empty fuzzyMatch; for example, "ab c" becomes "abc".
                                fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // Clearing the list also drops the ticks of rows not yet
                                // confirmed; only names from lastChoiceNames are re-ticked
                                // after loading.
                                page = 1;
                                total = 0;
                                // Older tasks are not cancelled; the bumped generation makes their
                                // onPostExecute discard their rows so they never land in the
                                // cleared list.
                                loadGeneration++;
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new ModelListTask().execute();
                                flag = true;
                                break;
                            }
                            // Other actions such as ACTION_DOWN are consumed, so that only the key
                            // release starts a search.
                            default:
                                flag = true;
                                break;
                        }
                    }
                }
                return flag;
            }
        });

        mAdapter = new CommonAdapter<HelpOption>(getApplicationContext(), listData, R.layout.item_cust_multi_choice_help) {
            @Override
            public void convert(ViewHolder holder, HelpOption item) {
                holder.setText(R.id.item_installment_tv_name, item.getName());
                CheckBox cb_choice = (CheckBox) holder.getView(R.id.item_audit_cb_select);
                // The checkbox is set from the model on every bind, because a recycled row view
                // would otherwise keep the previous row's tick.
                cb_choice.setChecked(item.isSelected());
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
            // Only the rows loaded so far are unticked; rows on later pages are still ticked from
            // lastChoiceNames when they load.
            for (int i = 0; i < listData.size(); i++) {
                listData.get(i).setSelected(false);
            }
            mAdapter.notifyDataSetChanged();
        } else if (id == btn_confirm.getId()) {
            StringBuilder sb = new StringBuilder();
            // Only loaded rows are scanned, so a name chosen before that sits on an unloaded page,
            // or outside the current search, is left out of the result.
            for (HelpOption option : listData) {
                boolean selected = option.isSelected();
                if (selected) {
                	// Every name gets a trailing comma, e.g. "A,B,"; with nothing ticked the
                	// result is an empty string. MODEL_HELP_CODE tells the caller which picker
                	// answered.
                	sb.append(option.getName()).append(",");
                }
            }
            Intent it = new Intent();
            it.putExtra("productNames", sb.toString());
            // The code is passed as the result code, not a request code, with the names under the
            // productNames extra.
            setResult(Constants.MODEL_HELP_CODE, it);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelpOption option = (HelpOption) parent.getItemAtPosition(position);
        // Expects the row view's tag to be the adapter's ViewHolder. The checkbox is toggled first
        // and its new state is copied into the model so the next bind shows the same tick.
        ViewHolder holder = (ViewHolder) view.getTag();
        CheckBox cb_choice = (CheckBox) holder.getView(R.id.item_audit_cb_select);
        cb_choice.toggle();
        option.setSelected(cb_choice.isChecked());
        listData.set(position, option);
    }
    
    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires once the last row is visible and scrolling is idle; onScroll keeps lastVisibleItem
		// and totalItemCount current, and isLoading blocks overlapping loads.
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (isLoading) return;
			isLoading = true;
			onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This is one past the last visible index and equals totalItemCount only when the final
		// row is on screen, e.g. 40 + 10 with 50 rows.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	@Override
	protected void onLoad() {
		// total is set only after an empty page, so until then more pages are fetched; for
		// example, pages of 20, 20 and 0 give total 40, and the next bottom scroll stops here.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new ModelListTask().execute();
		}
	}

    private class ModelListTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Holds this task's page only, kept apart from listData so that a stale task's rows can be
         * dropped whole.
         */
        private List<HelpOption> mPageData = new ArrayList<HelpOption>();
        /**
         * Initialised when the task is constructed on the UI thread, so it holds the generation of
         * the search or load that started it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示加载进度条
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
        		JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				obj1.put("isEffective", MainActivity.isEffective);
				obj1.put("fuzzyMatch", fuzzyMatchStr);
				obj1.put("brandId", productBrandId);
				obj1.put("categoryCode", productCategoryCode);

				JSONObject obj2 = new JSONObject();
				obj2.put("pageno", page);
				// The page size comes from Constants.ROW; the end is still detected only by an
				// empty page.
				obj2.put("pagesize", Constants.ROW);

				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				obj0.put("page", obj2);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "product/getProductNameList");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);

			    String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(result);

                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // A missing data array makes getJSONArray throw, which fails the whole page
                    // through the catch.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        HelpOption option = GsonUtils.gsonToBean(obj.toString(), HelpOption.class);
                        // Rows are collected here and added to the adapter's list in
                        // onPostExecute on the UI thread.
                        mPageData.add(option);
                    }
                    return true;
                } else {
                    // Non-200 replies keep the server message for the toast and return false.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            // Reset before the generation check, so even a dropped stale result frees the scroll
            // trigger.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // page advances even after an empty page, which marks the end only through total.
                page += 1;
                if (mPageData.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mPageData);
                // Applied to the rows of each newly loaded page so previously chosen names show
                // as ticked; ticks the user changed on earlier pages are kept.
                if (lastChoiceNames != null) {
                    // split drops trailing empty strings, so "A,B," from an earlier confirm gives
                    // ["A","B"]; matching is exact with no trimming, so " B" does not match "B".
                    String[] lastChoiceNamesArray = lastChoiceNames.split(",");
                    for (int i = 0; i < mPageData.size(); i++) {
                        String name = mPageData.get(i).getName();
                        for (String s : lastChoiceNamesArray) {
                            if (name != null && name.equals(s)) {
                                // These objects were already added to listData, so ticking them
                                // here changes the shown rows once the adapter is notified.
                                mPageData.get(i).setSelected(true);
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
            	// mResultMsg stays null when an exception rather than a server reply caused the
            	// failure, which gives the generic toast.
            	if (TextUtils.isEmpty(mResultMsg)) {
            		BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
            	}else{
            		BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            	}

            }
        }
    }
}
