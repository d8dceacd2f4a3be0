/*
 * Shows the signed-in user's profile page. It displays the name and company from MainActivity's
 * static fields and an avatar loaded by Glide, and has entries that open the member, retail-order,
 * task, achievement and settings screens. onClick lets the first four open only for a system user,
 * in old-ERP mode, or when a flag set by lazyLoad from the stored "menu" text allows it. Those
 * flags stay false until the fragment has been both prepared in onCreateView and visible once.
 * Logout shows a ClearDialog2 with tag 1. onClearEvent, registered with EventBus only between
 * onStart and onStop, handles a ClearEvent carrying that tag by wiping stored data and opening
 * LoginActivity.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.activity.MySetupActivity;
import com.dalvetra.salesassistant.activity.MyTaskActivity;
import com.dalvetra.salesassistant.activity.MyVipActivity;
import com.dalvetra.salesassistant.domain.ClearEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.CircleImageView;
import com.dalvetra.salesassistant.widget.ClearDialog2;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentMy extends FragmentMyLazy implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    /**
     * Set the first time lazyLoad parses the menu and never cleared in this class, so the
     * permission flags are computed once and not refreshed if the stored menu changes later.
     */
    private boolean mHasLoadedOnce;
    /**
     * Becomes true once onCreateView has a view; lazyLoad returns early before that.
     */
    private boolean isPrepared;
    /**
     * Permission flags filled by lazyLoad and read by onClick; each stays false while the menu
     * text is empty or lazyLoad has not yet run.
     */
    private boolean hasMemberMenuPermission;
    private boolean hasOrderMenuPermission;
    private boolean hasTaskMenuPermission;
    private boolean hasAchieMenuPermission;

    public FragmentMy() {
        // Required empty public constructor
    }

    public static FragmentMy newInstance(String param1, String param2) {
        FragmentMy fragment = new FragmentMy();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is cached across view recreation; a View can have only one parent, so a
        // reused view is detached from its old container first, otherwise adding it again would
        // throw IllegalStateException.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            // initView runs only on first inflation, so listeners, texts and avatar are set once
            // and not refreshed when the cached view is returned again.
            view = inflater.inflate(R.layout.fragment_my, container, false);
            initView(view);
        }
        // lazyLoad is tried right away but does nothing unless the inherited isVisible flag is
        // also set.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    @Override
    protected void lazyLoad() {
        // Runs at most once, and only when the view exists and the fragment is visible.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        if (mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        // The empty-string default leaves every permission flag false.
        String menuString = (String) SPUtils.get(getActivity(), "menu", "");
        if (!TextUtils.isEmpty(menuString)) {
            // Plain substring tests: any menu text containing the word grants the matching entry.
            if (menuString.contains("会员")) {
                hasMemberMenuPermission = true;
            }
            if (menuString.contains("零售开单")) {
                hasOrderMenuPermission = true;
            }
            // Task is matched together with its double quotes, so only a quoted item that is
            // exactly 任务 counts; a quoted "我的任务" contains 任务 but not a quote directly before it,
            // so it would not match.
            if (menuString.contains("\"任务\"")) {
                hasTaskMenuPermission = true;
            }
            if (menuString.contains("业绩")) {
                hasAchieMenuPermission = true;
            }
        }
    }

    private void initView(View view) {
        TextView tv_name = ((TextView) view.findViewById(R.id.my_tv_name));
        TextView tv_desc = ((TextView) view.findViewById(R.id.my_tv_desc));
        TextView rlyt_vip = ((TextView) view.findViewById(R.id.my_tv_vip));
        TextView rlyt_order = ((TextView) view.findViewById(R.id.my_tv_order));
        TextView rlyt_task = ((TextView) view.findViewById(R.id.my_tv_task));
        TextView rlyt_achievement = ((TextView) view.findViewById(R.id.my_tv_achievement));
        TextView rlyt_setup = ((TextView) view.findViewById(R.id.my_tv_setup));
        Button btn_logout = ((Button) view.findViewById(R.id.my_btn_logout));
        CircleImageView iv_head = ((CircleImageView) view.findViewById(R.id.my_iv_head));
        rlyt_vip.setOnClickListener(this);
        rlyt_order.setOnClickListener(this);
        rlyt_task.setOnClickListener(this);
        rlyt_achievement.setOnClickListener(this);
        rlyt_setup.setOnClickListener(this);
        btn_logout.setOnClickListener(this);

        // Name and company are read from MainActivity's static fields as they are when the view is
        // first built.
        tv_name.setText(MainActivity.realName);
        tv_desc.setText(MainActivity.companyName);

        // The avatar URL is read from the "wx_unionid" store under "headimgurl" with an empty
        // default; if loading fails, Glide shows default_icon instead.
        String headimgurl = (String) SPUtils.get(getActivity(), "wx_unionid", "headimgurl", "");
        Glide.with(this).load(headimgurl).error(R.mipmap.default_icon).centerCrop().crossFade().into(iv_head);
    }

    @Override
    public void onClick(View v) {
        // Each gated entry opens when isSystem is 1, the matching menu flag is set, or
        // BaseTools.isOldErp() is true, and otherwise shows a no-permission toast; settings and
        // logout have no gate.
        switch (v.getId()) {
            case R.id.my_tv_vip:  //我的会员
                if (MainActivity.isSystem == 1 || hasMemberMenuPermission || BaseTools.isOldErp()) {
                    Intent it = new Intent(getActivity(), MyVipActivity.class);
                    it.putExtra("menuName", "我的会员");
                    startActivity(it);
                } else {
                    BaseTools.showToast(getActivity(), "您没有此功能权限！", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.my_tv_order:  //零售开单
                if (MainActivity.isSystem == 1 || hasOrderMenuPermission || BaseTools.isOldErp()) {
                    Intent it = new Intent(getActivity(), MyOrderActivity.class);
                    startActivity(it);
                } else {
                    BaseTools.showToast(getActivity(), "您没有此功能权限！", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.my_tv_task:  //我的任务
                if (MainActivity.isSystem == 1 || hasTaskMenuPermission || BaseTools.isOldErp()) {
                    Intent it = new Intent(getActivity(), MyTaskActivity.class);
                    startActivity(it);
                } else {
                    BaseTools.showToast(getActivity(), "您没有此功能权限！", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.my_tv_achievement:  //我的业绩
                if (MainActivity.isSystem == 1 || hasAchieMenuPermission || BaseTools.isOldErp()) {
                    Intent it = new Intent();
                    it.setClass(getActivity(), MyAchievementActivity.class);
                    startActivity(it);
                } else {
                    BaseTools.showToast(getActivity(), "您没有此功能权限！", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.my_tv_setup:  //设置
                Intent it = new Intent(getActivity(), MySetupActivity.class);
                startActivity(it);
                break;
            case R.id.my_btn_logout:  //退出
                // Tag 1 is the same value that onClearEvent acts on.
                ClearDialog2 clearDialog2 = ClearDialog2.newInstance(1, "温馨提示", "退出登录将清空登录相关信息...");
                clearDialog2.show(getActivity().getSupportFragmentManager(), "ClearDialog");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration only between onStart and onStop means a ClearEvent posted while the
        // fragment is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // This method will be called when a ClearEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearEvent(ClearEvent clearEvent) {
        // Only tag 1 triggers the logout cleanup; other tags are ignored by this fragment.
        if (clearEvent.getClearTag() == 1) {
            // getActivity() is null once the fragment is detached, so finishing the host is
            // guarded.
            if (getActivity() != null) {
                getActivity().finish();
            }
            // In old-ERP mode only "jsonInfo" in the "user" store is blanked; otherwise the whole
            // "user" store is cleared.
            if (MainActivity.isOldErp) {
                SPUtils.put(getContext(), "user", "jsonInfo", "");
            } else {
                SPUtils.clear(getContext(), "user");
            }
            // Writing the mode flag back after the clear keeps isOldErp in the "user" store even
            // when the whole store was just wiped.
            SPUtils.put(getContext(), "user", "isOldErp", MainActivity.isOldErp);

            SPUtils.clear(getContext());  //全局数据清空
            SPUtils.clear(getContext(), "BluetoothHistory");
            //清空完数据后跳入登录界面
            Intent it = new Intent(getActivity(), LoginActivity.class);
            // With CLEAR_TOP, activities above an existing LoginActivity in the task are finished
            // rather than stacking a new login screen over them.
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        }
    }
}
