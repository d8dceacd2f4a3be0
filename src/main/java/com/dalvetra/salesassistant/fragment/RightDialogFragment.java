/*
 * Shows a right-hand dialog of warehouse types loaded from the dictionary service, lets the user
 * tick several, and posts the picks on the EventBus. newInstance stores the previously shown names
 * in the arguments, and onCreate copies them into lastChoice. onCreateView inflates once and
 * starts WarehouseTypeTask, whose onPostExecute pre-ticks options whose names match and swaps the
 * results into listData, the list the adapter draws. Row taps flip the selected flag on those same
 * HelpOption objects, and confirm reads the flags back from listData to build comma-joined id and
 * name strings.
 */
package com.dalvetra.salesassistant.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从右侧滑出的仓库类型多选框，确定后以事件14发出{id串, 名称串, 名称串}
 */
public class RightDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys shared by newInstance when writing the arguments and onCreate when reading them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Kept across onCreateView calls so the inflated layout and the list it already loaded survive
     * re-creation of the fragment's view.
     */
    private View view;
    /**
     * The same list instance is given to the adapter, so it is refilled in place with clear and
     * addAll rather than reassigned; sendMultiData reads the selection flags from it.
     */
    private List<HelpOption> listData = new ArrayList<>();
    private CommonAdapter<HelpOption> mAdapter;

    /** 上次选择的仓库类型名称，逗号分隔 */
    private String lastChoice;

    public RightDialogFragment() {
        // Required empty public constructor
    }

    /**
     * @param param1 公司代码（仓库类型是集团字典，查询不用它）
     * @param param2 当前显示的仓库类型名称，用于勾选上次的选择
     */
    public static RightDialogFragment newInstance(String param1, String param2) {
        RightDialogFragment fragment = new RightDialogFragment();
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
            lastChoice = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is detached from its old parent before being returned,
        // because a View can have only one parent; only the first call inflates, wires listeners
        // and starts the request, so the list is not fetched again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    /**
     * Needs view to be inflated already, and builds mAdapter before the task starts because
     * onPostExecute calls mAdapter.notifyDataSetChanged.
     */
    private void initView() {
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        Button btn_confirm = (Button) view.findViewById(R.id.help_btn_confirm);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);

        btn_confirm.setVisibility(View.VISIBLE);

        // Each row shows the option name and a checkbox set from isSelected, so the checkbox
        // reflects the model flag on every redraw rather than keeping its own state.
        mAdapter = new CommonAdapter<HelpOption>(getActivity(), listData, R.layout.item_cust_multi_choice_help) {
            @Override
            public void convert(ViewHolder viewHolder, HelpOption helpOption) {
                viewHolder.setText(R.id.item_installment_tv_name, helpOption.getName());
                CheckBox cb_choice = viewHolder.getView(R.id.item_audit_cb_select);
                cb_choice.setChecked(helpOption.isSelected());
            }
        };
        lv_help.setAdapter(mAdapter);
        lv_help.setOnItemClickListener(this);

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
        // Runs the dictionary request off the main thread; the list stays empty until it finishes.
        new WarehouseTypeTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item is the same HelpOption object held in listData, so flipping its flag
        // here is what sendMultiData later sees; tapping a row twice restores its original state.
        HelpOption choice = (HelpOption) parent.getItemAtPosition(position);
        choice.setSelected(!choice.isSelected());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 把选中的仓库类型发出去；一个都没选时发出空值，清除条件
     */
    private void sendMultiData() {
        // Walks listData in display order; each selected option adds its id and name plus a comma,
        // so the builders are empty only when nothing is selected.
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (HelpOption option : listData) {
            if (option.isSelected()) {
                ids.append(option.getId()).append(",");
                names.append(option.getName()).append(",");
            }
        }
        if (ids.length() == 0) {
            // The payload is always a three-element array; here all three slots are null.
            EventBus.getDefault().post(new MessageEvent(Constants.WAREHOUSE_TYPE_HELP_CODE, new String[]{null, null, null}));
        } else {
            // The trailing comma is dropped, e.g. two types give "12,15".
            String idStr = ids.substring(0, ids.length() - 1);
            String nameStr = names.substring(0, names.length() - 1);
            // The joined names fill both the second and third slots, e.g. names "A,B" give
            // {"12,15", "A,B", "A,B"}.
            EventBus.getDefault().post(new MessageEvent(Constants.WAREHOUSE_TYPE_HELP_CODE, new String[]{idStr, nameStr, nameStr}));
        }
        // Dismisses after posting in both branches.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 靠右显示，宽度为屏幕的4/5，高度充满屏幕
        Dialog dialog = getDialog();
        // The dialog window and activity are read only when both are non-null.
        if (dialog != null && getActivity() != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.common_background_white)));
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.END;
            // Width comes from the activity's display, e.g. 1080 px gives 1080 * 4 / 5 = 864 px;
            // integer math truncates any remainder.
            params.width = metrics.widthPixels * 4 / 5;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    /**
     * 获取仓库类型（字典）
     */
    private class WarehouseTypeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the server answers with a resultcode other than 200; it stays null when an
         * exception occurs, and onPostExecute uses that to choose the generic toast.
         */
        private String mResultMsg;
        /**
         * Results are built here on the worker thread and copied into listData only in
         * onPostExecute on the main thread, so the adapter's list is not changed off the UI
         * thread.
         */
        private List<HelpOption> list = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request nests the dictionary query under bizparams.data and the session
                // fields taken from MainActivity under sysparams, with requrl naming the endpoint
                // that OkHttpUtils.post receives.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "仓库类型");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A blocking call, run here because doInBackground is on a worker thread; any
                // failure to post or parse, including a missing key, lands in the catch and
                // returns false with mResultMsg null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // id becomes the value sent on confirm, and dictValue becomes the
                        // displayed name that is matched against lastChoice.
                        list.add(new HelpOption(obj.getString("id"), obj.getString("dictValue")));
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
        protected void onPostExecute(Boolean success) {
            // Skips all UI work if the fragment is no longer added when the request finishes.
            if (isAdded()) {
                if (success) {
                    // 勾选上次选择的仓库类型
                    if (!TextUtils.isEmpty(lastChoice)) {
                        // Matching is by exact name after splitting on commas, e.g. lastChoice
                        // "A,B" ticks the options named A and B; a space around a name prevents
                        // the match.
                        String[] names = lastChoice.split(",");
                        for (HelpOption option : list) {
                            for (String name : names) {
                                if (name.equals(option.getName())) {
                                    option.setSelected(true);
                                }
                            }
                        }
                    }
                    // Clearing before addAll replaces the contents instead of appending, and keeps
                    // the instance the adapter holds.
                    listData.clear();
                    listData.addAll(list);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // No server message means an exception occurred, so a short generic toast is
                    // shown; otherwise the server's text is shown with the long duration.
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
