/*
 * Shows a full-screen dialog with a tree of categories loaded from the server and posts the chosen
 * ones over EventBus with TYPE_HELP_CODE. CompanyInfoTask, started once from initView, shows the
 * progress bar and parses each reply element into a Category in listData. On success, setData
 * turns that list into CategoryBean nodes for a SimpleTreeAdapter. The confirm button runs
 * sendMultiData, which joins every checked category into three comma-separated strings; sendData
 * and onItemClick each post a single category. The cancel button dismisses without posting.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SimpleTreeAdapter;
import com.dalvetra.salesassistant.domain.Category;
import com.dalvetra.salesassistant.domain.CategoryBean;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.tree.Node;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择类别
 */
public class FragmentHelpType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Null until setData succeeds; sendMultiData checks for that before reading checked nodes.
     */
    private SimpleTreeAdapter<CategoryBean> mAdapter;
    private View view;
    private ListView lv_help;
    private ProgressBar mProgressBar;

    /**
     * Filled on the background thread in server order. This order, not the tree's, decides the
     * order of values in sendMultiData's output, and sendData and sendMultiData search it to map a
     * node id back to its code and name.
     */
    private List<Category> listData = new ArrayList<>();

    public FragmentHelpType() {
        // Required empty public constructor
    }

    public static FragmentHelpType newInstance(String param1, String param2) {
        FragmentHelpType fragment = new FragmentHelpType();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Detaches a cached view from its old parent before reuse. The request in initView runs
        // only on first inflation.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null)
                parent.removeView(view);

        }else{
            view = inflater.inflate(R.layout.fragment_help_type,container,false);
            initView();
        }
        return view;
    }

    private void initView() {
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        Button btn_confirm = (Button) view.findViewById(R.id.help_btn_confirm);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        mProgressBar = (ProgressBar) view.findViewById(R.id.add_comment_progress_bar);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMultiData();
            }
        });
        new CompanyInfoTask().execute();
    }

    /**
     * 获取类别信息
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the bar is visible for the whole load;
            // onPostExecute hides it whether or not the load succeeded.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "category/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                // Only resultcode 200 parses the data. Any other code keeps resultmsg for a long
                // toast, and any exception returns false with a null message and the generic short
                // toast.
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Each element is re-serialized and mapped by GsonUtils onto Category. If
                        // mapping throws, the loop ends in the catch, leaving earlier categories
                        // in listData while none are shown.
                        Category category = GsonUtils.gsonToBean(obj.toString(), Category.class);
                        listData.add(category);
                    }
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
            // Hidden before the isAdded check, so the bar is turned off even when the dialog has
            // already been closed.
            mProgressBar.setVisibility(View.GONE);
            if(isAdded()){
                if (success) {
                    setData();
                } else {
                    if(TextUtils.isEmpty(mResultMsg))
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    else
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the same {id, categoryCode, name} shape as sendData, so a receiver of
        // TYPE_HELP_CODE reads a single pick the same way either way.
        Category category = (Category) parent.getItemAtPosition(position);
        String id1 = category.getId();
        String categoryCode = category.getCategoryCode();
        String name = category.getName();
        String[] arrays = new String[]{id1, categoryCode, name};
        EventBus.getDefault().post(new MessageEvent(Constants.TYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this, 2);
    }

    private void setData() {
        try {
            // Keeps only id, parentId and name for the tree. categoryCode stays in listData and is
            // looked up again by id when sending.
            List<CategoryBean> mDatas = new ArrayList<>();
            for(Category category : listData){
                String id = category.getId();
                String name = category.getName();
                String parentId = category.getParentId();
                mDatas.add(new CategoryBean(id, parentId, name));
            }
            mAdapter = new SimpleTreeAdapter<>(lv_help, getActivity(), mDatas, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lv_help.setAdapter(mAdapter);
    }

    /**
     * Finds the category whose id matches the node and posts it as TYPE_HELP_CODE; if none matches,
     * nothing is posted and the dialog stays open.
     */
    private void sendData(Node node) {
        for(Category category : listData){
            String id1 = category.getId();
            // Matching is by id, and the break means only the first category with that id in
            // listData is posted.
            if(!id1.equals(node.getId()))
                continue;
            String categoryCode = category.getCategoryCode();
            String name = category.getName();
            String[] arrays = new String[]{id1, categoryCode, name};
            EventBus.getDefault().post(new MessageEvent(Constants.TYPE_HELP_CODE, arrays));
            dismiss();
            break;
        }
    }

    private void sendMultiData() {
        // With nothing loaded or no tree built, confirm closes the dialog without posting any
        // event.
        if(mAdapter == null || listData.isEmpty()){
            dismiss();
            return;
        }
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        StringBuilder sb3 = new StringBuilder();
        for(Category category : listData){
            String id1 = category.getId();
            // Each category is compared with every node, so the work grows as categories times
            // nodes. A category whose id matches two checked nodes is appended twice.
            for(Node node : mAdapter.getAllNodes()){
                if(id1.equals(node.getId()) && node.isChecked()){
                    String categoryCode = category.getCategoryCode();
                    String name = category.getName();
                    // Every value is followed by a comma. Two checked categories with ids 5 and 7,
                    // codes "01" and "02" and names "X" and "Y" give {"5,7,", "01,02,", "X,Y,"}.
                    sb1.append(id1).append(",");
                    sb2.append(categoryCode).append(",");
                    sb3.append(name).append(",");
                }
            }
        }
        String[] arrays = new String[]{sb1.toString(), sb2.toString(), sb3.toString()};
        // When nothing is checked, three empty strings are still posted under TYPE_HELP_CODE
        // before the dialog closes.
        EventBus.getDefault().post(new MessageEvent(Constants.TYPE_HELP_CODE, arrays));
        dismiss();
    }
}
