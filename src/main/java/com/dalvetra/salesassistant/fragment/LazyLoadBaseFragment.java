package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 数据看板各页的基类：布局由getLayoutRes给出，页面每次变为可见时调用onFragmentResume。
 * Visibility comes from the ViewPager's user-visible hint, and from onResume/onPause for the
 * page that is current when the activity comes back.
 */
public abstract class LazyLoadBaseFragment extends Fragment {

    protected View rootView;
    private boolean isViewCreated;
    /** onFragmentResume has run and the page has not been hidden since */
    private boolean currentVisibleState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutRes(), container, false);
            initView(rootView, inflater);
        } else {
            // The kept view must leave its old parent before the pager adds it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        isViewCreated = true;
        if (getUserVisibleHint() && !isHidden()) {
            dispatchUserVisibleHint(true);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists the hint is only stored; onCreateView reads it.
        if (isViewCreated) {
            if (isVisibleToUser && !currentVisibleState) {
                dispatchUserVisibleHint(true);
            } else if (!isVisibleToUser && currentVisibleState) {
                dispatchUserVisibleHint(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isViewCreated && !currentVisibleState && getUserVisibleHint() && !isHidden()) {
            dispatchUserVisibleHint(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentVisibleState && getUserVisibleHint()) {
            dispatchUserVisibleHint(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
        currentVisibleState = false;
    }

    private void dispatchUserVisibleHint(boolean visible) {
        currentVisibleState = visible;
        if (visible) {
            onFragmentResume();
        }
    }

    /**
     * 页面布局
     */
    protected abstract int getLayoutRes();

    /**
     * 布局第一次创建后初始化控件
     */
    protected abstract void initView(View rootView, LayoutInflater inflater);

    /**
     * 页面变为可见
     */
    public void onFragmentResume() {

    }

    /**
     * 看板标题栏换了日期（value为null）或公司后重新查询
     */
    public void conditionSearch(Map<String, String> value) {

    }
}
