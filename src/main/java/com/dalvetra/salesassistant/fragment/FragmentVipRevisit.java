/*
 * Shows one member's revisit records in a paged list, loads the next page when scrolling stops at
 * the bottom, and lets the user add or delete records. Loading is lazy: onCreateView marks the
 * fragment prepared, and lazyLoad starts the first RevisitHistoryTask only once the fragment is
 * also visible and no load has yet succeeded. Each task sends a JSON request built from the static
 * session values on MainActivity. On success it advances the shared page counter and appends the
 * returned rows to listData, which the adapter renders. A row's delete button posts an EventBus
 * event that this fragment, registered between onStart and onStop, turns into a
 * DeleteRevisitHistoryTask. A successful delete, or result code 2 from the add screen, resets
 * page, total and the list and reloads from page 1.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.RevisitRecordAddActivity;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.Revisit;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentVipRevisit extends FragmentMyLazy implements AbsListView.OnScrollListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Stays 0 until a page comes back empty; it is then set to the number of rows already held,
     * and onLoad compares against it to stop paging.
     */
    private int total;
    /**
     * Read from the second argument in onCreate, sent in every request and passed to the add
     * screen.
     */
    private String memberId;

    /**
     * Inflated once and kept across view re-creation, so the list, adapter and listeners survive.
     */
    private View view;
    private ListView lv_revisit;
    private CommonAdapter<Revisit> mAdapter;
    /**
     * Backing list shared with the adapter; it is changed only on the main thread, and each change
     * is followed by notifyDataSetChanged.
     */
    private List<Revisit> listData = new ArrayList<>();

    private boolean isPrepared;
    /**
     * Set only after a successful load, so a failed first load lets lazyLoad try again the next
     * time it runs.
     */
    private boolean mHasLoadedOnce;

    /**
     * One-based page to request next; the background task increments it after each successful
     * response, and refreshes reset it to 1.
     */
    private int page = 1;//第1页

    /**
     * Of the two arguments, only param2 is read back, as the member id.
     */
    public static FragmentVipRevisit newInstance(String param1, String param2) {
        FragmentVipRevisit fragment = new FragmentVipRevisit();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentVipRevisit() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            memberId = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A cached view may still be attached to its previous container; removing it first avoids
        // the exception Android throws when a view that already has a parent is added again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_vip_revisit,container,false);
            initView();
        }
        // Setting the flag here lets lazyLoad run on the first creation and on re-creation, while
        // mHasLoadedOnce stops a repeat load after a success.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_revisit = (ListView) view.findViewById(R.id.vip_revisit_lv);
        Button btn_add = (Button) view.findViewById(R.id.vip_revisit_btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), RevisitRecordAddActivity.class);
                it.putExtra("memberId", memberId);
                // Uses request code 0; onActivityResult does not check the request code and
                // refreshes only on result code 2.
                startActivityForResult(it, 0);
            }
        });

        //设置监听
        lv_revisit.setOnScrollListener(this);

        // The adapter wraps listData itself, so changing that list and then calling
        // notifyDataSetChanged is how the rows update.
        mAdapter = new CommonAdapter<Revisit>(getActivity(), listData, R.layout.item_vip_revisit) {
            @Override
            public void convert(final ViewHolder viewHolder, Revisit revisit) {
                viewHolder.setText(R.id.item_revisit_tv_name, revisit.getVisitUserName());
                viewHolder.setText(R.id.item_revisit_tv_date, revisit.getBusinessDate());
                viewHolder.setText(R.id.item_revisit_tv_way, revisit.getVisitWayName());
                viewHolder.setText(R.id.item_revisit_tv_content, revisit.getVisitDesc());
                viewHolder.setText(R.id.item_revisit_tv_opinion, revisit.getCustSuggest());

                // The listener is set again each time a row is bound, replacing the one left on a
                // recycled row, so it posts that row's current position.
                Button btn_del = (Button) viewHolder.getView(R.id.item_revisit_btn_del);
                btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Code 40 marks a delete request and carries the row position;
                        // onMessageEvent receives it on the main thread.
                        EventBus.getDefault().post(new MessageEvent(40, viewHolder.getPosition()));
                    }
                });
            }
        };

        lv_revisit.setAdapter(mAdapter);
    }


    @Override
    protected void lazyLoad() {
        // All three conditions must hold: the view is built, the fragment is visible, and no load
        // has succeeded yet.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }

        new RevisitHistoryTask().execute();
    }

    /**
     * 当滑动状态发生改变时执行此函数
     *
     * @param view
     * @param scrollState 名为 scrollState 的int型参数，表示当前的滑动状态
     *                    SCROLL_STATE_FLING = 2;
     *                    SCROLL_STATE_IDLE = 0;
     *                    SCROLL_STATE_TOUCH_SCROLL = 1;
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs only when scrolling stops with the last row in view. For example, first visible 5
        // plus 5 visible rows gives lastVisibleItem 10; that equals a totalItemCount of 10, so the
        // next page loads. The isLoading check blocks a second request until the current one
        // finishes.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }


    /**
     * 滑动时执行此函数
     *
     * @param view
     * @param firstVisibleItem:第一个可见项索引号
     * @param visibleItemCount：可见项数目
     * @param totalItemCount：全部条目数目
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        //将可见条目个数加上首个可见view的position就可以得到最后一个可见view的position了
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }


    /**
     * 加载下一页数据；全部数据已加载完时只给出提示。
     */
    protected void onLoad() {
        // For example, 20 rows are loaded and page 3 comes back empty, which sets total to 20. The
        // next scroll finds 20 == 20 and only shows the toast. An empty list with total 0 also
        // counts as fully loaded.
        if (listData.size() == total) {
            // No task runs on this branch, so the flag must be cleared here or paging would stay
            // blocked.
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new RevisitHistoryTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded from page 1 so its rows match the server again.
        if (resultCode == 2) {
            page = 1;
            total = 0;
            // The list is cleared only once the adapter exists, that is, after the view has been
            // built.
            if (mAdapter != null) {
                listData.clear();
                mAdapter.notifyDataSetChanged();
            }
            new RevisitHistoryTask().execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because registration lasts only from onStart to onStop, delete events posted while the
        // fragment is stopped are not handled by it.
        EventBus.getDefault().register(this);
    }

    @Override public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Events with other codes are ignored.
        if (messageEvent.getCode() == 40) {
            int pos = messageEvent.getIndex();
            new DeleteRevisitHistoryTask().execute(pos);
        }
    }


    /**
     * 获取会员回访记录
     */
    private class RevisitHistoryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Rows gathered on the background thread; they are merged into listData only in
         * onPostExecute, so the background thread never touches the adapter's list.
         */
        private List<Revisit> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // The dialog cannot be dismissed by touching outside it; onPostExecute dismisses it
            // whatever the result.
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);

                JSONObject memberBiz = new JSONObject();
                memberBiz.put("memberId", memberId);
                data.put("memberBiz", memberBiz);

                JSONObject pageParams = new JSONObject();
                // The page number is read here, and Constants.ROW sets the rows per page.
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
                jsonObject.put("requrl", "memberVisit/reportBillHeadList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // A blocking POST made on the background thread. Any exception from it or from
                // parsing falls to the catch and returns false with no message, which leads to the
                // generic error toast.
                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // The page advances only on success, so a failed request retries the same page
                    // next time.
                    page++;
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            Revisit revisit = GsonUtils.gsonToBean(item.toString(), Revisit.class);
                            mRows.add(revisit);
                        }
                    } else {
                        // An empty page marks the end: total is set to the rows already shown, and
                        // the task still succeeds with nothing to add.
                        total = listData.size();
                    }
                    return true;
                } else {
                    // A reply other than 200 keeps the server's message for onPostExecute to show.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            // The flag is cleared whatever the outcome, so scrolling can trigger another load.
            isLoading = false;
            // Results are dropped once the fragment is detached, because the UI updates and toasts
            // need its activity.
            if (isAdded()) {
                if(success) {
                    listData.addAll(mRows);
                    // Set here only, on success, so lazyLoad stops starting new loads.
                    mHasLoadedOnce = true;
                    mAdapter.notifyDataSetChanged();
                } else if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(),"请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(),mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * 删除回访记录
     */
    private class DeleteRevisitHistoryTask extends AsyncTask<Integer, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The row position carried by the delete event's index.
            int position = params[0];
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                JSONObject head = new JSONObject();
                // position indexes listData as it was when the event was posted, so the list must
                // not be reordered in between.
                head.put("id", listData.get(position).getId());
                data.put("head", head);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);

                JSONObject memberBiz = new JSONObject();
                memberBiz.put("memberId", memberId);
                data.put("memberBiz", memberBiz);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                // Unlike the list request, no page block is sent with a delete.
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "memberVisit/deleteBill");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            // The same isLoading flag that paging uses is cleared here as well.
            isLoading = false;
            if (isAdded()) {
                if(success) {
                    // Once the server confirms with resultcode 200 its pages have shifted by one, so
                    // paging restarts from page 1 with an emptied list.
                    page = 1;
                    total = 0;
                    listData.clear();
                    mAdapter.notifyDataSetChanged();
                    // This reload shows its own dialog and refills the list from page 1.
                    new RevisitHistoryTask().execute();
                } else if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(),"请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(),mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
