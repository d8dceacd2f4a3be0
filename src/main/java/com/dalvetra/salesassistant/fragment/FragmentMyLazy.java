package com.dalvetra.salesassistant.fragment;

import android.support.v4.app.Fragment;

import java.util.Map;

/**
 * 懒加载Fragment的基类：放在ViewPager中，页面可见时才调用lazyLoad加载数据。
 * Subclasses check their own isPrepared flag (set at the end of onCreateView, which calls
 * lazyLoad again) together with isVisible, so the load runs once both are true.
 */
public abstract class FragmentMyLazy extends Fragment {

    /** 页面是否对用户可见 */
    protected boolean isVisible;

    /** 分页加载的状态，isLoading由加载任务的onPostExecute复位 */
    protected boolean isLoading;
    protected int lastVisibleItem;
    protected int totalItemCount;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = getUserVisibleHint();
        if (isVisible) {
            lazyLoad();
        }
    }

    /**
     * 可见且布局准备好时加载数据
     */
    protected abstract void lazyLoad();

    /**
     * 宿主界面的条件查询，null表示只换了日期等公共条件
     */
    public void conditionSearch(Map<String, String> value) {

    }

    /**
     * 宿主界面搜索框的模糊查询
     */
    public void fuzzySearch(String fuzzyStr) {

    }

    /**
     * 宿主界面的重置
     */
    public void reset() {

    }
}
