/*
 * Lists the work goals of one status for the current salesperson, one page at a time, inside a
 * MyTaskActivity whose fields supply the company and filter values. lazyLoad, fuzzySearch,
 * conditionSearch and reset each restart paging, bump a generation counter and start a
 * MyTaskStatusTask. That task posts the query on a background thread and appends the returned page
 * to listData on the UI thread. Scrolling to the bottom while idle calls onLoad to fetch the next
 * page, until an empty page has fixed total. The generation counter lets a task from an earlier
 * query throw its result away instead of mixing it into the new list.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.MyTaskActivity;
import com.dalvetra.salesassistant.adapter.MyTaskAdapter;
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

public class FragmentMyTask extends FragmentMyLazy implements AbsListView.OnScrollListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private ListView lv_task;
    private List<WorkGoal> listData = new ArrayList<>();
    private MyTaskAdapter adapter;
    /**
     * Task status sent with every request; -1 when the arguments lack it, 0 when the fragment has
     * no arguments at all.
     */
    private int mParam1;
    /**
     * Next page number to request; reset to 1 on refresh and advanced only after a non-null
     * response.
     */
    private int page = 1;
    private MyTaskActivity activity;
    /**
     * Loaded-item count at which paging stops; set to listData.size() when a page comes back empty
     * and reset to 0 on each refresh.
     */
    private int total;
    /**
     * Incremented on each refresh; every task records the value when it is created and drops its
     * result if the value has changed since.
     */
    private int generation;
    private boolean isPrepared;     // 标志位，标志已经初始化完成
    private boolean mHasLoadedOnce;

    public FragmentMyTask() {
        // Required empty public constructor
    }

    public static FragmentMyTask newInstance(Integer param1, Integer param2) {
        FragmentMyTask fragment = new FragmentMyTask();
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
            mParam1 = getArguments().getInt(ARG_PARAM1, -1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_my_task, container, false);
            initView();
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * The scroll listener set here is what drives next-page loading through onScroll and
     * onScrollStateChanged.
     */
    public void initView() {
        lv_task = ((ListView) view.findViewById(R.id.my_task_lv));
        lv_task.setOnScrollListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The request reads its company and filter values from the host's fields, so any host
        // other than MyTaskActivity fails at attach time with a RuntimeException.
        if (context instanceof MyTaskActivity) {
            activity = ((MyTaskActivity) context);
        } else {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
    }

    @Override
    protected void lazyLoad() {
        // Not a one-shot load: each call while prepared and visible restarts from page 1.
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        generation++;
        // adapter stays null until the first non-empty page arrives, so there is nothing to clear
        // before then.
        if (adapter != null) {
            adapter.clear();
        }
        new MyTaskStatusTask().execute();
    }

    @Override
    public void fuzzySearch(String inputText) {

        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        generation++;
        if (adapter != null) {
            adapter.clear();
        }
        new MyTaskStatusTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        generation++;
        if (adapter != null) {
            adapter.clear();
        }
        new MyTaskStatusTask().execute();
    }

    @Override
    public void reset() {
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        generation++;
        if (adapter != null) {
            adapter.clear();
        }
        new MyTaskStatusTask().execute();
    }

    private class MyTaskStatusTask extends AsyncTask<Void, Void, List<WorkGoal>> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * The field initializer runs when the task is constructed on the UI thread, so it records
         * the generation current at the moment the load was requested.
         */
        private final int mGeneration = generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up for the whole request and is dismissed in onPostExecute
            // even when the result is discarded.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<WorkGoal> doInBackground(Void... params) {
            try {

                // The data block carries status, salesperson and every filter from the host
                // activity.
                JSONObject obj1 = new JSONObject();
                obj1.put("status", mParam1);
                obj1.put("salesId", MainActivity.userId);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                // companyId is sent only in old-ERP mode, while companyCode and companyTypeId are
                // always sent.
                if (BaseTools.isOldErp()) {
                    obj4.put("companyId", activity.companyId);
                }
                obj4.put("companyCode", activity.companyCode);
                obj4.put("companyTypeId", activity.companyTypeId);
                obj1.put("companyBiz", obj4);

                obj1.put("fuzzyMatch", activity.fuzzyMatchStr);
                obj1.put("workGoalId", activity.workId);
                obj1.put("workGoal", activity.workGoal);
                obj1.put("workCycle", activity.workCycle);
                obj1.put("workTypeId", activity.workTypeId);
                obj1.put("dateEnd", activity.endDate);
                obj1.put("storeTag", activity.storeTag);
                obj1.put("channelTag", activity.channelTag);
                obj1.put("goalType", activity.goalType);

                JSONObject obj2 = new JSONObject();
                // Paging block: the current page number and Constants.ROW rows per page.
                obj2.put("pageno", page);
                obj2.put("pagesize", Constants.ROW);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                // The envelope sets requrl to the server query, puts data and page under bizparams
                // and puts the session values from MainActivity under sysparams.
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj2);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportWorkGoalSalesman2");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // The response text is returned directly, so this background thread waits for it
                // before parsing.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // On code 200, each element of returndata.data becomes a WorkGoal through Gson; an
                // empty array yields an empty list, which onPostExecute reads as the end of the
                // data.
                if (resultCode == 200) {  //返回结果正确
                    List<WorkGoal> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            WorkGoal workGoal = GsonUtils.gsonToBean(obj.toString(), WorkGoal.class);
                            list.add(workGoal);
                        }
                    }
                    return list;
                } else {
                    // Any other code keeps the server's resultmsg and falls through to return
                    // null.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network or JSON failures also end in null, with mResultMsg unset, so the generic
                // error toast is shown.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<WorkGoal> returnDataList) {
            // The dialog is dismissed and isLoading cleared before the staleness check, so even a
            // discarded result frees the next scroll load.
            loadingDialog.dismiss();
            isLoading = false;
            // Drops the result if the fragment is detached or a newer refresh has started; a task
            // created at generation 3 that finishes after a search raised it to 4 leaves the list
            // untouched.
            if (!isAdded() || mGeneration != generation) return;
            if (returnDataList != null) {
                // page advances on every non-null result, empty ones included.
                page++;
                // Example: pages of 10 and 4 items followed by an empty one set total to 14, so
                // the next onLoad reports that everything is loaded.
                if (returnDataList.isEmpty()) {
                    // no more pages: everything loaded so far is the total
                    total = listData.size();
                } else {
                    listData.addAll(returnDataList);
                    // The adapter wraps listData itself, so later pages only need
                    // notifyDataSetChanged.
                    if (adapter == null) {
                        adapter = new MyTaskAdapter(getActivity(), listData);
                        lv_task.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A null result means failure: the server message is shown as a long toast if
                // present, otherwise a short generic one.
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

    /**
     * totalItemCount and lastVisibleItem are inherited fields that onScroll keeps current; a load
     * starts only when the list comes to rest with its last row visible.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //下拉到空闲是，且最后一个item的数等于数据的总数时，进行更新
        if (totalItemCount == lastVisibleItem) {
            //且没有在刷新状态
            if (scrollState == SCROLL_STATE_IDLE && !isLoading) {
                // isLoading is set before onLoad so later idle events cannot start a second task;
                // onPostExecute or onLoad clears it again.
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position: with rows 10 to 14 on screen, 10 plus 5 gives 15,
        // which equals a totalItemCount of 15 when the list is at its end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    protected void onLoad() {
        // When the loaded count equals total, onLoad releases isLoading and shows the all-loaded
        // toast; otherwise it fetches the page numbered by page.
        if (listData.size() == total) {
            isLoading = false;
            BaseTools.showToast(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT);
        } else {
            new MyTaskStatusTask().execute();
        }
    }
}
