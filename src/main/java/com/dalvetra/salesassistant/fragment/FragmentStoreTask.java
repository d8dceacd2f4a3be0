/*
 * Lists store tasks of one status, taken from the fragment arguments and filtered by search values
 * that the host StoreTaskActivity holds. lazyLoad, fuzzySearch, conditionSearch and reset each act
 * only when the view is prepared and the fragment is visible. Each one then sets page back to 1,
 * bumps loadGeneration, clears the adapter and starts a StoreTaskStatusTask. The task reads the
 * filters from activity on a background thread and posts one page request. On success it appends
 * the parsed WorkGoal rows to listData, building the adapter on the first success and refreshing
 * it afterwards, and it drops any answer that a newer search has overtaken.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.StoreTaskActivity;
import com.dalvetra.salesassistant.adapter.StoreTaskAdapter;
import com.dalvetra.salesassistant.domain.WorkGoal;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentStoreTask#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentStoreTask extends FragmentMyLazy {
    /**
     * Argument keys; the first carries the status sent with every request.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host activity, set in onAttach; the task reads company, filter and channel-tag values from
     * it.
     */
    private StoreTaskActivity activity;
    private ListView lv_task;
    private StoreTaskAdapter adapter;
    private boolean isPrepared;
    private View view;

    /**
     * Sent as pageno. Each search path sets it to 1 before starting a task, and onPostExecute
     * advances it after a success.
     */
    private int page = 1;
    private int loadGeneration;
    /**
     * Status filter from the first argument, or 0 when that argument is absent; it is also passed
     * to the adapter.
     */
    private int status;
    private String fuzzyMatchStr;
    private List<WorkGoal> listData = new ArrayList<>();

    public FragmentStoreTask() {
    }

    /**
     * putInt unboxes the Integer arguments, so a null argument throws NullPointerException.
     */
    public static FragmentStoreTask newInstance(Integer param1, Integer param2) {
        FragmentStoreTask fragment = new FragmentStoreTask();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            status = getArguments().getInt(ARG_PARAM1, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once and kept. A View can have only one parent, so a kept view is detached from
        // its old container before it is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_task, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        } else {
            // The list is looked up only when the view has no parent; a view that was just
            // detached keeps its earlier lookup.
            initView();
        }
        // Must be set before lazyLoad, whose guard checks it.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_task = (ListView) view.findViewById(R.id.my_task_lv);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The task dereferences activity for its filters, so any other host is rejected here with
        // a RuntimeException.
        if (!(context instanceof StoreTaskActivity)) {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
        activity = (StoreTaskActivity) context;
    }

    /**
     * 懒加载网络请求数据
     */
    @Override
    protected void lazyLoad() {
        // isVisible is inherited; a hidden fragment, or one whose view is not built yet, sends
        // nothing.
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        loadGeneration++;
        // adapter stays null until the first successful answer, so before then there is nothing to
        // clear.
        if (adapter != null) {
            adapter.clear();
        }
        new StoreTaskStatusTask().execute();
    }

    @Override
    public void fuzzySearch(String inputText) {
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        fuzzyMatchStr = inputText;
        new StoreTaskStatusTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new StoreTaskStatusTask().execute();
    }

    @Override
    public void reset() {
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new StoreTaskStatusTask().execute();
    }

    /**
     * 按状态获取门店任务数据
     */
    private class StoreTaskStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Rows parsed from this response only; onPostExecute appends them to listData.
         */
        private List<WorkGoal> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Copied when lazyLoad or a search constructs the task on the UI thread, then compared in
         * onPostExecute.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal loading dialog, dismissed in onPostExecute; showing it needs an attached
            // activity.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // Besides status, every filter value below is read from activity now, on the
                // background thread, not at the moment the search was issued.
                data.put("status", status);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", activity.companyId);
                companyBiz.put("companyCode", activity.companyCode);
                companyBiz.put("companyTypeId", activity.companyTypeId);
                data.put("companyBiz", companyBiz);

                data.put("fuzzyMatch", activity.fuzzyMatchStr);
                data.put("workGoalId", activity.workId);
                data.put("workGoal", activity.workGoal);
                data.put("workCycle", activity.workCycle);
                data.put("workTypeId", activity.workTypeId);
                data.put("dateEnd", activity.endDate);
                data.put("storeTag", activity.storeTag);
                data.put("channelTag", activity.channelTag);

                JSONObject pageParams = new JSONObject();
                pageParams.put("pageno", page);
                // The page size comes from Constants.ROW; the session values below come from
                // static fields on MainActivity.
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
                jsonObject.put("requrl", "saleAssiQuery/wxReportWorkGoal2");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // resultcode 200 counts as success; any other code makes resultmsg the error text.
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array is a success with no rows, so the cleared list stays
                    // empty.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // Each item is turned back into text and mapped onto WorkGoal through
                        // GsonUtils.
                        WorkGoal workGoal = GsonUtils.gsonToBean(item.toString(), WorkGoal.class);
                        mRows.add(workGoal);
                    }
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismissing the dialog and clearing isLoading come before the stale check, so a
            // dropped answer still closes the dialog.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if(!isAdded() || generation != loadGeneration)
                return;
            if (success) {
                page++;
                listData.addAll(mRows);
                // The adapter is created on the first success and shares listData and status.
                // Later answers only reapply channelTag, which activity may have changed since,
                // and then notify the adapter.
                if (adapter == null) {
                    adapter = new StoreTaskAdapter(getActivity(), listData, status);
                    adapter.setChannelTag(activity.channelTag);
                    lv_task.setAdapter(adapter);
                } else {
                    adapter.setChannelTag(activity.channelTag);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A null or empty server message falls back to a short generic error; otherwise
                // the server's text is shown for longer.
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
