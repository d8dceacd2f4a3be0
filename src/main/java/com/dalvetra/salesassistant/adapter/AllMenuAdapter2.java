/*
 * Groups Menu items by parent name into one list row per group, each row holding a grid; each grid
 * uses AllMenuGridViewAdapter and receives the current edit status. getGroupData builds groupData
 * (the first Menu per parent name) and childrenData (every Menu per parent name) as index-aligned
 * lists. setEditStatus stores a new status and triggers a rebind, which rebuilds each grid adapter
 * with it. The grids call back into the BaseActivity to add or remove menus.
 */
package com.dalvetra.salesassistant.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.BaseActivity;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.MenuUtils;
import com.dalvetra.salesassistant.widget.CustomGridView;

import java.util.ArrayList;
import java.util.List;

public class AllMenuAdapter2 extends BaseAdapter {

    /**
     * 二级列表组元素列表里面存放的是每组元素一级标题的数据
     */
    private final List<Menu> groupData = new ArrayList<Menu>();
    /**
     * Kept as a BaseActivity because AllMenuGridViewAdapter calls its addMenu and delMenu.
     */
    private BaseActivity context;
    /**
     * Flat source list read by getGroupData for the children, so it must be set before that call,
     * as the constructor and onDataChange do.
     */
    private List<Menu> optionsList;
    /**
     * 二级列表元素里面存放的是每组元素的二级标题数据
     */
    private List<List<Menu>> childrenData = new ArrayList<List<Menu>>();
    private LayoutInflater inflater;

    /**
     * Defaults to 0. AllMenuGridViewAdapter shows its add and remove buttons only when this is 1.
     */
    private int status;

    public AllMenuAdapter2(BaseActivity context, List<Menu> objects) {
        this.context = context;
        optionsList = objects;
        inflater = LayoutInflater.from(context);
        getGroupData(objects);
    }

    /**
     * 组织数据源（分类组数据和子数据）
     *
     * @param list 数据源
     */
    private void getGroupData(List<Menu> list) {
        // Both derived lists are rebuilt from scratch on each call, so repeated updates do not
        // pile up.
        childrenData.clear();
        groupData.clear();

        groupData.addAll(list);

        // 初始化组元素列表
        for (int i = 0; i < groupData.size(); i++)
            for (int j = groupData.size() - 1; j > i; j--) {
                // Walking j backward from the end means a removal only shifts entries already
                // compared. The first Menu per parent name is kept in order; for example, parents
                // A, B, A give the groups A, B.
                if (groupData.get(i).getParentName().equals(groupData.get(j).getParentName()))
                    groupData.remove(j);
            }

        // 初始化元素数据列表，不赋值控制台会出现indexoutofbound异常
        for (int i = 0; i < groupData.size(); i++) {
            List<Menu> childItem = new ArrayList<Menu>();
            childItem.clear();
            for (int j = 0; j < optionsList.size(); j++) {
                // Collects, in source order, every Menu whose parent name equals the group's.
                // childrenData therefore stays index-aligned with groupData.
                if (groupData.get(i).getParentName().equals(optionsList.get(j).getParentName()))
                    childItem.add(optionsList.get(j));
            }
            childrenData.add(childItem);
        }
    }

    public void onDataChange(List<Menu> list) {
        optionsList = list;

        getGroupData(list);
        notifyDataSetChanged();
    }

    /**
     * Empties the caller's list object along with both derived lists.
     */
    public void clear() {
        optionsList.clear();
        groupData.clear();
        childrenData.clear();

        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        return groupData == null ? 0 : groupData.size();
    }

    @Override
    public Menu getItem(int position) {
        return groupData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_all_menu, null);
            viewHolder.tv_groupName = (TextView) convertView.findViewById(R.id.item_all_menu_tv_group);
            viewHolder.gv = (CustomGridView) convertView.findViewById(R.id.item_all_menu_gv);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        Menu fun = getItem(position);
        String groupName = fun.getParentName();
        viewHolder.tv_groupName.setText(groupName);

        List<Menu> menuList = childrenData.get(position);
        // A fresh grid adapter per bind is how a status change reaches the grids, because
        // AllMenuGridViewAdapter fixes its status at construction.
        final AllMenuGridViewAdapter adapter = new AllMenuGridViewAdapter(context, menuList, status);
        viewHolder.gv.setAdapter(adapter);

        viewHolder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The inner position counts within this group's grid. Menus with an empty name are
                // skipped rather than launched.
                Menu menu = (Menu) parent.getItemAtPosition(position);
                String menuName = menu.getMenuName();
                if (!TextUtils.isEmpty(menuName))
                    MenuUtils.startActivity(context, menuName);
            }
        });


        return convertView;
    }

    /**
     * Status is read only in getView, so notifyDataSetChanged is needed before the grids pick up
     * the new value.
     */
    public void setEditStatus(int status) {
        this.status = status;

        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView tv_groupName;
        CustomGridView gv;
    }
}
