/*
 * Placeholder page for the data board. It gives the lazy-loading base class a layout resource and
 * an empty initView, so it shows that layout with no data and no listeners.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dalvetra.salesassistant.R;

/**
 * 数据看板中没有权限的页面的占位页
 */
public class BlankFragment extends LazyLoadBaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public BlankFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the two strings under the param1 and param2 keys. Nothing in this class reads them
     * back.
     */
    public static BlankFragment newInstance(String param1, String param2) {
        BlankFragment fragment = new BlankFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_blank;
    }

    @Override
    protected void initView(View rootView, LayoutInflater inflater) {

    }
}
