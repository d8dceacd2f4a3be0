/*
 * Shows a grid of analysis menu entries and opens a screen through MenuUtils when a named cell is
 * tapped, using "资产(新)" and "利润(新)" where the server says "资产" and "利润". The entries come from a
 * fixed local list when MainActivity.isSystem is 1. Otherwise they come from the menus cached in
 * preferences under "menu", filtered by parent name, or, when that cache is empty, from
 * AllMenuTask, which selects local entries by the server's names and writes the cache. The cached
 * path renames the two entries as it reads them, and AllMenuTask matches the server names against
 * the renamed local ones, so both paths pass the "(新)" names to MenuUtils. lazyLoad loads only
 * after the view exists, while the fragment is visible and until a load succeeds, and pads each
 * list with blank cells to a multiple of three.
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

public class FragmentAnalyze2 extends FragmentMyLazy {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Reused by later onCreateView calls, so the layout is inflated and the local list filled only
     * once per instance.
     */
    private View view;
    /**
     * Local entries, shown directly on the isSystem path and used by AllMenuTask as the pool for
     * server names; the isSystem path appends padding to this list itself.
     */
    private List<Menu> menuList = new ArrayList<>();

    /**
     * Filled by AllMenuTask off the main thread and read in onPostExecute; it is cleared at the
     * start of each run so results never pile up.
     */
    private final List<Menu> configMenuList = new ArrayList<>();

    private GridView mGriView;

    private boolean isPrepared;
    /**
     * False until a source was applied: set at once for the local and cached paths, and for the
     * server path only when the request succeeds, so a failure lets a later lazyLoad retry.
     */
    private boolean mHasLoadedOnce;

    public FragmentAnalyze2() {
        // Required empty public constructor
    }

    public static FragmentAnalyze2 newInstance(String param1, String param2) {
        FragmentAnalyze2 fragment = new FragmentAnalyze2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view != null) {
            // Android refuses to add a view that still has a parent, so a view kept from an
            // earlier onCreateView is detached from its old container first.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {

            view = inflater.inflate(R.layout.fragment_assit_analyze, container, false);
            initView(view);
        }
        // lazyLoad returns early unless this flag is set.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    private void initView(View view) {
        mGriView = (GridView) view.findViewById(R.id.assit_analyze_menu);

        // Nine entries give 9 % 3 == 0, so the isSystem path adds no blank cells; a tenth entry
        // would make it add two.
        menuList.add(new Menu("资产(新)"));
        menuList.add(new Menu("利润(新)"));
        menuList.add(new Menu("现金"));
        menuList.add(new Menu("门店"));
        menuList.add(new Menu("店员"));
        menuList.add(new Menu("商品"));
        menuList.add(new Menu("销售查询"));
        menuList.add(new Menu("利润查询"));
        menuList.add(new Menu("红包奖励-移动端"));

        mGriView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Menu menu = (Menu) adapterView.getItemAtPosition(position);
                String menuName = menu.getMenuName();
                // Taps on cells whose name is empty or null are ignored.
                if (!TextUtils.isEmpty(menuName)) {
                    MenuUtils.startActivity(getActivity(), menuName);
                }
            }
        });

    }

    @Override
    protected void lazyLoad() {
        // These guards stop a second load or a second round of padding when the view is rebuilt or
        // visibility changes again.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }

        /*** 移动端系统默认菜单 ***/
        if (1 == MainActivity.isSystem) {
            mHasLoadedOnce = true;
            // pad the grid with empty cells to full rows of three
            if (menuList.size() % 3 == 1) {
                menuList.add(new Menu());
                menuList.add(new Menu());
            } else if (menuList.size() % 3 == 2) {
                menuList.add(new Menu());
            }

            AssitAnalyzeAdapter adapter = new AssitAnalyzeAdapter(getActivity(), menuList);
            mGriView.setAdapter(adapter);
        } else {
            /*** 配置菜单 ***/
            String menuString = (String) SPUtils.get(getContext(), "menu", "");
            // No cache yet, so the server is asked; the flag stays false until AllMenuTask
            // succeeds.
            if (TextUtils.isEmpty(menuString)) {
                new AllMenuTask().execute();
            } else {
                mHasLoadedOnce = true;
                // This local list shadows the field, leaving the fixed entries as they are; the
                // JSON is what AllMenuTask stored from its last successful request.
                List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);

                List<Menu> analyzeMenuList = new ArrayList<>();
                for (Menu menu : menuList) {
                    if ("经营分析".equals(menu.getParentName())) {
                        // The rename changes only the objects just parsed; the stored JSON keeps
                        // the server's names, so every cached load renames again.
                        if ("资产".equals(menu.getMenuName())) {
                            menu.setMenuName("资产(新)");
                        } else if ("利润".equals(menu.getMenuName())) {
                            menu.setMenuName("利润(新)");
                        }
                        analyzeMenuList.add(menu);
                    }
                }
                // Example: five matching menus give 5 % 3 == 2, so one blank is added for six
                // cells.
                if (analyzeMenuList.size() % 3 == 1) {
                    analyzeMenuList.add(new Menu());
                    analyzeMenuList.add(new Menu());
                } else if (analyzeMenuList.size() % 3 == 2) {
                    analyzeMenuList.add(new Menu());
                }
                AssitAnalyzeAdapter adapter = new AssitAnalyzeAdapter(getActivity(), analyzeMenuList);
                mGriView.setAdapter(adapter);
            }
        }
    }

    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;

        private String mResultMsg;

        private List<Menu> AllMenuList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The list belongs to the fragment, so a new run clears what an earlier run left.
            configMenuList.clear();

            // Shown before the request and dismissed in onPostExecute; it needs an attached
            // activity when the task starts.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // Session values are read from MainActivity's static fields; gsdm is sent under
                // both bigGsdm and gsdm.
                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizGetusersJsonParams = new JSONObject();
                bizGetusersJsonParams.put("data", new JSONObject());

                // The envelope sends the endpoint as requrl, an empty data object in bizparams,
                // and the session values in sysparams.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", bizGetusersJsonParams);
                jsonObject.put("sysparams", sysParams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(result);
                // For any other resultcode the server's resultmsg is kept for the toast; an
                // exception skips that and leaves mResultMsg null, giving the generic message.
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        String menu = jsonObject1.getString("menuName");
                        // Every local entry that matches is taken, so a name repeated in the
                        // response adds its entry twice; this match ignores the parent name that
                        // the cached path filters on.
                        for (Menu menuNew : menuList) {
                            // "资产" and "利润" from the server select the "(新)" entries, as the
                            // cached load renames them, so both paths show the same entries.
                            if (menuNew.getMenuName().equals(menu) || menuNew.getMenuName().equals(menu + "(新)")) {
                                configMenuList.add(menuNew);
                            }
                        }

                        // Every server menu MenuUtils recognises goes to the cache, under the
                        // server's name; the cached load renames "资产" and "利润" when reading it.
                        Menu menuNew = MenuUtils.hasMenu(menu);

                        // A name that MenuUtils.hasMenu does not know is left out of the cache,
                        // even if it matched a local entry above.
                        if (menuNew != null) {
                            menuNew.setMenuName(menu);
                            AllMenuList.add(menuNew);
                        }
                    }
                    // True even when nothing matched; onPostExecute turns that into the no-data
                    // toast.
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before the check below, passing whether the fragment is currently resumed.
            loadingDialog.dismiss(isResumed());
            // Once detached, there is no context for the cache, toast or grid, so nothing more is
            // done.
            if (getActivity() == null) {
                return;
            }
            if (success) {
                mHasLoadedOnce = true;
                // The cache is saved on each success, even with no matches, so later loads take
                // the cached path instead of the network.
                SPUtils.put(getContext(), "menu", GsonUtils.gsonString(AllMenuList));
                // No local entry matched any menu name the server returned.
                if (configMenuList.size() == 0) {
                    BaseTools.showToast(getActivity(), "无数据", Toast.LENGTH_SHORT);
                } else {

                    if (configMenuList.size() % 3 == 1) {
                        configMenuList.add(new Menu());
                        configMenuList.add(new Menu());
                    } else if (configMenuList.size() % 3 == 2) {
                        configMenuList.add(new Menu());
                    }

                    AssitAnalyzeAdapter adapter = new AssitAnalyzeAdapter(getActivity(), configMenuList);
                    mGriView.setAdapter(adapter);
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
}
