/*
 * Shows the already-approved bills of the approval center as a paged list that grows as the user
 * scrolls to the bottom. A new query can come from the first lazy load, a fuzzy search, a filter
 * search or a reset. Each one sets page back to 1, clears the adapter and starts an
 * AuditedInfoTask, which posts a billApprove/queryGrid request off the UI thread and appends the
 * returned rows on the UI thread. Filters are copied from the host AuditCenterActivity and are
 * sent only when tag is 2. loadGeneration ties each task to the query that started it, so answers
 * from a superseded query are thrown away.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AuditCenterActivity;
import com.dalvetra.salesassistant.adapter.AuditAdapter;
import com.dalvetra.salesassistant.domain.Audit;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 审批中心--已审批
 */
public class FragmentAudited extends FragmentMyLazy implements AbsListView.OnScrollListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private int currentPageIndex;
    private View view;
    private ListView lv_audit;
    /**
     * Next page to request; each new query sets it to 1, and each successful response raises it by
     * one, even an empty one.
     */
    private int page = 1;
    /**
     * Rows of the current query; the adapter is built over this same list, and onPostExecute
     * appends each page to it.
     */
    private List<Audit> listData = new ArrayList<>();
    private AuditAdapter adapter;

    /**
     * Paging stops once the list size equals this. A page-1 load sets it to 0, and an empty page
     * sets it to the list size.
     */
    private int total;
    /**
     * Raised by each load that starts from page 1; a task keeps the value it saw, and its rows are
     * used only if the value is unchanged.
     */
    private int loadGeneration;

    private String inputText;
    /**
     * Only 2 sends the four filter fields; any other value sends blank filters.
     */
    private int tag;
    private String createUserId;
    private String billType;
    private String approveStatus;
    private String approveType;
    private boolean isPrepared;

    private AuditCenterActivity activity;

    /**
     * The host must be an AuditCenterActivity because lazyLoad copies its filter fields; any other
     * host throws at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuditCenterActivity) {
            activity = (AuditCenterActivity) context;
        } else {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
    }

    public FragmentAudited() {
        // Required empty public constructor
    }


    /**
     * Both values are unboxed, so a null argument throws NullPointerException.
     */
    public static FragmentAudited newInstance(Integer param1,
                                              Integer param2) {
        FragmentAudited fragment = new FragmentAudited();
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
            this.currentPageIndex = getArguments().getInt(ARG_PARAM1, -1);
        }
    }

    /**
     * The view is kept when the fragment's view is recreated: later calls detach it from its old
     * parent so the new container can take it, and initView runs only on first inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_audit, container, false);
            initView();
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_audit = (ListView) view.findViewById(R.id.audit_lv);
        TextView tv_third = (TextView) view.findViewById(R.id.audit_tv_operant);
        TextView tv_fourth = (TextView) view.findViewById(R.id.audit_tv_date);
        LinearLayout llyt_bottom = (LinearLayout) view.findViewById(R.id.audit_llyt_bottom_banner);

        tv_third.setText(R.string.audit_audit_result);
        tv_fourth.setText(R.string.audit_audit_date);
        llyt_bottom.setVisibility(View.GONE);

        lv_audit.setOnScrollListener(this);
    }

    /**
     * Runs only once the view exists and the fragment is visible. A fresh query drops the search
     * text and takes tag and all four filters from the host activity.
     */
    @Override
    protected void lazyLoad() {
        if (isPrepared && isVisible) {
            page = 1;
            if (adapter != null) {
                adapter.clear();
            }
            inputText = null;
            tag = activity.tag;
            createUserId = activity.salesId;
            billType = activity.billType;
            approveStatus = activity.approveStatus;
            approveType = activity.approveType;

            new AuditedInfoTask().execute();
        }
    }

    /**
     * Example: first visible 30 plus 10 visible gives lastVisibleItem 40; with totalItemCount 40
     * and scrolling stopped, onLoad runs, and isLoading blocks another request until onPostExecute
     * clears it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if ((totalItemCount == lastVisibleItem) && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * isLoading is released here on the no-request path, since no task will clear it. With total
     * 0, a non-empty list keeps loading until an empty page arrives.
     */
    protected void onLoad() {
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new AuditedInfoTask().execute();
        }
    }

    @Override
    public void fuzzySearch(String fuzzyStr) {
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }

        inputText = fuzzyStr;
        new AuditedInfoTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        if (isPrepared && isVisible) {
            page = 1;
            tag = 2;
            if (adapter != null) {
                adapter.clear();
            }
            createUserId = value.get("createUserId");
            approveStatus = value.get("approveStatus");
            billType = value.get("billType");
            approveType = value.get("approveType");

            new AuditedInfoTask().execute();
        }
    }

    @Override
    public void reset() {
        if (isPrepared && isVisible) {
            page = 1;
            tag = 0;
            if (adapter != null) {
                adapter.clear();
            }

            approveType = null;
            billType = null;
            approveStatus = null;
            createUserId = null;
            new AuditedInfoTask().execute();
        }
    }

    private class AuditedInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        private List<Audit> mLoaded = new ArrayList<>();
        LoadingDialog loadingDialog;
        private int generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load from page 1 starts a new query; the answers of older loads are then dropped.
            if (page == 1) {
                total = 0;
                loadGeneration++;
            }
            generation = loadGeneration;
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                // Blank defaults, replaced below when tag is 2. org.json's put with a null value
                // removes the key, so a null inputText or filter is left out of the request.
                dataObj.put("createUserId", "");
                dataObj.put("approveStatus", "");
                dataObj.put("billType", "");
                dataObj.put("billId", inputText);

                if (tag == 2) {
                    dataObj.put("createUserId", createUserId);
                    dataObj.put("approveStatus", approveStatus);
                    dataObj.put("billType", billType);
                    dataObj.put("approveType", approveType);
                }

                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                JSONObject sysObj = new JSONObject();
                sysObj.put("gsdm", MainActivity.gsdm);
                sysObj.put("platform", "003");
                sysObj.put("token", MainActivity.token);
                sysObj.put("userid", MainActivity.userId);

                JSONObject bizObj = new JSONObject();
                bizObj.put("data", dataObj);
                bizObj.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "billApprove/queryGrid");
                jsonObject.put("bizparams", bizObj);
                jsonObject.put("sysparams", sysObj);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Other codes keep the server message for the toast; an exception leaves it null,
                // so the generic message is shown.
                if (resultCode == 200) {
                    JSONObject returnDataObj = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnDataObj.getJSONArray("data");
                    String billType;
                    String billTypeName;
                    String billId;
                    int approveStatus;
                    String businessDate;
                    String approveDate;
                    String createUserName;
                    // Rows are collected here and appended on the UI thread to listData, which the
                    // adapter shares, so every page builds on the earlier ones until a reset clears
                    // the adapter.
                    if (!(jsonArray == null || jsonArray.length() == 0)) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // These three fields are required: getString throws if one is missing,
                            // and the whole page fails. The others fall back to 0 or null;
                            // approveDate arrives in milliseconds and is formatted by FormatUtils.
                            billType = object.getString("billType");
                            billTypeName = object.getString("billTypeName");
                            billId = object.getString("billId");
                            approveStatus = 0;
                            if (object.has("approveStatus")) {
                                approveStatus = object.getInt("approveStatus");
                            }
                            businessDate = null;
                            if (object.has("businessDate")) {
                                businessDate = object.getString("businessDate");
                            }
                            approveDate = null;
                            if (object.has("approveDate")) {
                                approveDate = FormatUtils.formatMillisecondDate(object.getLong("approveDate"));
                            }
                            createUserName = null;
                            if (object.has("createUserName")) {
                                createUserName = object.getString("createUserName");
                            }

                            Audit audit = new Audit(billTypeName, billId, createUserName, businessDate, approveStatus);
                            audit.setBillType(billType);
                            audit.setApproveDate(approveDate);
                            mLoaded.add(audit);
                        }
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Done even for a stale or detached result, so the dialog closes and scrolling can
            // load again.
            loadingDialog.dismiss();
            isLoading = false;
            // Example: a query starts at generation 3, then a filter search raises it to 4; when
            // the first task ends, 3 differs from 4 and its rows are ignored.
            if (isAdded() && generation == loadGeneration) {
                if (aBoolean) {
                    page++;
                    if (mLoaded.isEmpty()) {
                        // An empty page means every record has been loaded
                        total = listData.size();
                    }
                    listData.addAll(mLoaded);
                    // Drop duplicate bills
                    for (int i = 0; i < listData.size(); i++) {
                        for (int j = listData.size() - 1; j > i; j--) {
                            if (listData.get(i).getBillId().equals(listData.get(j).getBillId())) {
                                listData.remove(j);
                            }
                        }
                    }

                    // The first successful load creates the adapter over listData; later loads
                    // pass it the same list.
                    if (adapter == null) {
                        adapter = new AuditAdapter(getActivity(), listData, currentPageIndex);
                        lv_audit.setAdapter(adapter);
                    } else {
                        adapter.onDataChanged(listData);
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
