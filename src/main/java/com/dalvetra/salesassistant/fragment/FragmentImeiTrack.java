/*
 * Looks up the stock and sale records of a single IMEI in two steps. fuzzySearch sends the typed
 * text to a matching endpoint through FuzzyMatchingIMEITask. No match shows a toast, one match
 * goes straight to IMEITrackTask, and several open a SingleChoiceDialog. A ChoiceEvent received
 * over EventBus while the fragment is started also starts IMEITrackTask with its value.
 * IMEITrackTask fetches the records for one IMEI, fills listData (which the adapter shares) and
 * shows the IMEI and product name in the banner, while both tasks show a LoadingDialog during the
 * request and toast resultmsg or a generic error on failure.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.ImeiTrackAdapter;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.ImeiTrack;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单品追溯Fragment
 */

public class FragmentImeiTrack extends FragmentMyLazy {

    /**
     * The inflated root, kept across onCreateView calls so the layout and its child references are
     * built only once per fragment instance.
     */
    private View view;

    /**
     * Sent as pageno by IMEITrackTask; fuzzySearch sets it to 1, and before the first search it
     * holds the int default 0.
     */
    private int page;
    /**
     * The adapter is built over this same list object, so clearing or filling it changes what the
     * adapter holds.
     */
    private List<ImeiTrack> listData = new ArrayList<>();
    /**
     * Created on the first successful track result, so null until then.
     */
    private ImeiTrackAdapter adapter;
    private TextView tv_imei, tv_name;
    private LinearLayout llyt_banner;
    private ListView lv_imei;
    /**
     * Set once the view exists; fuzzySearch does nothing while it is false.
     */
    private boolean isPrepared;


    public FragmentImeiTrack() {}


    public static FragmentImeiTrack newInstance(int position, String imei) {
        FragmentImeiTrack fragment = new FragmentImeiTrack();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view may still be attached to the container it was added to last time, and a
        // View can have only one parent, so it is detached before being returned again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_imei_track, container, false);
            initView(view);
        }

        // lazyLoad is empty here, so nothing loads until fuzzySearch runs or a ChoiceEvent
        // arrives.
        isPrepared = true;
        lazyLoad();
        return view;
    }


    /**
     * The labels set here are bare prefixes; the tasks later rewrite the same TextViews as prefix
     * plus value.
     */
    private void initView(View view) {
        llyt_banner = (LinearLayout) view.findViewById(R.id.item_track_llyt_banner);
        tv_imei = (TextView) view.findViewById(R.id.imei_tack_tv_imei);
        tv_name = (TextView) view.findViewById(R.id.imei_tack_tv_name);
        lv_imei = (ListView) view.findViewById(R.id.imei_track_lv);

        tv_imei.setText(getString(R.string.imei));
        tv_name.setText(getString(R.string.product_name));
    }


    @Override
    protected void lazyLoad() {
    }


    @Override
    public void fuzzySearch(String inputText) {
        // Ignored unless the view exists and isVisible is set, leaving the current list in place.
        if (isPrepared && isVisible) {
            // Old results are cleared before any request, so an empty input leaves an empty list
            // without contacting the server.
            page = 1;
            if (adapter != null) {
                adapter.clear();
            }
            listData.clear();
            if (!TextUtils.isEmpty(inputText)) {
                new FuzzyMatchingIMEITask().execute(inputText);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so ChoiceEvents posted while the fragment is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Runs on the main thread, as ThreadMode.MAIN requests, so it may touch views directly. Any
     * ChoiceEvent on the default bus is taken as a chosen IMEI and traced without passing through
     * fuzzySearch, so page is not reset here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleChoiceEvent(ChoiceEvent event) {
        String value = event.getValue();
        tv_imei.setText(getString(R.string.imei) + value);
        new IMEITrackTask().execute(value);
    }


    /**
     * 模糊匹配串号
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled on the background thread and read in onPostExecute.
         */
        private ArrayList<String> listFuzzyImeis = new ArrayList<>();
        /**
         * mResultMsg stays null when the request throws, which onPostExecute turns into the
         * generic error toast.
         */
        private String inputIMEI, mResultMsg;
        private LoadingDialog loadingDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示进度对话框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }


        /**
         * Posts the typed text with fixed report and query values plus the session fields from
         * MainActivity, wrapped as requrl, bizparams and sysparams. Returns true only for
         * resultcode 200, after copying each item's imei into listFuzzyImeis. Any other code
         * stores resultmsg and returns false, and any exception, including a missing key, returns
         * false with no message.
         */
        protected Boolean doInBackground(final String... params) {
            try {
                boolean isSuccess = false;
                inputIMEI = params[0];
                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportCode", "FromAndroid");
                data.put("queryTag", -2);
                data.put("imei", inputIMEI);


                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String imei = jsonArray.getJSONObject(i).getString("imei");
                        listFuzzyImeis.add(imei);
                    }

                    isSuccess = true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }

                return isSuccess;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;

        }


        /**
         * The dialog is dismissed before the isAdded check so it closes even when the fragment is
         * detached; everything after needs an attached fragment for getActivity and getString.
         */
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (!isAdded()) {
                return;
            }

            if (success) {
                // Example: results [X] trace X at once; results [X, Y, Z] open a dialog listing
                // those three in that order.
                if (listFuzzyImeis.size() == 0) {
                    BaseTools.showToast(getActivity(), "无匹配串号！", Toast.LENGTH_SHORT);
                } else if (listFuzzyImeis.size() == 1) {
                    String matchIMEI = listFuzzyImeis.get(0);
                    tv_imei.setText(getString(R.string.imei) + matchIMEI);
                    new IMEITrackTask().execute(matchIMEI);
                }
                else {
                    // SingleChoiceDialog.newInstance takes an array, so the list is copied into
                    // one in the same order.
                    String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                    for (int i = 0; i < listFuzzyImeis.size(); i++) {
                        fuzzyImeis[i] = listFuzzyImeis.get(i);
                    }

                    SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1);
                    singleChoiceDialog.setTitleShow(true);
                    singleChoiceDialog.setTitle("选择串号");
                    singleChoiceDialog.show(getActivity().getSupportFragmentManager(), "SingleChoiceDialog");
                }

            } else {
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
     * 产品追溯
     */
    private class IMEITrackTask extends AsyncTask<String, Void, List<ImeiTrack>> {
        /**
         * Set only for a non-200 resultcode.
         */
        private String mResultMsg;
        private LoadingDialog loadingDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示进度对话框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");

            // listData is emptied before the request is sent, so a failed request leaves no rows
            // from the previous IMEI in it.
            listData.clear();
        }


        /**
         * Requests one page of records for the IMEI in params[0], using page as pageno and
         * Constants.ROW as pagesize, for the company given by MainActivity.companyId and gsdm. On
         * resultcode 200 each data item becomes an ImeiTrack through GsonUtils. An empty array
         * gives an empty list, not null, so the caller still treats it as success. A non-200 code
         * or any exception returns null.
         */
        protected List<ImeiTrack> doInBackground(final String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("imei", params[0]);
                data.put("reportCode", "FromAndroid");

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);
                JSONObject page1 = new JSONObject();
                page1.put("pageno", page);
                page1.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/reportImeiRecord");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    List<ImeiTrack> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return list;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        ImeiTrack imeiTrack = GsonUtils.gsonToBean(item.toString(), ImeiTrack.class);
                        list.add(imeiTrack);
                    }
                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        protected void onPostExecute(List<ImeiTrack> returnDataList) {
            loadingDialog.dismiss();
            // Cleared before the isAdded check so the flag is reset even when the result is
            // discarded.
            isLoading = false;
            if (!isAdded()) {
                return;
            }

            if (returnDataList != null) {
                //添加到集合
                listData.addAll(returnDataList);
                // The adapter is built once over listData; later results need only
                // notifyDataSetChanged because it already holds the same list.
                if (adapter == null) {
                    adapter = new ImeiTrackAdapter(getActivity(), listData);
                    lv_imei.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();//刷新adapter
                }

                // The name comes from the first row. With no rows, or a null or empty name, an
                // empty string is appended, so the label never reads "null".
                String productName = null;
                if (listData.size() != 0) {
                    productName = listData.get(0).getProductName();
                }
                if (TextUtils.isEmpty(productName)) {
                    productName = "";
                }
                tv_name.setText(getString(R.string.product_name) + productName);
                // The banner becomes visible after any successful response, even one with zero
                // rows.
                llyt_banner.setVisibility(View.VISIBLE);

            } else {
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
