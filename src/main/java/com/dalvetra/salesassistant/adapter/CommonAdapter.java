/*
 * Base adapter for lists whose rows share one layout. getView gets a new or recycled row through
 * ViewHolder.get with the fixed layout id, then passes it with the row's item to the subclass's
 * convert, and returns the holder's view.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用适配器，子类只需实现convert为每一行填充数据
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    /**
     * The caller's list is held by reference, so rows added to it show after notifyDataSetChanged.
     */
    protected List<T> mDatas;
    private final int mItemLayoutId;

    public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
        this.mContext = context;
        this.mDatas = mDatas;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

    /**
     * Called for every row shown, recycled ones too, so it must set every view it uses rather than
     * only the ones that changed.
     */
    public abstract void convert(ViewHolder helper, T item);
}
