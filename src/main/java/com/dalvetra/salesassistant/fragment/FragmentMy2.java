/*
 * Deprecated profile page built from the fragment_my layout. It shows the user's name, company and
 * avatar, and it opens the member, retail-order, task, achievement and settings screens with no
 * permission check. The root view is inflated once and reused across view recreation. The
 * achievement entry opens MyAchievementActivity2 when BaseTools.isOldErp() is true and
 * MyAchievementActivity otherwise. Logout shows a ClearDialog2 with tag 1, and onClearEvent,
 * subscribed only between onStart and onStop, handles a ClearEvent with that tag by clearing
 * stored login data and opening LoginActivity.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity2;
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

@Deprecated
public class FragmentMy2 extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Cached root view, inflated on the first onCreateView and returned again on later calls.
     */
    private View view;

    public FragmentMy2() {
        // Required empty public constructor
    }

    public static FragmentMy2 newInstance(String param1, String param2) {
        FragmentMy2 fragment = new FragmentMy2();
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
        // A View can belong to only one parent, so a reused view is removed from its previous
        // container before being returned.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            // initView runs only here, so texts and avatar reflect MainActivity's values at first
            // inflation only.
            view = inflater.inflate(R.layout.fragment_my, container, false);
            initView(view);
        }
        return view;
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

        tv_name.setText(MainActivity.realName);
        tv_desc.setText(MainActivity.companyName);

        // The avatar URL comes from the "wx_unionid" store under "headimgurl"; when loading fails,
        // default_icon is shown.
        String headimgurl = (String) SPUtils.get(getActivity(), "wx_unionid", "headimgurl", "");
        Glide.with(this).load(headimgurl).error(R.mipmap.default_icon).centerCrop().crossFade().into(iv_head);
    }

    @Override
    public void onClick(View v) {
        // Every entry opens its screen directly; nothing here checks menu permissions.
        switch (v.getId()) {
            case R.id.my_tv_vip:  //我的会员
                Intent it = new Intent(getActivity(), MyVipActivity.class);
                it.putExtra("menuName", "我的会员");
                startActivity(it);
                break;
            case R.id.my_tv_order:  //零售开单
                Intent it2 = new Intent(getActivity(), MyOrderActivity.class);
                startActivity(it2);
                break;
            case R.id.my_tv_task:  //我的任务
                Intent it3 = new Intent(getActivity(), MyTaskActivity.class);
                startActivity(it3);
                break;
            case R.id.my_tv_achievement:  //我的业绩
                Intent it4 = new Intent();
                // The screen is chosen per click: with old-ERP mode on, the same entry opens
                // MyAchievementActivity2, with it off, MyAchievementActivity.
                if (BaseTools.isOldErp()) {
                    it4.setClass(getActivity(), MyAchievementActivity2.class);
                } else {
                    it4.setClass(getActivity(), MyAchievementActivity.class);
                }
                startActivity(it4);
                break;
            case R.id.my_tv_setup:  //设置
                Intent it5 = new Intent(getActivity(), MySetupActivity.class);
                startActivity(it5);
                break;
            case R.id.my_btn_logout:  //退出
                // Tag 1 matches the value onClearEvent acts on.
                ClearDialog2 clearDialog2 = ClearDialog2.newInstance(1, "温馨提示", "退出登录将清空登录相关信息...");
                clearDialog2.show(getActivity().getSupportFragmentManager(), "ClearDialog");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while the fragment is started; a ClearEvent posted after onStop
        // is not delivered here.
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
        // Only tag 1 runs the logout cleanup.
        if (clearEvent.getClearTag() == 1) {
            // getActivity() is null once detached, so the finish call is guarded.
            if (getActivity() != null) {
                getActivity().finish();
            }
            // Old-ERP mode blanks only "jsonInfo" in the "user" store; otherwise the whole store
            // is cleared.
            if (MainActivity.isOldErp) {
                SPUtils.put(getContext(), "user", "jsonInfo", "");
            } else {
                SPUtils.clear(getContext(), "user");
            }
            // The mode flag is written back after the clear so the "user" store still holds
            // isOldErp after logout.
            SPUtils.put(getContext(), "user", "isOldErp", MainActivity.isOldErp);
            SPUtils.clear(getContext());  //全局数据清空

            //清空完数据后跳入登录界面
            Intent it = new Intent(getActivity(), LoginActivity.class);
            // CLEAR_TOP finishes activities above an existing LoginActivity in the task instead of
            // stacking another login screen on top.
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        }
    }
}
