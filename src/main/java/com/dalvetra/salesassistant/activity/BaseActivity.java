package com.dalvetra.salesassistant.activity;

import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.domain.Menu;

/**
 * 所有界面的基类：作为点击、列表滚动、列表点击和输入框的默认监听器，并保存分页加载的状态。
 * Subclasses bind tv_title and ibtn_back themselves, from common_tv_title and common_ibtn_back.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, TextWatcher {

    protected TextView tv_title;
    protected ImageButton ibtn_back;

    /**
     * Paging state of the list screens. isLoading is set when a load starts and cleared by the
     * task's onPostExecute; lastVisibleItem and totalItemCount come from onScroll.
     */
    protected boolean isLoading;
    protected int lastVisibleItem;
    protected int totalItemCount;

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible row, so it equals totalItemCount at the bottom of the list.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑动停止且最后一行可见时加载下一页。The position is read from the list itself, so a
        // screen whose own onScroll does not keep lastVisibleItem still pages at the bottom.
        if (scrollState == SCROLL_STATE_IDLE
                && view.getFirstVisiblePosition() + view.getChildCount() == view.getCount()) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    /**
     * 加载下一页。A screen without paging has nothing more to load, so the flag is released.
     */
    protected void onLoad() {
        isLoading = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 常用菜单中加入一个菜单，由编辑菜单的界面实现
     */
    public void addMenu(int position, Menu menu) {

    }

    /**
     * 常用菜单中移除一个菜单，由编辑菜单的界面实现
     */
    public void delMenu(int position, Menu menu) {

    }
}
