/*
 * Shows the user's menus as a list of Menu entries that carry a parent name. They come from a
 * fixed table of thirty parent/name pairs, from the cache, or from the server. onCreateView
 * inflates the layout once and calls lazyLoad. lazyLoad shows the whole table when
 * MainActivity.isSystem is 1; otherwise it reads the JSON list cached under the key "menu", or
 * starts AllMenuTask when that cache is empty. The task posts user/getMenuList in the background,
 * hands the table entries whose names the server returns to the list, and caches every name
 * MenuUtils.hasMenu recognises. mHasLoadedOnce stops further loads once one has finished.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.BaseActivity;
import com.dalvetra.salesassistant.adapter.AllMenuAdapter2;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.MenuUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.CustomListView;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAssistant2 extends FragmentMyLazy {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Kept across view recreations, so inflation and initView happen only once per instance.
     */
    private View view;

    private CustomListView lv_menu;

    private boolean isPrepared;
    /**
     * Stays false after a failed request, so a later lazyLoad retries.
     */
    private boolean mHasLoadedOnce;

    /**
     * Holds the fixed table; only the menu name, never the parent name, is compared with the
     * server's names.
     */
    private List<Menu> menuList = new ArrayList<>();

    private final List<Menu> configMenuList = new ArrayList<>();

    public FragmentAssistant2() {
    }

    public static FragmentAssistant2 newInstance(String param1, String param2) {
        FragmentAssistant2 fragment = new FragmentAssistant2();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the kept view is detached from its previous
        // container before it is returned; adding it otherwise makes Android throw.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_assit_analyze2, container, false);
            initView(view);
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * Must run once only, since each call appends all thirty entries again.
     */
    private void initView(View view) {

        lv_menu = (CustomListView) view.findViewById(R.id.all_menu_lv_all);

        menuList.add(new Menu("库存管理", "库存"));
        menuList.add(new Menu("库存管理", "门店成本查询"));
        menuList.add(new Menu("库存管理", "移库"));
        menuList.add(new Menu("库存管理", "移库查询"));
        menuList.add(new Menu("库存管理", "收货"));
        menuList.add(new Menu("零售管理", "卖点"));
        menuList.add(new Menu("零售管理", "报价"));
        menuList.add(new Menu("零售管理", "定金"));
        menuList.add(new Menu("零售管理", "定金查询"));
        menuList.add(new Menu("零售管理", "特权申请"));
        menuList.add(new Menu("零售管理", "零售开单"));
        menuList.add(new Menu("零售管理", "收款"));
        menuList.add(new Menu("零售管理", "会员"));
        menuList.add(new Menu("零售管理", "业绩"));
        menuList.add(new Menu("零售管理", "任务"));
        menuList.add(new Menu("零售管理", "门店任务"));
        menuList.add(new Menu("零售管理", "青果导购"));
        menuList.add(new Menu("运营商管理", "业务号码跟踪"));
        menuList.add(new Menu("运营商管理", "运营商销售汇总-移动端"));
        menuList.add(new Menu("批发管理", "批发订单-移动端"));
        menuList.add(new Menu("批发管理", "批发订单查询-移动端"));
        menuList.add(new Menu("批发管理", "收款登记"));
        menuList.add(new Menu("批发管理", "区域销售查询"));
        menuList.add(new Menu("采购管理", "采购订单-移动端"));
        menuList.add(new Menu("采购管理", "采购订单跟踪-移动端"));
        menuList.add(new Menu("采购管理", "采购查询-移动端"));
        menuList.add(new Menu("对账管理", "未收款查询"));
        menuList.add(new Menu("对账管理", "往来查询"));
        menuList.add(new Menu("对账管理", "账户收支查询"));
        menuList.add(new Menu("对账管理", "收银查询"));

    }

    @Override
    protected void lazyLoad() {
        // Loads at most once, and only when the view exists and the inherited isVisible flag is
        // set.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        if (1 == MainActivity.isSystem) {
            mHasLoadedOnce = true;
            // Both adapter calls cast the host activity to BaseActivity, so the fragment must be
            // hosted by one.
            AllMenuAdapter2 mAllMenuAdapter2 = new AllMenuAdapter2((BaseActivity) getActivity(), menuList);
            lv_menu.setAdapter(mAllMenuAdapter2);
        } else {
            // FragmentAssistant uses the same key, so a successful task in either fragment fills
            // the cache that both read.
            String menuString = (String) SPUtils.get(getContext(), "menu", "");
            if (TextUtils.isEmpty(menuString)) {
                new AllMenuTask().execute();
            } else {
                mHasLoadedOnce = true;
                // This local list shadows the field, so the fixed table is neither used nor
                // changed here; the cached entries are shown themselves, in cached order.
                List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);
                List<Menu> assistMenuList = new ArrayList<>();
                for (Menu menu : menuList) {
                    String parentName = menu.getParentName();
                    // Drops only the entries with this one parent name; the constant comes first
                    // in equals, so a null parent name is kept rather than throwing.
                    if (!"经营分析".equals(parentName)) {
                        assistMenuList.add(menu);
                    }
                }

                AllMenuAdapter2 mAllMenuAdapter2 = new AllMenuAdapter2((BaseActivity) getActivity(), assistMenuList);
                lv_menu.setAdapter(mAllMenuAdapter2);
            }

        }
    }

    //菜单获取
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;

        private String mResultMsg;

        /**
         * Gets every name that MenuUtils.hasMenu recognises; this list, not configMenuList, is
         * written to the cache.
         */
        private List<Menu> AllMenuList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before each request so that a rerun starts from an empty result.
            configMenuList.clear();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // sysparams sends MainActivity.gsdm as both bigGsdm and gsdm, along with a fixed
                // platform value, the token and the user id.
                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", new JSONObject());

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // This call blocks; any network or JSON failure ends in the catch and returns
                // false with mResultMsg null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                if (json.getInt("resultcode") == 200) {
                    // 获取菜单权限，拿到菜单名字
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        String menuName = jsonArray.getJSONObject(i).getString("menuName");

                        // This loop reads the field, not the shadowed list above, so entries
                        // follow server order, and a repeated server name adds its entry twice.
                        for (Menu menu : menuList) {
                            if (menu.getMenuName().equals(menuName)) {
                                configMenuList.add(menu);
                            }
                        }

                        Menu menu = MenuUtils.hasMenu(menuName);
                        if (menu != null) {
                            menu.setMenuName(menuName);
                            AllMenuList.add(menu);
                        }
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
            // Dismissed before the detached check, so the dialog closes on every path.
            loadingDialog.dismiss(isResumed());
            if (getActivity() == null) {
                return;
            }
            if (success) {

                // Success ends loading even with no matches; the cache written next lets later
                // starts skip the request.
                mHasLoadedOnce = true;

                //缓存菜单数据
                SPUtils.put(getContext(), "menu", GsonUtils.gsonString(AllMenuList));

                // Unlike the grid fragment, no blank entries are added here, since a list needs no
                // column padding.
                if (configMenuList.size() == 0) {
                    BaseTools.showToast(getActivity(), "无数据", Toast.LENGTH_SHORT);
                } else {

                    AllMenuAdapter2 mAllMenuAdapter2 = new AllMenuAdapter2((BaseActivity) getActivity(), configMenuList);
                    lv_menu.setAdapter(mAllMenuAdapter2);
                }
            } else {
                // An empty message means an exception or a reply without text, so a short generic
                // toast is used; otherwise the server's text is shown long.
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
