/*
 * Shows a paged list of notices whose read status matches readTag for the current user, loading
 * further pages as the user scrolls to the bottom. lazyLoad resets the paging state and starts
 * ReadStatusTask for page 1. A bottom scroll at rest calls onLoad for the next page, and returning
 * from a read notice when readTag is 0 triggers a fresh reload. Each reset bumps loadGeneration,
 * and a task whose captured generation no longer matches drops its rows. Rows go into listData,
 * which the adapter is built on.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.MessageDetailActivity;
import com.dalvetra.salesassistant.adapter.ReadAdapter;
import com.dalvetra.salesassistant.domain.MsgRead;
import com.dalvetra.salesassistant.domain.Notice;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公告阅读状态列表
 */
public class FragmentRead extends FragmentMyLazy implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Bundle key that holds the read-status filter read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private boolean isPrepared;
    private View view;
    private ListView lv_read;
    private ReadAdapter adapter;
    /**
     * Number of the next page to request. It starts at 1 and advances after each successful reply.
     */
    private int page = 1;
    private Integer readTag;
    /**
     * Size of the complete list once known. It is 0 after a reset and is set only when an empty
     * page arrives.
     */
    private int total;
    /**
     * Incremented by every reset. Tasks capture it when created, and results from an older
     * generation are dropped. For example, a page-2 request started at generation 3 is ignored if
     * a reload moves the counter to 4.
     */
    private int loadGeneration;
    private List<Notice> listData = new ArrayList<>();

    /**
     * Both arguments must be non-null, because putInt unboxes them.
     */
    public static FragmentRead newInstance(Integer param1, Integer param2) {
        FragmentRead fragment = new FragmentRead();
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
            // Falls back to -1 when the bundle lacks the key.
            readTag = getArguments().getInt(ARG_PARAM1, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its old parent before being returned, since a view can
        // have only one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_read, container, false);
            initView();
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * Registers this fragment for both taps and scrolling on the list.
     */
    public void initView(){
        lv_read = (ListView) view.findViewById(R.id.read_lv);
        lv_read.setOnItemClickListener(this);
        lv_read.setOnScrollListener(this);
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        // Resets paging to the first page and marks the total as unknown. It bumps the generation
        // so a load already in flight is ignored, and asks the adapter to clear its rows.
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null){
            adapter.clear();
        }
        new ReadStatusTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Request code 0 sends the detail screen's answer back to onActivityResult.
        Notice notice = (Notice) lv_read.getItemAtPosition(position);
        Intent it = new Intent(getActivity(), MessageDetailActivity.class);
        it.putExtra("notice", notice);
        it.putExtra("readTag", readTag);
        startActivityForResult(it, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reload only applies when the detail screen returns result code 1 with isRead set and
        // readTag is 0. It then posts a MsgRead event and restarts from page 1 with the same reset
        // steps as lazyLoad.
        if (resultCode == 1 && readTag == 0){
            boolean isRead = data.getBooleanExtra("isRead", false);
            if (isRead && isPrepared && isVisible) {
                EventBus.getDefault().post(new MsgRead(1, 1));
                page = 1;
                total = 0;
                loadGeneration++;
                if (adapter != null){
                    adapter.clear();
                }
                new ReadStatusTask().execute();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The last visible position equals the item count only when the list is scrolled to its
        // end. For example, first 5 and visible 10 give 15, and a total of 15 means the bottom is
        // reached. Setting isLoading first keeps repeated idle events from starting a second load.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        // The parameter shadows the inherited field, so the field is qualified explicitly.
        FragmentRead.this.totalItemCount = totalItemCount;
    }

    protected void onLoad() {
        // 数据已全部加载时只提示，否则加载下一页
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new ReadStatusTask().execute();
        }
    }

    // 网络请求
    private class ReadStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds only this page's rows until onPostExecute appends them on the main thread.
         */
        private List<Notice> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * The initializer runs when the task is constructed on the main thread, so it records the
         * generation current at the start of the load.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                // The page number is read when the background work runs and sent with the fixed
                // page size from Constants.ROW.
                dataObj.put("readTag", readTag);
                dataObj.put("readUserId", MainActivity.userId);
                dataObj.put("reportCode","FromAndroid");

                // 分页数据
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                // 系统参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);
                bizParams.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "notice/reportNoticeReadDetail");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200){
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // A non-empty page is collected in mRows and appended to listData in
                    // onPostExecute; the adapter shares that list, so notifyDataSetChanged is enough
                    // to show new rows.
                    if (jsonArray != null && jsonArray.length() != 0){
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            // 公告的billId、billType
                            String billId = obj.getString("billId");
                            String billType = obj.getString("billType");
                            // 公告标题、发送人、发布时间等
                            String title = obj.getString("title");
                            String createrName = obj.getString("createrName");
                            long createTime = obj.getLong("createTime");
                            // createTime is epoch milliseconds, converted to display text before
                            // it is stored in the Notice.
                            Notice notice = new Notice(title, createrName, FormatUtils.formatMillisecondDateTime(createTime));
                            notice.setBillId(billId);
                            notice.setBillType(billType);
                            mRows.add(notice);
                        }
                    }
                    return true;
                }else {
                    mResultMsg = json.getString("resultmsg");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs before the generation check, so stale or detached results still close their
            // dialog and allow the next scroll load.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer reload has replaced is dropped.
            if(!isAdded() || generation != loadGeneration)
                return;
            if (success){
                // The page advances even on an empty reply. The empty page also fixes total at the
                // current size, so the next onLoad stops requesting.
                page++;
                if (mRows.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mRows);
                // The first successful load builds the adapter over listData and sets the
                // empty-data view. Later loads only notify the adapter.
                if (adapter == null){
                    adapter = new ReadAdapter(getActivity(), listData);
                    lv_read.setAdapter(adapter);
                    // 设置空数据视图显示
                    lv_read.setEmptyView(view.findViewById(android.R.id.empty));
                }else {
                    adapter.notifyDataSetChanged();
                }
            }else {
                // With no server message, a short generic toast is shown; otherwise the server
                // text is shown for longer.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
