/*
 * Shows a page comparing sales figures for the date handed in by the launching Intent against a
 * comparison date worked out from it. onCreate binds the views and builds the title, then starts
 * HomepageDataInfoTask. That task posts a JSON request on a worker thread and parses each returned
 * row into a DataInfo in mListData. Back on the UI thread it sorts the rows into categoryList,
 * which feeds the grid adapter, and saleTypeList, which fills the twelve text views. initView has
 * to run before the task, because the task reads queryDate and writes to the views and adapter
 * that initView sets up.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DataSeeCompleteAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomGridView;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataHomepageSeeCompleteActivity extends BaseActivity {
    /**
     * Holds the "title" extra as it arrives; the same string is used in the page title and as the
     * request's queryDate.
     */
    private String queryDate;
    private TextView tv_xsl_ls,tv_xsl_ssl_ls,tv_xse_ls,tv_xse_ssl_ls,tv_kdj_ls,tv_kdj_ssl_ls,
            tv_xsl_pf,tv_xsl_ssl_pf,tv_xse_pf,tv_xse_ssl_pf,tv_kdj_pf,tv_kdj_ssl_pf;
    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask runs the second only after the
     * first returns, so the worker and UI threads do not touch the list at the same time.
     */
    private List<DataInfo> mListData = new ArrayList<>();
    /**
     * This exact list object is handed to adapter2, so it is cleared and refilled in place rather
     * than reassigned; a new list would leave the adapter showing the old one.
     */
    private List<DataInfo> categoryList = new ArrayList<>();
    /**
     * Holds only the "saleType" rows; it is used just to pick the "零售" and "批发" entries for the
     * text views.
     */
    private List<DataInfo> saleTypeList = new ArrayList<>();
    private DataSeeCompleteAdapter adapter2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_homepage_see_complete);
        initView();
        // Started after initView so that queryDate is already set when the request is built.
        new HomepageDataInfoTask().execute();
    }

    private void initView() {
        queryDate = getIntent().getStringExtra("title");  //获取上个页面传递的日期参数

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setCompoundDrawables(null, null, null, null);// 清除标题自带的图片
        // 修改标题文字
        String dayOfWeek = FormatUtils.dateToWeek(queryDate);   //查询日期对应的星期
        String lastWeekDate = FormatUtils.getDayOfWeekInOneMonthRange(queryDate);  //对比日期
        String lastDayOfWeek = FormatUtils.dateToWeek(lastWeekDate);  //对比日期对应的星期
        // The title is built as company name, date and weekday, then a line break and "vs" with
        // the comparison date and its weekday.
        tv_title.setText(MainActivity.companyName+queryDate+"("+dayOfWeek+")"+"\n vs"+lastWeekDate+"("+lastDayOfWeek+")");

        CustomGridView gv2 = (CustomGridView) findViewById(R.id.see_complete_gv2);
        // The grid shows whatever categoryList holds at the next notifyDataSetChanged, which
        // starts out empty.
        adapter2 = new DataSeeCompleteAdapter(this, categoryList);
        gv2.setAdapter(adapter2);

        //修改自定义控件(销售数据)的标题
        TextView tv_desc1 = (TextView) findViewById(R.id.common_little_title_tv_desc1);
        TextView tv_desc2 = (TextView) findViewById(R.id.common_little_title_tv_desc2);
        tv_desc1.setText("销售数据");
        tv_desc2.setText("商品销量概览");

        // The six "_ls" views are filled from the "零售" row and the six "_pf" views from the "批发"
        // row; if a row is missing, its views keep their layout text.
        tv_xsl_ls = (TextView) findViewById(R.id.data_see_complete_tv_xsl_ls);
        tv_xsl_ssl_ls = (TextView) findViewById(R.id.data_see_complete_tv_xsl_ssl_ls);
        tv_xse_ls = (TextView) findViewById(R.id.data_see_complete_tv_xse_ls);
        tv_xse_ssl_ls = (TextView) findViewById(R.id.data_see_complete_tv_xse_ssl_ls);
        tv_kdj_ls = (TextView) findViewById(R.id.data_see_complete_tv_kdj_ls);
        tv_kdj_ssl_ls = (TextView) findViewById(R.id.data_see_complete_tv_kdj_ssl_ls);
        tv_xsl_pf = (TextView) findViewById(R.id.data_see_complete_tv_xsl_pf);
        tv_xsl_ssl_pf = (TextView) findViewById(R.id.data_see_complete_tv_xsl_ssl_pf);
        tv_xse_pf = (TextView) findViewById(R.id.data_see_complete_tv_xse_pf);
        tv_xse_ssl_pf = (TextView) findViewById(R.id.data_see_complete_tv_xse_ssl_pf);
        tv_kdj_pf = (TextView) findViewById(R.id.data_see_complete_tv_kdj_pf);
        tv_kdj_ssl_pf = (TextView) findViewById(R.id.data_see_complete_tv_kdj_ssl_pf);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button is the only click target registered here, so every other view id is
        // ignored.
        if (id == ibtn_back.getId()) {
            onBackPressed();
        }
    }

    /**
     * 获取查看更多页面的各个数据信息
     */
    private class HomepageDataInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when the server answers with a code other than 200; it stays null when an
         * exception is thrown, which makes onPostExecute use the generic message.
         */
        private String mResultMsg;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute on both the success and the failure
         * path.
         */
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 弹出自定义的加载框
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                /*** 请求的参数内容 ***/
                // data内的数据
                JSONObject data = new JSONObject();
                data.put("queryDate", queryDate);
                data.put("reportCode", "FromAndroid");
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);

                // sysparams内的数据
                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject postData = new JSONObject();
                postData.put("requrl", "bi/reportBiSale");
                postData.put("bizparams", bizparams);
                postData.put("sysparams", sysparams);

                // A blocking network call, which is why it sits in doInBackground and not on the
                // UI thread.
                String result = OkHttpUtils.post(1, postData.toString());
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws if "resultcode" is absent; the catch below then turns that into a
                // false result.
                int resultCode = jsonObject.getInt("resultcode");
                if (resultCode == 200) {
                    //通过层层遍历获取最里一层的数据
                    JSONObject returnData = jsonObject.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                        //使用Gson自动封装数据到实体类中(单条数据)
                        DataInfo dataInfo = GsonUtils.gsonToBean(jsonObject2.toString(), DataInfo.class);
                        mListData.add(dataInfo);
                    }
                    // This is the only way to return true; every error path falls through to
                    // false.
                    return true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            if (success) {
                List<DataInfo> mList = new ArrayList<>();
                // Both lists are emptied first, so only rows from this run's mListData are put
                // into them.
                categoryList.clear();
                saleTypeList.clear();
                    for (int i = 0; i < mListData.size(); i++) {
                        DataInfo dataInfo = mListData.get(i);
                        String objType = dataInfo.getObjType();
                        // Rows of any other objType are dropped. For example, rows in the order
                        // [category A, total, category B] become [total, A, B], because the total
                        // is inserted at index 0 and renamed "商品量".
                        if ("category".equals(objType) || "total".equals(objType)) {
                            if ("total".equals(objType)) { //把全部商品汇总信息放置到第一个位置啊
                                dataInfo.setObjName("商品量");
                                categoryList.add(0,dataInfo);
                            } else {
                                categoryList.add(dataInfo);
                            }
                        } else if ("saleType".equals(objType)) {
                            saleTypeList.add(dataInfo);
                        }
                    }

                    // With no saleType rows, the twelve text views are left as they were.
                    if (!saleTypeList.isEmpty()) {  //此数组如果为空,也就不需要计算批发和零售的数据了
                        List<DataInfo> lsL = new ArrayList<>();
                        List<DataInfo> pfL = new ArrayList<>();
                        for (DataInfo d : saleTypeList) {
                            String objName = d.getObjName();
                            // Rows are matched by objName, and names other than "零售" and "批发" are
                            // ignored.
                            if ("零售".equals(objName)) {  //零售数据集合
                                lsL.add(d);
                                continue;
                            } else if ("批发".equals(objName)) {  //批发数据集合
                                pfL.add(d);
                                continue;
                              }
                        }
                        if (!lsL.isEmpty()) {
                            // If several rows share a name, only the first one is shown.
                            DataInfo dataInfo = lsL.get(0);
                            tv_xsl_ls.setText(dataInfo.getQty() + "");
                            double qtyIncRate = dataInfo.getQtyIncRate();  //比率
                            // The helper is given the rate view as well as the rate, and the
                            // string it returns is wrapped in brackets. For example, a returned
                            // "12.5" shows as "(12.5%)".
                            String xsl_ls = BaseTools.switchTextColor(getApplicationContext(), tv_xsl_ssl_ls, qtyIncRate);
                            tv_xsl_ssl_ls.setText("(" + xsl_ls + "%)");

                            // Amount and unit price go through ArithUtils.format4 with argument 2,
                            // while quantity is shown by plain string concatenation.
                            tv_xse_ls.setText(ArithUtils.format4(2,dataInfo.getAmounts()));
                            double amountsIncRate = dataInfo.getAmountsIncRate(); //比率
                            String xse_ls = BaseTools.switchTextColor(getApplicationContext(), tv_xse_ssl_ls, amountsIncRate);
                            tv_xse_ssl_ls.setText("(" + xse_ls + "%)");
                            tv_kdj_ls.setText(ArithUtils.format4(2,dataInfo.getUnitPrice()));
                            double unitPriceIncRate = dataInfo.getUnitPriceIncRate(); //比率
                            String kdj_ls = BaseTools.switchTextColor(getApplicationContext(), tv_kdj_ssl_ls, unitPriceIncRate);
                            tv_kdj_ssl_ls.setText("(" + kdj_ls + "%)");
                        }

                        if (!pfL.isEmpty()) {
                            DataInfo dataInfo = pfL.get(0);
                            tv_xsl_pf.setText(dataInfo.getQty() + "");
                            double qtyIncRate = dataInfo.getQtyIncRate();  //比率
                            String xsl_pf = BaseTools.switchTextColor(getApplicationContext(), tv_xsl_ssl_pf, qtyIncRate);
                            tv_xsl_ssl_pf.setText("(" + xsl_pf + "%)");

                            tv_xse_pf.setText(ArithUtils.format4(2,dataInfo.getAmounts()));
                            double amountsIncRate = dataInfo.getAmountsIncRate(); //比率
                            String xse_pf = BaseTools.switchTextColor(getApplicationContext(), tv_xse_ssl_pf, amountsIncRate);
                            tv_xse_ssl_pf.setText("(" + xse_pf + "%)");
                            tv_kdj_pf.setText(ArithUtils.format4(2,dataInfo.getUnitPrice()));
                            double unitPriceIncRate = dataInfo.getUnitPriceIncRate(); //比率
                            String kdj_pf = BaseTools.switchTextColor(getApplicationContext(), tv_kdj_ssl_pf, unitPriceIncRate);
                            tv_kdj_ssl_pf.setText("(" + kdj_pf + "%)");
                        }
                     }
                    // Only the grid needs a refresh call; the sale-type text views were written
                    // directly above.
                    adapter2.notifyDataSetChanged();
            } else {
                // An empty or missing server message falls back to a generic short toast, while a
                // server message is shown for longer.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
