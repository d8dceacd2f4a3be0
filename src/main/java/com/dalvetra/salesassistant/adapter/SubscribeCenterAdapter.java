/*
 * Lists subscription channels, each with its name, an unread-count badge and an icon loaded with
 * Glide. The icon URL is looked up in a static map keyed by the upper-cased rssType of each
 * Subscribe. The constructor fills that map, so an adapter must be built before any row is bound.
 * Row views are reused through a ViewHolder held in each view's tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Subscribe;
import com.dalvetra.salesassistant.widget.BadgeView;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

/**
 * 订阅中心列表适配器
 *
 */
public class SubscribeCenterAdapter extends BaseAdapter {

    private Activity acty;
    private List<Subscribe> data;
    private LayoutInflater inflater;
    /**
     * Static, so all adapter instances share one map; each constructor call puts the same keys
     * again, which only overwrites entries with equal values.
     */
    private final static HashMap<String, String> types = new HashMap<>();

    public SubscribeCenterAdapter(Activity acty, List<Subscribe> data) {
        this.acty = acty;
        this.data = data;
        this.inflater = LayoutInflater.from(acty);
        // Keys are upper case to match the toUpperCase lookup in getView.
        types.put("PURREQ", "https://assets.erp.example/msg_pur_req.png");
        types.put("PO", "https://assets.erp.example/msg_pur.png");
        types.put("IALCO", "https://assets.erp.example/msg_move_out.png");
        types.put("IALCOUT", "https://assets.erp.example/msg_move_in.png");
        types.put("TRANS_OUT", "https://assets.erp.example/msg_trans_in.png");
        types.put("TRANSO", "https://assets.erp.example/msg_trans_out.png");
        types.put("WSAO", "https://assets.erp.example/msg_sale_out.png");
        types.put("RETAIL_ORDER", "https://assets.erp.example/msg_retial_out.png");
        types.put("STOCK_TAKE", "https://assets.erp.example/msg_stocktake_task.png");
        types.put("WORK_GOAL", "https://assets.erp.example/msg_workgoal_task.png");
        types.put("INVENTORY_WARM", "https://assets.erp.example/msg_inventory.png");
        types.put("INVENTORY_AGE_WARM", "https://assets.erp.example/msg_inventory_age.png");
        types.put("MEMBER_BIRTHDAY_WARM", "https://assets.erp.example/msg_birthday.png");
        types.put("UNSALABLE_PRODUCT", "https://assets.erp.example/msg_unsalable.png");
        // SYS_LEVEL and the UN_PAYIN_WARN entry below share one image.
        types.put("SYS_LEVEL", "https://assets.erp.example/system-remind.png");
        //欠款提醒
        types.put("UN_PAYIN_WARN", "https://assets.erp.example/system-remind.png");
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Subscribe getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_subscribe_center, null);
            viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.item_subs_iv_icon);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_subs_tv_name);
            viewHolder.llyt = (LinearLayout) convertView.findViewById(R.id.item_subs_llyt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Subscribe subscribe = data.get(position);
        viewHolder.tv_name.setText(subscribe.getRssConfigName());
        //显示未读消息个数
        BadgeView bdv = new BadgeView(acty);
        // A new BadgeView is built on each bind and attached to the row's llyt, showing the
        // Subscribe's msgCnt as its count.
        bdv.setBadgeCount(subscribe.getMsgCnt());
        bdv.setTargetView(viewHolder.llyt);

        // Upper-casing lets a lower-case type such as "po" match the "PO" key; a type missing from
        // the map yields a null URL.
        String readType = subscribe.getRssType().toUpperCase();
        // Glide.with(acty) ties the load to the activity's lifecycle, and into(iv_icon) replaces
        // any earlier load on this recycled ImageView so stale icons are not shown.
        Glide.with(acty).load(types.get(readType)).placeholder(R.mipmap.default_pic)
                .dontAnimate().into(viewHolder.iv_icon);
        return convertView;
    }

    class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        LinearLayout llyt;
    }
}
