/*
 * Shows the inventory report of one company as a single unpaged list, and opens an inventory
 * search for a tapped row. The base class receives the layout through getLayoutRes and passes the
 * inflated view to initView. onFragmentResume clears the adapter and reloads while
 * MainActivity.isDataWatch is set. Picking a company through conditionSearch or entering product
 * text in the search box also starts an InventoryDataInfoTask. The task posts a
 * bi/reportBiInventory request for today's date in the background and appends the parsed DataInfo
 * rows to mListData for the adapter.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.adapter.DataInventoryFirstAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据盯盘-》库存
 */
public class FragmentDataInventory extends LazyLoadBaseFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ListView lv_first;

    /**
     * Rows shown by the adapter, which is built over this same list; onPostExecute appends each
     * non-empty result to it.
     */
    private List<DataInfo> mListData = new ArrayList<>();
    private DataInventoryFirstAdapter adapter;

    /**
     * Stays null until conditionSearch sets it and is passed on only by the item click; the
     * request itself sends only companyCode.
     */
    private String companyId;//公司id
    private String companyName;//公司名称
    private String companyCode;//公司代码

    private View view;
    private LayoutInflater mInflater;

    /**
     * Set once to today's date in initView, so every request from this view asks for that day.
     */
    private String queryDate;
    /**
     * Product search text; null until the first search action, and kept for later loads, including
     * those started by conditionSearch or onFragmentResume.
     */
    private String fuzzyMatch;

    public FragmentDataInventory() {
        // Required empty public constructor
    }

    public static FragmentDataInventory newInstance(String param1, String param2) {
        FragmentDataInventory fragment = new FragmentDataInventory();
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
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_data_inventory;
    }


    /**
     * Keeps the view and inflater passed by the base class, then wires up the list and the search
     * box.
     */
    @Override
    protected void initView(View view, LayoutInflater inflater) {
        this.view = view;
        this.mInflater = inflater;

        initView();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if (adapter != null) {
            adapter.clear();
        }
        if (MainActivity.isDataWatch) {
            new InventoryDataInfoTask().execute();
        }
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        companyId = value.get("companyId");
        companyName = value.get("companyName");
        companyCode = value.get("companyCode");
        if (adapter != null) {
            adapter.clear();
        }
        new InventoryDataInfoTask().execute();

    }

    private void initView() {
        lv_first = (ListView) view.findViewById(R.id.data_inventory_lv);
        final EditText et_search = (EditText) view.findViewById(R.id.common_search_et_input);
        lv_first.setOnItemClickListener(this);
        // Defaults to the user's own company: companyCode reuses MainActivity.gsdm, the same code
        // sent as gsdm in every request.
        companyCode = MainActivity.gsdm;
        companyName = MainActivity.companyName;
        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the custom search action id, the Enter key (IME_NULL, on its key-down
                // only) and the keyboard search action. Empty text returns false so the event is
                // not consumed and no request is sent.
                if ((actionId == R.id.search || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    fuzzyMatch = et_search.getText().toString();
                    if (TextUtils.isEmpty(fuzzyMatch)) {
                        handled = false;
                    } else {
                        BaseTools.toggleSoftInput(getActivity());
                        if (adapter != null) {
                            adapter.clear();
                        }
                        new InventoryDataInfoTask().execute();

                        handled = true;
                    }
                }
                return handled;
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataInfo dataInfo = (DataInfo) parent.getAdapter().getItem(position);
        Intent it = new Intent(getActivity(), InventorySearchActivity.class);
        it.putExtra("fromDataWatchInventory", true);
        it.putExtra("companyId", companyId);
        it.putExtra("companyName", companyName);
        it.putExtra("companyCode", companyCode);

        it.putExtra("productCategoryCode", dataInfo.getObjId());
        it.putExtra("productCategoryName", dataInfo.getObjName());
        startActivity(it);
    }


    /**
     * Loads the whole report in one request; returns null on failure so onPostExecute can tell it
     * apart from a successful empty list.
     */
    private class InventoryDataInfoTask extends AsyncTask<Void, Void, List<DataInfo>> {

        private String mResultMsg;
        LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<DataInfo> doInBackground(Void... voids) {

            try {
                JSONObject dataObj = new JSONObject();
                // fuzzyMatch is null until a search is entered, and org.json's put drops a key
                // whose value is null, so productBiz is then sent empty.
                dataObj.put("queryDate", queryDate);
                dataObj.put("reportCode", "FromAndroid");

                JSONObject companyObj = new JSONObject();
                companyObj.put("companyCode", companyCode);
                dataObj.put("companyBiz", companyObj);

                JSONObject productObj = new JSONObject();
                productObj.put("fuzzyMatch", fuzzyMatch);
                dataObj.put("productBiz", productObj);

                JSONObject sysObj = new JSONObject();
                sysObj.put("gsdm", MainActivity.gsdm);
                sysObj.put("platform", "003");
                sysObj.put("token", MainActivity.token);
                sysObj.put("userid", MainActivity.userId);

                JSONObject bizObj = new JSONObject();
                bizObj.put("data", dataObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiInventory");
                jsonObject.put("bizparams", bizObj);
                jsonObject.put("sysparams", sysObj);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Each row is mapped to DataInfo by Gson from its JSON text; a missing returndata
                // or data throws, and the task returns null.
                if (resultCode == 200) {
                    List<DataInfo> list = new ArrayList<>();
                    JSONObject returnDataObj = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnDataObj.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        DataInfo dataInfo = GsonUtils.gsonToBean(object.toString(), DataInfo.class);
                        list.add(dataInfo);
                    }
                    return list;
                } else {
                    // A non-200 code keeps the server message for the toast; an exception leaves
                    // it null, and the generic message is used.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DataInfo> unplaceOrderSecondaryInfoList) {
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has been detached.
            loadingDialog.dismiss();
            if (isAdded()) {
                if (unplaceOrderSecondaryInfoList != null) {
                    // A successful empty list changes nothing on screen; only rows that arrived
                    // are appended.
                    if (!unplaceOrderSecondaryInfoList.isEmpty()) {
                        mListData.addAll(unplaceOrderSecondaryInfoList);

                        // The first non-empty result creates the adapter over mListData; later
                        // ones only notify it, since it reads the same list.
                        if (adapter == null) {
                            adapter = new DataInventoryFirstAdapter(getActivity(), mListData);
                            lv_first.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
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
}
