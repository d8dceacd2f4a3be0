/*
 * Holds a list of Bluetooth devices for a list view, with at most one highlighted row. Devices can
 * be added without duplicates, removed, cleared or replaced as a whole, and each of these changes
 * refreshes the view; setting the selection does not. getView highlights the row matching
 * selectPosition. It labels each row with the device name and two characters of its address, or
 * with the full address when the name is empty. getPosiontByAddress turns an address into the
 * position that setSelectByPosition expects.
 */
package com.dalvetra.salesassistant.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备列表适配器
 */
@Deprecated
public class DeviceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    //已经选择的位置
    private int selectPosition = -1;

    private List<BluetoothDevice> list = new ArrayList<>();

    public DeviceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;

    }

    @Override
    public int getCount() {//得到当前适配器得到数据源大小
        return list == null ? 0 : list.size();
    }

    public void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice equality, which compares hardware addresses, so a
        // device reported again by a repeated scan is not added twice; the view is refreshed
        // either way.
        if (!list.contains(device)) {
            list.add(device);
        }
        notifyDataSetChanged();
    }

    public void deleteDevice(BluetoothDevice device) {
        int position = list.indexOf(device);
        if (position != -1) {
            list.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {//得到指定位置数据
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {//指定位置的行，就是position
        return position;
    }

    //清空数据源
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * 更新数据
     */
    public void onDataChanged(List<BluetoothDevice> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    /**
     * 得到每一项显示
     *
     * position：得到数据源里面数据角标的位置
     * view：当前位置得到每一条显示视图
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if (view == null) {
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.device_item, null);
            vh.tv = (TextView) view.findViewById(R.id.tv_device);
            // The layout's original background is saved once per inflated row, so unselected rows
            // can have it restored after being highlighted.
            vh.defaultBg = vh.tv.getBackground();
            view.setTag(vh);
            vh.tv.setTag(position);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        BluetoothDevice device = list.get(position);
        // The highlight is set on the selected row and reset to the default background otherwise.
        if (selectPosition == position) {//高亮
            vh.tv.setBackground(ContextCompat.getDrawable(context, R.color.button_press_true_alpha));
        } else {
            vh.tv.setBackground(vh.defaultBg);
        }
        // Unnamed devices are shown by their address.
        if (device.getName()!=null&&device.getName().length() > 0) {
            String address=device.getAddress();
            // The label keeps only the character at index 4 and the last character of the address,
            // and shows them in brackets after the name.
            address=address.substring(4,5)+address.substring(address.length()-1);
            vh.tv.setText(device.getName()+"(" +address + ")");
        } else {
            vh.tv.setText(device.getAddress());
        }

        return view;
    }

    /**
     * 设置选中位置
     */
    public void setSelectByPosition(int position) {
        // This does not trigger a refresh; the highlight appears the next time the list calls
        // getView, for example after notifyDataSetChanged. A value of -1 matches no row and so
        // clears the highlight.
        this.selectPosition = position;
    }

    /**
     * 根据设备地址取得其在列表中的位置，找不到时返回-1
     */
    public int getPosiontByAddress(String macAddress) {
        int position = -1;
        // The loop runs over the whole list without stopping at a match; when nothing matches, the
        // initial -1 is returned.
        for (BluetoothDevice ent : list) {
            if (ent.getAddress().equals(macAddress)) {
                position = list.indexOf(ent);
            }
        }
        return position;
    }

    class ViewHolder {
        TextView tv;
        Drawable defaultBg;
    }
}
