/*
 * Shows one group's Menu items as grid cells with an icon, a short name and optional add or remove
 * buttons. The status given at construction decides whether those buttons appear at all, and each
 * Menu's isInclude() then picks which one. Button taps are forwarded to the BaseActivity's addMenu
 * or delMenu with the cell position and the Menu.
 */
package com.dalvetra.salesassistant.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.BaseActivity;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.MenuUtils;

import java.util.List;

public class AllMenuGridViewAdapter extends BaseAdapter {
    private List<Menu> menuList;
    private LayoutInflater layoutInflater;

    private BaseActivity context;
    /**
     * Fixed for the life of the instance, so a new status needs a new adapter; AllMenuAdapter2
     * builds one on each bind.
     */
    private int status;

    public AllMenuGridViewAdapter(BaseActivity context, List<Menu> list, int status) {
        this.context = context;
        menuList = list;
        layoutInflater = LayoutInflater.from(context);

        this.status = status;
    }

    @Override
    public int getCount() {
        return menuList == null ? 0 : menuList.size();
    }

    @Override
    public Object getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_all_menu_grid, null);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_assit_analyze_iv);
            viewHolder.tv = (TextView) convertView.findViewById(R.id.item_assit_analyze_tv);
            viewHolder.ibtn_add = (ImageButton) convertView.findViewById(R.id.item_assit_analyze_ibtn_add);
            viewHolder.ibtn_del = (ImageButton) convertView.findViewById(R.id.item_assit_analyze_ibtn_del);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        final Menu menu = menuList.get(position);
        String menuName = menu.getMenuName();

        // Both views are made visible first, because a recycled cell may have been hidden for an
        // empty-name Menu.
        viewHolder.tv.setVisibility(View.VISIBLE);
        viewHolder.iv.setVisibility(View.VISIBLE);
        // An empty name leaves an invisible cell that still takes its grid slot, since INVISIBLE
        // keeps the space that GONE would drop.
        if (TextUtils.isEmpty(menuName)) {
            viewHolder.iv.setVisibility(View.INVISIBLE);
            viewHolder.tv.setVisibility(View.INVISIBLE);
        } else {
            // The icon is looked up by the full name, before the name is cut down below.
            viewHolder.iv.setImageResource(MenuUtils.findImageRes(menuName));
            // Only the text before the first hyphen is shown; for example, "Sales-Daily" displays
            // as "Sales".
            if (menuName.contains("-"))
                menuName = menuName.substring(0, menuName.indexOf("-"));
            viewHolder.tv.setText(menuName);
        }
        boolean isInclude = menu.isInclude();

        // Status 1 shows the remove button for included menus and the add button for the rest. Any
        // other status hides both.
        if (status == 1) {
            if (isInclude) {
                viewHolder.ibtn_del.setVisibility(View.VISIBLE);
                viewHolder.ibtn_add.setVisibility(View.GONE);
            } else {
                viewHolder.ibtn_add.setVisibility(View.VISIBLE);
                viewHolder.ibtn_del.setVisibility(View.GONE);
            }
        } else {
            viewHolder.ibtn_add.setVisibility(View.GONE);
            viewHolder.ibtn_del.setVisibility(View.GONE);
        }

        // Listeners are reset on every bind, so a recycled cell acts on the Menu it now shows. The
        // position passed on counts within this group's list only.
        viewHolder.ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.addMenu(position, menu);
            }
        });
        viewHolder.ibtn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.delMenu(position, menu);
            }
        });


        return convertView;
    }

    private class ViewHolder {
        ImageView iv;
        TextView tv;
        ImageButton ibtn_add;
        ImageButton ibtn_del;
    }
}
