/*
 * Shows a three-column grid of shortcut menus picked from a fixed list of eight names, and opens
 * the matching screen when a cell is tapped. onCreateView inflates the layout once and calls
 * lazyLoad. lazyLoad fills the grid in one of three ways: with the whole fixed list when
 * MainActivity.isSystem is 1, from the menu list cached under the key "menu", or by starting
 * AllMenuTask when that cache is empty. The task posts a user/getMenuList request in the
 * background, keeps the fixed entries whose names the server returns, writes its own list to the
 * cache and then fills the grid. After a finished load, mHasLoadedOnce makes later lazyLoad calls
 * return at once.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.AssitAnalyzeAdapter;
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

public class FragmentAssistant extends FragmentMyLazy {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Kept across view recreations, so the layout is inflated and initView runs only once per
     * fragment instance.
     */
    private View view;

    private GridView mGriView;

    private boolean isPrepared;
    /**
     * Set only after the grid is filled from the cache or the task succeeds; a failed request
     * leaves it false, so the next lazyLoad tries again.
     */
    private boolean mHasLoadedOnce;

    /**
     * Holds the fixed candidates; server and cached names are matched against getMenuName, and the
     * matched Menu objects themselves become grid cells.
     */
    private List<Menu> menuList = new ArrayList<>();

    //配置的权限
    private final List<Menu> configMenuList = new ArrayList<>();

    public FragmentAssistant() {
    }

    public static FragmentAssistant newInstance(String param1, String param2) {
        FragmentAssistant fragment = new FragmentAssistant();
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
        // A View can have only one parent, and Android throws when a child that already has one is
        // added, so the kept view is first detached from its old container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_assit_analyze, container, false);
            initView(view);
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * Must run once only: each call appends the eight names again, which would duplicate both the
     * matches and the cells.
     */
    private void initView(View view) {

        mGriView = (GridView) view.findViewById(R.id.assit_analyze_menu);

        menuList.add(new Menu("库存"));
        menuList.add(new Menu("报价"));
        menuList.add(new Menu("零售开单"));
        menuList.add(new Menu("收款"));
        menuList.add(new Menu("会员"));
        menuList.add(new Menu("业绩"));
        menuList.add(new Menu("任务"));
        menuList.add(new Menu("收货"));

        mGriView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Menu menu = (Menu) parent.getItemAtPosition(position);
                String menuName = menu.getMenuName();
                MenuUtils.startActivity(getActivity(), menuName);
            }
        });

    }

    @Override
    protected void lazyLoad() {
        // Loads at most once, and only when the view exists and the inherited isVisible flag is
        // set.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        // When isSystem is 1, all eight fixed entries are shown as they are, with no request, no
        // cache read and no padding.
        if (1 == MainActivity.isSystem) {
            mHasLoadedOnce = true;
            AssitAnalyzeAdapter adapter = new AssitAnalyzeAdapter(getActivity(),menuList);
            mGriView.setAdapter(adapter);
        } else {
            String menuString = (String) SPUtils.get(getContext(), "menu", "");
            // An empty cache, as on a first start, starts the request; the task then sets
            // mHasLoadedOnce itself, and only on success.
            if (TextUtils.isEmpty(menuString)) {
                new AllMenuTask().execute();
            } else {
                mHasLoadedOnce = true;
                // The cached list is the one written by AllMenuTask; as on the first start, the
                // entries of the fixed list that it names are shown.
                List<Menu> cacheMenuList = GsonUtils.gsonToList(menuString, Menu.class);
                List<Menu> assistMenuList = new ArrayList<>();
                // The outer loop runs over the cache, so cells follow the cached order; a cached
                // name with no fixed entry is skipped.
                for (Menu cacheMenu : cacheMenuList) {
                    for (Menu menu : menuList) {
                        if (menu.getMenuName().equals(cacheMenu.getMenuName())) {
                            assistMenuList.add(menu);
                        }
                    }
                }

                //数量除以3余1时增加2个空的menu，余2时增加1个，补齐3列
                if (assistMenuList.size() % 3 == 1) {
                    assistMenuList.add(new Menu());
                    assistMenuList.add(new Menu());
                } else if (assistMenuList.size() % 3 == 2) {
                    assistMenuList.add(new Menu());
                }

                AssitAnalyzeAdapter adapter = new AssitAnalyzeAdapter(getActivity(),assistMenuList);
                mGriView.setAdapter(adapter);
            }

        }
    }

    //菜单获取
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;

        private String mResultMsg;

        /**
         * Gets every name MenuUtils.hasMenu recognises, not only the eight fixed ones; this list,
         * not configMenuList, is what gets cached.
         */
        private List<Menu> AllMenuList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before each request so that a repeated run does not append to an earlier
            // result.
            configMenuList.clear();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // sysparams sends MainActivity.gsdm under both bigGsdm and gsdm, together with a
                // fixed platform value, the token and the user id; bizparams wraps an empty data
                // object.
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

                // This call blocks, so it runs here off the main thread; any network or JSON
                // error, including a missing key, ends in the catch and returns false with
                // mResultMsg still null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                if (json.getInt("resultcode") == 200) {
                    // 获取菜单权限，拿到菜单名字
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        String menuName = jsonArray.getJSONObject(i).getString("menuName");

                        //配置的权限
                        for (Menu menu : menuList) {
                            if (menu.getMenuName().equals(menuName)) {
                                configMenuList.add(menu);
                            }
                        }

                        // A null from hasMenu drops the name from the cache only; it can still
                        // have matched the fixed list above.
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
            // The dialog is closed before the detached check, so it is dismissed on every path.
            loadingDialog.dismiss(isResumed());
            // Without an activity the fragment is detached, so no cache write, toast or adapter
            // change happens.
            if (getActivity() == null) {
                return;
            }
            if (success) {

                mHasLoadedOnce = true;

                //缓存菜单数据
                SPUtils.put(getContext(), "menu", GsonUtils.gsonString(AllMenuList));

                // Zero matches still counts as loaded and still writes the cache; only a no-data
                // toast is shown, and the grid is left as it was.
                if (configMenuList.size() == 0) {
                    BaseTools.showToast(getActivity(), "无数据", Toast.LENGTH_SHORT);
                } else {
                    //数量除以3余1时增加2个空的menu，余2时增加1个，补齐3列
                    if (configMenuList.size() % 3 == 1) {
                        configMenuList.add(new Menu());
                        configMenuList.add(new Menu());
                    } else if (configMenuList.size() % 3 == 2) {
                        // For example, 5 entries give 5 % 3 = 2, so one blank cell makes 6.
                        configMenuList.add(new Menu());
                    }
                    AssitAnalyzeAdapter adapter = new AssitAnalyzeAdapter(getActivity(),configMenuList);
                    mGriView.setAdapter(adapter);
                }
            } else {
                // An empty message means an exception or a reply without text, which gets a short
                // generic toast; a server message is shown as a long toast.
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
