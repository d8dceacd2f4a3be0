/*
 * Shows a paged list of bills awaiting approval, lets the user tick bills and approves or rejects
 * the ticked ones in one batch request. Loads start from lazyLoad, the search and reset callbacks,
 * the scroll-to-bottom handler and a successful batch; each runs AuditInfoTask, which posts a JSON
 * envelope and appends the returned page to listData. Selection lives in AuditAdapter's shared
 * position-to-boolean map, with checkNum as the running count of ticked rows. The pass and reject
 * buttons open a comment dialog; its text, or an AuditCenter object, arrives over EventBus and
 * starts ChangeAuditStatusTask, which sends the ticked bills and on success reloads from page 1.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AuditCenterActivity;
import com.dalvetra.salesassistant.adapter.AuditAdapter;
import com.dalvetra.salesassistant.domain.Audit;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.MsgRead;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.InputDialog;
import com.dalvetra.salesassistant.widget.InputDialogAudit;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAudit extends FragmentMyLazy implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        View.OnClickListener {

    /**
     * Search text from fuzzySearch, sent as the billId filter of every list request; lazyLoad sets
     * it back to null.
     */
    private String inputText;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Taken from ARG_PARAM1 (-1 when absent) and handed to the AuditAdapter constructor.
     */
    private int currentPageIndex;

    private View view;
    private ListView lv_audit;
    private TextView tv_selected;
    private List<Audit> listData = new ArrayList<>();
    /**
     * Row count at which loading stops: set to listData.size() once a page comes back empty, and
     * set to 0 whenever a page-1 load starts.
     */
    private int total;
    /**
     * Incremented by each page-1 load; a list response is applied only if it carries the current
     * value.
     */
    private int loadGeneration;
    private boolean isPrepared;//页面初始化完成的标记
    private AuditCenterActivity activity;
    /**
     * When 2, the createUserId, billType and approveType filters go into the list request;
     * conditionSearch sets 2, reset sets 0, lazyLoad copies the activity's value.
     */
    private int tag;
    private String createUserId;
    private String billType;
    private String approveType;
    private AuditAdapter adapter;
    private int page=1;
    /**
     * Number of ticked rows, kept in step with the adapter's selection map by the select-all box,
     * item clicks and every reload.
     */
    private int checkNum;
    /**
     * Set by checkApproveType when the first ticked bill has approveType 1; chooses the pass
     * dialog and adds freeApproveTag to the batch request.
     */
    private boolean isAllFreeApprove;
    /**
     * 1 for pass and -1 for reject, set before the comment dialog opens and read later by
     * ChangeAuditStatusTask.
     */
    private int approveTag;

    public FragmentAudit() {
        // Required empty public constructor
    }

    /**
     * Both values go into the arguments bundle; onCreate reads the first into currentPageIndex.
     */
    public static FragmentAudit newInstance(Integer param1, Integer param2) {
        FragmentAudit fragment = new FragmentAudit();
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
            currentPageIndex = getArguments().getInt(ARG_PARAM1, -1);
        }
    }

    /**
     * Registering here and unregistering in onStop means the dialog text and AuditCenter events
     * reach this fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        //注册事件总线
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Fails at once unless the host is AuditCenterActivity, because lazyLoad reads its tag,
     * salesId, billType and approveType fields.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuditCenterActivity) {
            activity=(AuditCenterActivity)context;
        } else {
            throw new RuntimeException(context.toString()
                    + "CastClassExeception...");
        }
    }

    /**
     * The inflated view is kept across calls; a kept view is detached from its old parent first,
     * since a View can have only one parent.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //判断布局是否为空
        if (view!=null){
            //避免重复添加view
            ViewGroup parent=(ViewGroup)view.getParent();
            if (parent!=null){
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_audit, container, false);
            initView();
        }
        //初始化完成标记
        isPrepared = true;
        //数据懒加载
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_audit= (ListView) view.findViewById(R.id.audit_lv);
        tv_selected= (TextView) view.findViewById(R.id.audit_tv_selected);
        CheckBox cb_selected= (CheckBox) view.findViewById(R.id.audit_cb_select_all);
        Button btn_pass= (Button) view.findViewById(R.id.audit_btn_pass);
        Button btn_reject= (Button) view.findViewById(R.id.audit_btn_reject);
        //设置监听
        btn_pass.setOnClickListener(this);
        btn_reject.setOnClickListener(this);
        lv_audit.setOnItemClickListener(this);
        lv_audit.setOnScrollListener(this);
        //全选监听事件
        cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < listData.size(); i++) {
                    AuditAdapter.getSelectStateData().put(i,isChecked);
                }
                if (isChecked) {
                    checkNum=listData.size();
                } else {
                    checkNum=0;
                }
                dataChanged();
            }
        });
    }



    /**
     * Starts a fresh first-page query with the search text cleared and the filters copied from the
     * host activity; the selection counter is reset only when an adapter already exists.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        } else {
            page=1;
            if (adapter!=null) {
                adapter.clear();
                checkNum=0;
                tv_selected.setText("0");
            }
            inputText=null;
            tag=activity.tag;
            //从activity获取数据，请求接口
            createUserId=activity.salesId;
            billType=activity.billType;
            approveType=activity.approveType;
            new AuditInfoTask().execute();
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audit_btn_pass:
                // Pressing pass with nothing ticked only shows a prompt; with ticked rows,
                // checkApproveType must return false before any dialog opens.
                if (checkNum==0){//单据数量为0提示选择
                    BaseTools.showToast(getActivity(), getString(R.string.audit_select_prompt), Toast.LENGTH_SHORT);
                } else {//审核
                    if (!checkApproveType()){
                        approveTag=1;
                        // isAllFreeApprove was just recomputed by checkApproveType, so the dialog
                        // type follows the current selection.
                        if (isAllFreeApprove) {
                            //输入审批意见后点击"确定"回调上个页面显示批量按钮
                            InputDialogAudit inputDialog = InputDialogAudit.newInstance(getString(R.string.audit_suggest));
                            //显示dialog
                            inputDialog.show(getActivity().getSupportFragmentManager(), "InputDialog");
                        } else {
                            InputDialog inputDialog = InputDialog.newInstance(getString(R.string.audit_suggest));
                            //显示dialog
                            inputDialog.show(getActivity().getSupportFragmentManager(), "InputDialog");
                        }
                    }
                }
                break;
            case R.id.audit_btn_reject:
                if (checkNum==0){//单据数量为0提示选择
                    BaseTools.showToast(getActivity(), getString(R.string.audit_select_prompt), Toast.LENGTH_SHORT);
                } else {//审核
                    if (!checkApproveType()){
                        // Reject always uses InputDialog; its confirmed text comes back through
                        // onMessageEvent.
                        approveTag=-1;
                        //输入审批意见后点击"确定"回调上个页面显示批量按钮
                        InputDialog inputDialog = InputDialog.newInstance(getString(R.string.audit_suggest));
                        //显示dialog
                        inputDialog.show(getActivity().getSupportFragmentManager(), "InputDialog");
                    }
                }
                break;
        }
    }

    //判断选择的单据类型，如果一个【自由审批】，或者一个【流程审批】，可以操作。否则给提示
    private boolean checkApproveType(){
        List<Integer> types=new ArrayList<>();
        HashMap<Integer,Boolean> selectStateData=AuditAdapter.getSelectStateData();
        Iterator<Map.Entry<Integer,Boolean>> iterator=selectStateData.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Integer, Boolean> next=iterator.next();
            int pos=next.getKey();
            Boolean value=next.getValue();
            if (value) {
                //被选择的listData
                int approveType=listData.get(pos).getApproveType();
                types.add(approveType);
            }
        }
        // Compares every pair (i, j>i) of collected types; a single differing pair is enough to
        // reject the selection.
        for (int i = 0; i < types.size(); i++) {
            int type=types.get(i);
            for (int j = (types.size()-1); j >i; j--) {
                if (type!=types.get(j)){
                    //不能同时操作两个不同的类型
                    BaseTools.showToastCenter(getActivity(),"审批类型【流程审批】和【自由审批】不能同时进行操作！",Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }
        if (!(types.size()==0)) {
            int type=types.get(0);
            if (type==1) {
                isAllFreeApprove = true;
            } else {
                isAllFreeApprove = false;
            }
        }
        return false;
    }

    //EventBus订阅审核通过onMessageEvent接收到inputText，进行网络请求，并刷新页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String inputText){
        if (!TextUtils.isEmpty(inputText)) {
            //请求网络，审核操作
            new ChangeAuditStatusTask(null).execute(inputText);
        }
    }

    //EventBus订阅审核中心信息onAuditCenterEvent接收到AuditCenter信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter){
        new ChangeAuditStatusTask(auditCenter).execute();
    }

    //修改审批状态接口
    private class ChangeAuditStatusTask extends AsyncTask<String,Void,Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private AuditCenter auditCenter;

        public ChangeAuditStatusTask(AuditCenter auditCenter) {
            this.auditCenter = auditCenter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //加载进度条
            loadingDialog=new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1=new JSONObject();
                obj1.put("reportCode","FromAndroid");
                // Without an AuditCenter the request uses the pass/reject flag and dialog text;
                // with one, auditTag 0 sends approveTag with its opinion, and any other auditTag
                // sends approveTag 2 plus the auditor id under two keys.
                if (auditCenter==null) {
                    obj1.put("approveTag", approveTag);//通过 1，驳回 -1
                    obj1.put("suggest", params[0]);
                    if (isAllFreeApprove){//仅自由审批需要加这个字段
                        obj1.put("freeApproveTag", 1);
                    }
                } else {
                    //审核中心过来的数据，需要根据传来的auditTag判断【自由审批】和【流程审批】
                    if (auditCenter.getAuditTag()==0){//流程审批
                        obj1.put("approveTag",approveTag);
                        obj1.put("suggest",auditCenter.getOpinion());
                        obj1.put("freeApproveTag", 1);
                    } else {//自由审批
                        obj1.put("approveTag",2);
                        obj1.put("freeApproveTag", 1);//自由审批的接口，需要有这个字段
                        obj1.put("freeApproveUserId",auditCenter.getAuditorId());//接口里是这个字段
                        obj1.put("freeApproeUserId",auditCenter.getAuditorId());
                    }
                }
                // Each ticked position becomes one {kk: billType, vv: billId} entry, so selection
                // positions must still index listData when this runs.
                JSONArray jsons=new JSONArray();
                Iterator<Map.Entry<Integer,Boolean>> iterator=AuditAdapter.getSelectStateData().entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<Integer, Boolean> next=iterator.next();
                    int pos=next.getKey();
                    Boolean value=next.getValue();
                    if (value) {
                        JSONObject obj=new JSONObject();
                        obj.put("kk",listData.get(pos).getBillType());
                        obj.put("vv",listData.get(pos).getBillId());
                        jsons.put(obj);
                    }
                }
                obj1.put("billIds",jsons);
                // Envelope shared with AuditInfoTask: requrl names the endpoint, bizparams carries
                // the payload and sysparams the session values from MainActivity.
                JSONObject obj3=new JSONObject();
                obj3.put("gsdm",MainActivity.gsdm);
                obj3.put("platform","003");
                obj3.put("token",MainActivity.token);
                obj3.put("userid",MainActivity.userId);
                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","billApprove/approveBatch");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);
                String response= OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json=new JSONObject(response);
                if (json.getInt("resultcode")==200){
                    return true;
                } else {
                    mResultMsg=json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            //解决fragment与Activity关联，导致getActivity为null的问题
            if (isAdded()) {
                if (success) {//请求成功
                    //通知处理完毕
                    EventBus.getDefault().post(new MsgRead(3, checkNum));
                    page=1;
                    if (adapter!=null) {
                        adapter.clear();
                    }
                    checkNum=0;
                    tv_selected.setText("0");
                    // Reloads from page 1 so the processed bills drop out of the unapproved list.
                    new AuditInfoTask().execute();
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

    //listData的 Item点击
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AuditAdapter.ViewHolder mViewHolder = (AuditAdapter.ViewHolder) view.getTag();
        //利用holder重新加载布局，系统会将新的复用项和CheckBox状态设置为同一个选择框状态
        mViewHolder.cb.toggle();
        //存入历史记录
        AuditAdapter.getSelectStateData().put(position, mViewHolder.cb.isChecked());
        if (mViewHolder.cb.isChecked()) {
            checkNum++;
        } else {
            checkNum--;
        }
        tv_selected.setText(""+checkNum);
    }

    //设置数据后，刷新界面
    private void dataChanged() {
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        tv_selected.setText(""+checkNum);
    }

    //listView滚动监听器
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // onScroll has stored the last visible index; when it equals the item count and scrolling
        // has stopped, the list is at its end, e.g. first 10 + visible 10 = 20 of 20 items.
        // isLoading stops a second load until the running one finishes.
        if (totalItemCount == lastVisibleItem && scrollState ==SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                //执行加载
                onLoad();
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem=firstVisibleItem+visibleItemCount;
        this.totalItemCount=totalItemCount;
    }

    //加载更多
    protected void onLoad() {
        if (listData.size() ==total){
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            //加载下一页
            new AuditInfoTask().execute();
        }
    }

    //接口回调fuzzySearch接收到接口搜索回传的信息
    @Override
    public void fuzzySearch(String fuzzyStr) {
        page=1;
        if (adapter!=null) {
            adapter.clear();
        }
        inputText=fuzzyStr;
        checkNum=0;
        tv_selected.setText("0");
        new AuditInfoTask().execute();
    }

    //接口回调，筛选高级搜索的条件进行请求
    @Override
    public void conditionSearch(Map<String, String> value) {
        //防止崩溃
        if (!isPrepared || !isVisible) {
            return;
        } else {
            page=1;
            tag=2;
            if (adapter!=null) {
                adapter.clear();
            }
            checkNum=0;
            tv_selected.setText("0");
            createUserId=value.get("createUserId");
            billType=value.get("billType");
            approveType=value.get("approveType");
            new AuditInfoTask().execute();
        }
    }

    //高级搜索重置
    @Override
    public void reset() {
        //防止崩溃
        if (!isPrepared || !isVisible) {
            return;
        } else {
            page=1;
            tag=0;
            if (adapter!=null) {
                adapter.clear();
            }
            checkNum=0;
            tv_selected.setText("0");
            approveType=null;
            billType=null;
            createUserId=null;
            new AuditInfoTask().execute();
        }
    }


    //加载数据
    private class AuditInfoTask extends AsyncTask<Void,Void,Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Rows of this page only; they join listData in onPostExecute, keeping the background
         * thread off the list the adapter shows.
         */
        private List<Audit> pageData = new ArrayList<>();
        private int generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //加载进度条
            loadingDialog=new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            // A load from page 1 starts a new query; the answers of older loads are then dropped.
            if (page==1) {
                total=0;
                loadGeneration++;
            }
            generation=loadGeneration;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1=new JSONObject();
                obj1.put("reportCode","FromAndroid");
                obj1.put("approveStatus",0);
                obj1.put("billId",inputText);
                if (tag==2){
                    obj1.put("createUserId",createUserId);
                    obj1.put("billType",billType);
                    obj1.put("approveType",approveType);
                }
                JSONObject obj2=new JSONObject();
                obj2.put("pageno",page);
                obj2.put("pagesize",Constants.ROW);
                JSONObject obj3=new JSONObject();
                obj3.put("gsdm",MainActivity.gsdm);
                obj3.put("platform","003");
                obj3.put("token",MainActivity.token);
                obj3.put("userid",MainActivity.userId);
                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);
                obj0.put("page",obj2);
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","billApprove/reportUnApproveDetail");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);
                String response= OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json=new JSONObject(response);
                if (json.getInt("resultcode")==200){
                    JSONArray jsonArray=json.getJSONObject("returndata").getJSONArray("data");
                    //避免最后一页空指针
                    if (jsonArray==null || jsonArray.length()==0) {
                        return true;
                    }
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        JSONObject obj=jsonArray.getJSONObject(i1);
                        Audit audit= GsonUtils.gsonToBean(obj.toString(),Audit.class);
                        pageData.add(audit);
                    }
                } else {
                    mResultMsg=json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            // Cleared before the generation check so a dropped answer still frees the scroll
            // handler for new loads.
            isLoading=false;
            //解决fragment与Activity关联，导致getActivity为null的问题
            if (isAdded() && generation==loadGeneration) {
                if (success) {//请求成功
                    //成功跳到下一页
                    page++;
                    if (pageData.isEmpty()) {
                        total=listData.size();
                    }
                    listData.addAll(pageData);
                    if (listData.size()==0) {
                        BaseTools.showToast(getActivity(), "无数据", Toast.LENGTH_SHORT);
                    }
                    //去重
                    for (int i = 0; i < listData.size(); i++) {
                        for (int j = (listData.size()-1); j >i; j--) {
                            if (listData.get(i).getBillId().equals(listData.get(j).getBillId())) {
                                listData.remove(j);
                            }
                        }
                    }
                    // 第一次进入时创建Adapter，否则更新Adapter
                    if (adapter==null) {
                        adapter=new AuditAdapter(getActivity(),listData,currentPageIndex);
                        lv_audit.setAdapter(adapter);
                    } else {
                       adapter.notifyDataSetChanged();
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
