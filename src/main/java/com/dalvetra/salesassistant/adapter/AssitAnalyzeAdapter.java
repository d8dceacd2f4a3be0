/*
 * Fills a grid of menu cells from a list of Menu objects. getView inflates a cell once, stores its
 * icon and label views in a ViewHolder tag, and then fills them from the menu name at that
 * position. MenuUtils picks the icon by the full name, while the label shows a trimmed name, and
 * entries with no name leave a blank cell. The list is held by reference, so the caller changes it
 * and calls notifyDataSetChanged to redraw.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.MenuUtils;

import java.util.List;

/**
 * 助手、分析页的菜单宫格适配器
 */
public class AssitAnalyzeAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Held by reference, not copied; getCount reports zero rows for null.
     */
    private List<Menu> menuList;

    public AssitAnalyzeAdapter(Activity context, List<Menu> menuList) {
        this.menuList = menuList;
        layoutInflater = LayoutInflater.from(context);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled cell already carries its ViewHolder in the tag, so the view lookups and the
        // hiding of the buttons happen only once per inflated cell.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Passing the parent with attachToRoot false gives the cell layout params suited to
            // the grid, and the grid still adds the view itself.
            convertView = layoutInflater.inflate(R.layout.item_all_menu_grid, parent, false);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_assit_analyze_iv);
            viewHolder.tv = (TextView) convertView.findViewById(R.id.item_assit_analyze_tv);
            // This grid is never edited, so the add and delete buttons stay hidden.
            convertView.findViewById(R.id.item_assit_analyze_ibtn_add).setVisibility(View.GONE);
            convertView.findViewById(R.id.item_assit_analyze_ibtn_del).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String menuName = menuList.get(position).getMenuName();
        // Padding cells (new Menu()) have no name: they keep their slot but draw nothing.
        if (TextUtils.isEmpty(menuName)) {
            viewHolder.iv.setVisibility(View.INVISIBLE);
            viewHolder.tv.setVisibility(View.INVISIBLE);
        } else {
            // Both views are made visible again because a recycled cell may have been drawn blank
            // for an earlier position.
            viewHolder.iv.setVisibility(View.VISIBLE);
            viewHolder.tv.setVisibility(View.VISIBLE);
            viewHolder.iv.setImageResource(MenuUtils.findImageRes(menuName));
            // Only the part before the first "-" is shown; the icon is found by the full name.
            if (menuName.contains("-")) {
                // For example, "Sales-Daily" becomes "Sales", and a name that starts with "-"
                // gives an empty label.
                menuName = menuName.substring(0, menuName.indexOf("-"));
            }
            viewHolder.tv.setText(menuName);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView iv;
        TextView tv;
    }
}
