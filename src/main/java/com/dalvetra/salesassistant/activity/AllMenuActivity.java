/*
 * Shows a searchable list of program menus, built in one of three ways: a fixed set of entries
 * when MainActivity.isSystem equals 1, menu JSON cached through SPUtils under the key "menu", or a
 * server request made by the inner AllMenuTask when that cache is empty. The task posts a
 * "user/getMenuList" request and keeps only the names that MenuUtils.hasMenu recognises. It then
 * caches the result and binds it to the ListView. All three paths fill the shared menuList, which
 * the search box filters by menu name and hands to the adapter.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.AllMenuAdapter;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.MenuUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全部程序列表
 */
public class AllMenuActivity extends BaseActivity {

    private EditText et_search;
    private ListView lv_menu;
    /**
     * Holds every menu loaded for this screen. Search results are built as new lists from it, so
     * filtering never removes entries from it.
     */
    private final List<Menu> menuList = new ArrayList<>();
    private AllMenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_menu);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("全部程序");

        lv_menu = (ListView) findViewById(R.id.all_menu_lv);
        et_search = (EditText) findViewById(R.id.all_menu_tv_search);

        // Fixed branch: 7 analysis entries plus 9 sales entries, or 8 sales entries when
        // BaseTools.isOldErp() is true, since the "卖点" entry is then skipped. That gives 16 or 15
        // rows.
        if (1 == MainActivity.isSystem) {
            menuList.add(new Menu("销售助手", "1", "库存", R.mipmap.sale_inventory));
            if (!BaseTools.isOldErp()) {
                menuList.add(new Menu("销售助手", "1", "卖点", R.mipmap.sale_selling_point));
            }
            menuList.add(new Menu("销售助手", "1", "报价", R.mipmap.sale_price));
            menuList.add(new Menu("销售助手", "1", "零售开单", R.mipmap.sale_order));
            menuList.add(new Menu("销售助手", "1", "收款", R.mipmap.sale_sale));
            menuList.add(new Menu("销售助手", "1", "会员", R.mipmap.sale_member));
            menuList.add(new Menu("销售助手", "1", "业绩", R.mipmap.sale_achievement));
            menuList.add(new Menu("销售助手", "1", "任务", R.mipmap.sale_task));
            menuList.add(new Menu("销售助手", "1", "收货", R.mipmap.sale_goods_receipt));


            menuList.add(new Menu("经营分析", "1", "资产", R.mipmap.analyze_asset));
            menuList.add(new Menu("经营分析", "1", "利润", R.mipmap.analyze_profit));
            menuList.add(new Menu("经营分析", "1", "现金", R.mipmap.analyze_cash));
            menuList.add(new Menu("经营分析", "1", "门店", R.mipmap.analyze_store));
            menuList.add(new Menu("经营分析", "1", "店员", R.mipmap.analyze_saleclerk));
            menuList.add(new Menu("经营分析", "1", "商品", R.mipmap.analyze_goods));
            menuList.add(new Menu("经营分析", "1", "门店任务", R.mipmap.analyze_task));


            adapter = new AllMenuAdapter(this, menuList);
            lv_menu.setAdapter(adapter);
        } else {
            // When this is empty, AllMenuTask loads the menus and writes this same key on success,
            // so later visits parse the cache here instead of calling the server.
            String menuString = (String) SPUtils.get(this, "menu", "");
            if (TextUtils.isEmpty(menuString)) {
                new AllMenuTask().execute();
            } else {
                menuList.clear();
                menuList.addAll(GsonUtils.gsonToList(menuString.toString(), Menu.class));
                adapter = new AllMenuAdapter(this, menuList);
                lv_menu.setAdapter(adapter);
            }
        }

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Accepts the search key of the soft keyboard, IME_NULL as sent for a hardware
                // Enter, or the custom R.id.search action id.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = et_search.getText().toString();
                    // Empty text returns false and leaves the currently shown rows untouched. A
                    // non-empty query is a plain substring match: in the fixed branch, "门店"
                    // matches both "门店" and "门店任务", so two rows are shown.
                    if (!TextUtils.isEmpty(search)) {
                        BaseTools.toggleSoftInput(getApplicationContext());
                        List<Menu> mList = new ArrayList<>();
                        for (int i = 0; i < menuList.size(); i++) {
                            Menu menu = menuList.get(i);
                            if (menu.getMenuName().contains(search)) {
                                mList.add(menu);
                            }
                        }
                        // The adapter is assigned only once a list has been bound, so it is still
                        // null while AllMenuTask is running or after it failed, and the search
                        // then changes nothing.
                        if (adapter != null) {
                            adapter.onDataChange(mList);
                        }
                        // True tells the EditText that the action was consumed.
                        flag = true;
                    }
                }
                return flag;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    /**
     * Shows a loading dialog that cannot be dismissed by an outside touch, runs the request off
     * the main thread, then binds or reports the result on the main thread in onPostExecute.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        /**
         * Set only for a non-200 result code. It stays null when an exception occurs, which
         * selects the generic error toast.
         */
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Session fields come from MainActivity statics, and the company code fills both
                // "bigGsdm" and "gsdm". The business part carries only an empty "data" object.
                JSONObject sysparams = new JSONObject();
                sysparams.put("bigGsdm", MainActivity.gsdm);
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", new JSONObject());

                JSONObject parmas = new JSONObject();
                parmas.put("requrl", "user/getMenuList");
                parmas.put("bizparams", bizparams);
                parmas.put("sysparams", sysparams);
                // Any network failure or missing JSON key throws, is caught below, and makes the
                // task return false.
                String response = OkHttpUtils.post(1, parmas.toString());
                JSONObject jsonObject = new JSONObject(response);
                int resultCode = jsonObject.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = jsonObject.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject menuObject = jsonArray.getJSONObject(i);
                        String menuName = menuObject.getString("menuName");
                        // Server names that MenuUtils.hasMenu does not know are dropped. For
                        // example, 5 returned names with 3 recognised add 3 entries, each carrying
                        // the server's name.
                        Menu menu = MenuUtils.hasMenu(menuName);
                        if (menu != null) {
                            menu.setMenuName(menuName);
                            menuList.add(menu);
                        }
                    }
                    // Success does not depend on how many entries matched. When none did,
                    // onPostExecute still caches and binds the list and shows "无数据".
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
        protected void onPostExecute(Boolean flag) {
            // The dialog is dismissed first so it closes on both the success and the failure path.
            loadingDialog.dismiss();
            if (flag) {
                SPUtils.put(AllMenuActivity.this, "menu", GsonUtils.gsonString(menuList));
                adapter = new AllMenuAdapter(AllMenuActivity.this, menuList);
                lv_menu.setAdapter(adapter);
                if (menuList.size() == 0) {
                    BaseTools.showToast(getApplicationContext(), "无数据", Toast.LENGTH_SHORT);
                }
            } else {
                // With no server message, the failure came from an exception, so "请求出错" is shown
                // briefly. A server message is shown with the longer duration.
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
