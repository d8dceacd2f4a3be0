/*
 * Lets the user pick up to seven often-used menus out of the full menu list and saves that choice
 * to the server. onCreate starts MenuListByAlwaysTask, which fills useMenuList and sets up the
 * grid, then chains into AllMenuTask, which builds menuList and flags the entries already in use.
 * addMenu, delMenu and delUseMenu keep the two lists in step by matching menu names, and each of
 * them sets hasChanged. When edit mode is turned off after changes, SaveAlwaysMenuTask posts the
 * chosen list, caches it, and finishes the activity with RESULT_OK.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.AllMenuAdapter2;
import com.dalvetra.salesassistant.adapter.UserMenuGridViewAdapter;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.MenuUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.CustomGridView;
import com.dalvetra.salesassistant.widget.CustomListView;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllMenuActivity2 extends BaseActivity {

    private CheckBox cb_edit;
    private EditText et_search;
    private CustomGridView gv_common_use;
    private CustomListView lv_menu;

    /**
     * Full menu list, filled once by AllMenuTask. A search never changes it; it only hands a
     * filtered copy to the list adapter.
     */
    private final List<Menu> menuList = new ArrayList<Menu>();
    /**
     * The user's often-used menus in display order. The server loads it, add and delete edit it,
     * and SaveAlwaysMenuTask sends it back.
     */
    private final List<Menu> useMenuList = new ArrayList<Menu>();
    /**
     * Set to true by every add or delete and never reset here, so a failed save still counts as
     * unsaved work.
     */
    private boolean hasChanged;
    private AllMenuAdapter2 mAllMenuAdapter;
    private UserMenuGridViewAdapter mUserMenuAdapter;
    /**
     * One loading dialog shared by the two load tasks. MenuListByAlwaysTask shows it, and it stays
     * open while AllMenuTask runs.
     */
    private LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_menu2);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("全部应用");

        gv_common_use = (CustomGridView) findViewById(R.id.all_menu_gv_common_use);
        lv_menu = (CustomListView) findViewById(R.id.all_menu_lv_all);
        cb_edit = (CheckBox) findViewById(R.id.all_menu_cb_edit);
        // 搜索
        et_search = (EditText) findViewById(R.id.all_menu_tv_search);

        // 编辑
        cb_edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box puts both adapters into edit status 1. The null checks cover a
                // tap that comes before the load tasks have created the adapters.
                if (isChecked) {
                    cb_edit.setText(getString(R.string.edit_done));

                    if (mAllMenuAdapter != null) {
                        mAllMenuAdapter.setEditStatus(1);
                    }

                    if (mUserMenuAdapter != null) {
                        mUserMenuAdapter.setEditStatus(1);
                    }
                } else {
                    cb_edit.setText(getString(R.string.edit_editing));

                    // With unsaved changes, the adapters stay in edit status until the save
                    // finishes, because a successful save closes the screen. Without changes, both
                    // adapters go straight back to status 0.
                    if (hasChanged) {
                        new SaveAlwaysMenuTask().execute();
                    } else {
                        if (mAllMenuAdapter != null) {
                            mAllMenuAdapter.setEditStatus(0);
                        }

                        if (mUserMenuAdapter != null) {
                            mUserMenuAdapter.setEditStatus(0);
                        }
                    }
                }
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search runs for any of three action ids: the custom search id, IME_NULL (for
                // example the Enter key), or IME_ACTION_SEARCH.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH){
                    String inputText = et_search.getText().toString();
                    // Empty input does nothing and returns false, so the list keeps showing
                    // whatever filter was last applied.
                    if (!TextUtils.isEmpty(inputText)) {
                        BaseTools.toggleSoftInput(getApplicationContext());

                        List<Menu> searchMenus = new ArrayList<Menu>();
                        for (int i=0; i<menuList.size(); i++){
                            Menu menu = menuList.get(i);
                            String menuName = menu.getMenuName();
                            // This is a case-sensitive substring match; for example, "Order"
                            // matches "Order list" but not "order".
                            if (menuName.contains(inputText)) {
                                searchMenus.add(menu);
                            }
                        }
                        if (mAllMenuAdapter != null) {
                            mAllMenuAdapter.onDataChange(searchMenus);
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // 常用应用
        new MenuListByAlwaysTask().execute();
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view this click handler responds to.
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void addMenu(int position, Menu AddMenu) {
        // The check happens before adding, so a list of 6 grows to 7, and at 7 the toast blocks
        // any further add.
        if (useMenuList.size() <= 6) {
            hasChanged = true;
            useMenuList.add(AddMenu);
            mUserMenuAdapter.notifyDataSetChanged();

            String addMenuName = AddMenu.getMenuName();
            for (int i=0; i<menuList.size(); i++){
                Menu menu = menuList.get(i);
                String menuName = menu.getMenuName();

                // This finds the first full-list entry with the same name and flags it as
                // included, so the list adapter shows it as already chosen.
                if (addMenuName.equals(menuName)) {
                    menu.setInclude(true);
                    menuList.set(i, menu);
                    mAllMenuAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else {
            BaseTools.showToastCenter(this, "最多添加7个菜单", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void delMenu(int position, Menu delMenu) {
        hasChanged = true;

        String delMenuName = delMenu.getMenuName();
        // This removes the first often-used entry whose name matches, then the next loop clears
        // the same name's included flag in the full list.
        for (int i=0; i<useMenuList.size(); i++){// 常用应用中移除
            Menu menu = useMenuList.get(i);
            String menuName = menu.getMenuName();

            if (delMenuName.equals(menuName)) {
                useMenuList.remove(i);
                mUserMenuAdapter.notifyDataSetChanged();
                break;
            }
        }
        for (int i=0; i<menuList.size(); i++){// 全部应用中取消选中
            Menu menu = menuList.get(i);
            String menuName = menu.getMenuName();
            if (delMenuName.equals(menuName)) {
                menu.setInclude(false);
                menuList.set(i, menu);
                mAllMenuAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 删除常用应用中的App
     */
    public void delUseMenu(final int position, final Menu useMenu) {
        hasChanged = true;
        // Unlike delMenu, this removes by grid position and then clears the included flag by name.
        // The position must be a valid index into useMenuList.
        useMenuList.remove(position);
        mUserMenuAdapter.notifyDataSetChanged();// 通知常用菜单更新

        String useMenuName = useMenu.getMenuName();
        for (int i=0; i<menuList.size(); i++){
            Menu menu = menuList.get(i);
            String menuName = menu.getMenuName();
            if (useMenuName.equals(menuName)) {
                menu.setInclude(false);
                menuList.set(i, menu);
                mAllMenuAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private class MenuListByAlwaysTask extends AsyncTask<String, Void, Boolean>{
        private String mResultMsg ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by touching outside it, which keeps the user from
            // acting before both lists have loaded.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // These system parameters (company fields, platform, token and user id from
                // MainActivity) are repeated unchanged in all three requests.
                JSONObject obj3 = new JSONObject();

                obj3.put("bigGsdm",MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuListByAlways");
                obj0.put("data", new JSONObject());
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // This blocking call runs on the background thread. A network or parsing failure
                // ends up in the catch block, returning false with no message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // A resultcode of 200 means success. Any other code saves resultmsg, which
                // onPostExecute shows in a long toast.
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Each array element is turned into a Menu with Gson and added straight
                        // onto the activity's useMenuList.
                        useMenuList.add(GsonUtils.gsonToBean(obj.toString(), Menu.class));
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
            // If the activity is no longer active, this only closes the dialog and skips all UI
            // work.
            if (!BaseTools.isViewActive(AllMenuActivity2.this)) {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                }
                return;
            }

            if (success) {
                // The grid adapter is only created after a successful load, which is why other
                // code checks mUserMenuAdapter for null.
                mUserMenuAdapter = new UserMenuGridViewAdapter(AllMenuActivity2.this, useMenuList);
                gv_common_use.setAdapter(mUserMenuAdapter);

                // 全部应用
                new AllMenuTask().execute();
            } else {
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(mResultMsg)){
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

    private class AllMenuTask extends AsyncTask<String, Void, Boolean>{
        private String mResultMsg;
        /**
         * Holds the parsed full menu on the background thread; it is copied into menuList on the
         * UI thread in onPostExecute.
         */
        private List<Menu> originalMenuList = new ArrayList<Menu>();

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj3 = new JSONObject();

                obj3.put("bigGsdm",MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                obj0.put("data", new JSONObject());
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String menuCode = obj.getString("menuCode");
                        String menuName = obj.getString("menuName");
                        String id = obj.getString("id");
                        String parentId = obj.getString("parentId");

                        // Only names that MenuUtils.hasMenu recognizes become Menu objects, which
                        // then get the server's name, id, parentId and menuCode. Unrecognized
                        // entries are dropped.
                        Menu menu = MenuUtils.hasMenu(menuName);
                        if (menu != null) {
                            menu.setMenuName(menuName);
                            menu.setId(id);
                            menu.setParentId(parentId);
                            menu.setMenuCode(menuCode);
                            originalMenuList.add(menu);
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
        protected void onPostExecute(Boolean success) {
            if (!BaseTools.isViewActive(AllMenuActivity2.this)) {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                }
                return;
            }

            // This dismisses the dialog shown back in MenuListByAlwaysTask.onPreExecute.
            loadingDialog.dismiss();
            if (success) {
                // 全部应用
                for (int j=0; j<originalMenuList.size(); j++){
                    Menu menu2 = originalMenuList.get(j);
                    String menuName2 = menu2.getMenuName();
                    for (int i=0; i<useMenuList.size(); i++){
                        Menu useMenu = useMenuList.get(i);
                        String useMenuName = useMenu.getMenuName();
                        if (useMenuName.equals(menuName2)) {
                            menu2.setInclude(true);
                        }
                    }
                    menuList.add(menu2);
                }

                // 已订购菜单
                String oftenUseMenu = GsonUtils.gsonString(menuList);
                SPUtils.put(AllMenuActivity2.this, "menu", oftenUseMenu);

                mAllMenuAdapter = new AllMenuAdapter2(AllMenuActivity2.this, menuList);
                lv_menu.setAdapter(mAllMenuAdapter);
                // The adapter is still attached when the list is empty, so the empty list shows
                // alongside the toast.
                if (menuList.size() == 0) {
                    BaseTools.showToast(getApplicationContext(), "无数据", Toast.LENGTH_SHORT);
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)){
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

    /**
     * 保存常用应用
     */
    private class SaveAlwaysMenuTask extends AsyncTask<String, Void, Boolean>{
        /**
         * This field shadows the activity's loadingDialog, so the save task shows and dismisses
         * its own dialog.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj3 = new JSONObject();

                obj3.put("bigGsdm",MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();

                // The whole current often-used list, in order, is sent as addList of id and
                // menuName pairs, not just the entries that changed.
                for (int i=0; i<useMenuList.size(); i++){
                    Menu useMenu = useMenuList.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id", useMenu.getId());
                    obj.put("menuName", useMenu.getMenuName());
                    jsonArrays.put(obj);
                }
                obj2.put("addList", jsonArrays);
                obj0.put("data", obj2);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "menu/saveAlwaysMenuList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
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
        protected void onPostExecute(Boolean success) {

            if (!BaseTools.isViewActive(AllMenuActivity2.this)) {
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.dismiss();
                }
                return;
            }

            loadingDialog.dismiss();
            if (success) {
                // 常用应用
                String oftenUseMenu = GsonUtils.gsonString(useMenuList);
                SPUtils.put(AllMenuActivity2.this, "often_use_menu", oftenUseMenu);

                // 返回数据，告诉app
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure the adapters go back to status 0, but the checkbox stays unchecked
                // and hasChanged stays true. Checking and unchecking the box again tries the save
                // once more.
                loadingDialog.dismiss();
                if (mAllMenuAdapter != null) {
                    mAllMenuAdapter.setEditStatus(0);
                }
                if (mUserMenuAdapter != null) {
                    mUserMenuAdapter.setEditStatus(0);
                }
                if (TextUtils.isEmpty(mResultMsg)){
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
