/*
 * Turns any list of objects into a collapsible tree shown in a ListView. Reflection reads each
 * object's annotated id, parent id and label into Node objects. Parent and child links are then
 * built by matching ids, and the roots are walked depth-first into mAllNodes. mVisibleNodes is
 * filtered from mAllNodes and is what the ListView sees. A tap expands or collapses a branch or
 * toggles a leaf, then refilters and redraws. The constructor attaches the click handler to the
 * ListView it is given, so row positions only line up if this adapter is set on that same list.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.tree.Node;
import com.dalvetra.salesassistant.domain.tree.TreeNodeId;
import com.dalvetra.salesassistant.domain.tree.TreeNodeLabel;
import com.dalvetra.salesassistant.domain.tree.TreeNodePid;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表适配器：数据对象用@TreeNodeId、@TreeNodePid、@TreeNodeLabel标出id、父id和名称，
 * 点击有子节点的行展开或收起，勾选框标记选中的节点
 */
public class SimpleTreeAdapter<T> extends BaseAdapter {

    private LayoutInflater inflater;
    /** 全部节点，按树的先序排列 */
    private List<Node> mAllNodes = new ArrayList<>();
    /** 当前显示的节点 */
    private List<Node> mVisibleNodes = new ArrayList<>();
    /** 每一层的缩进 */
    private int mIndent;

    public SimpleTreeAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLevel)
            throws IllegalAccessException {
        inflater = LayoutInflater.from(context);
        // The indent is 20 dp converted to pixels. On a density-2.0 screen that is 40 px per
        // level, so a node at level 2 is padded 80 px.
        mIndent = (int) (20 * context.getResources().getDisplayMetrics().density);

        List<Node> nodes = convertDatas2Nodes(datas);
        // Roots are the nodes whose parent id matches no node in the data.
        for (Node node : nodes) {
            if (node.isRoot()) {
                addNode(node, defaultExpandLevel);
            }
        }
        // This must come after the addNode loop, because the visible list is built from mAllNodes.
        filterVisibleNode();

        // Replaces any item click listener already on the ListView, and routes every tap to
        // expandOrCollapse with the visible position.
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                expandOrCollapse(position);
            }
        });
    }

    /**
     * 全部节点（含未展开的），用于取出勾选的节点
     */
    public List<Node> getAllNodes() {
        // Returns the live list, not a copy, so callers see check states as the user changes them.
        return mAllNodes;
    }

    /**
     * Only each object's own declared fields are read, so annotations on superclass fields are not
     * seen. A missing annotation leaves that id, pId or label null.
     */
    private List<Node> convertDatas2Nodes(List<T> datas) throws IllegalAccessException {
        List<Node> nodes = new ArrayList<>();
        for (T t : datas) {
            String id = null;
            String pId = null;
            String label = null;
            for (Field f : t.getClass().getDeclaredFields()) {
                if (f.getAnnotation(TreeNodeId.class) != null) {
                    // setAccessible lets private annotated fields, such as those in CategoryBean,
                    // be read.
                    f.setAccessible(true);
                    // Values become strings so that ids of any type compare by equals in the
                    // linking pass. If several fields carry the same annotation, the last one read
                    // wins.
                    id = valueOf(f.get(t));
                }
                if (f.getAnnotation(TreeNodePid.class) != null) {
                    f.setAccessible(true);
                    pId = valueOf(f.get(t));
                }
                if (f.getAnnotation(TreeNodeLabel.class) != null) {
                    f.setAccessible(true);
                    label = valueOf(f.get(t));
                }
            }
            nodes.add(new Node(id, pId, label));
        }

        // 设置父子关系
        for (Node n : nodes) {
            // Every node is paired with every other node. A node whose parent id matches several
            // nodes is added as a child of each one, and setParent is called once per match.
            for (Node m : nodes) {
                // A null id never matches, so a node without an id gets no children. The m != n
                // check keeps a node from becoming its own parent when its id equals its parent
                // id.
                if (m != n && m.getId() != null && m.getId().equals(n.getpId())) {
                    m.getChildren().add(n);
                    n.setParent(m);
                }
            }
        }
        return nodes;
    }

    private static String valueOf(Object value) {
        // Null stays null instead of becoming the text "null", so a missing id or parent id cannot
        // match anything.
        return value == null ? null : value.toString();
    }

    /**
     * 先序加入节点，层级小于defaultExpandLevel的节点默认展开
     */
    private void addNode(Node node, int defaultExpandLevel) {
        // filterVisibleNode copies nodes in mAllNodes order. Adding the parent before its children
        // is what puts each child's row directly under its parent's row.
        mAllNodes.add(node);
        if (node.getLevel() < defaultExpandLevel) {
            // This only ever sets expand to true; deeper nodes keep whatever expand state a new
            // Node starts with.
            node.setExpand(true);
        }
        for (Node child : node.getChildren()) {
            addNode(child, defaultExpandLevel);
        }
    }

    /**
     * Collapsing a node collapses its whole subtree, so an expanded parent means every ancestor
     * is expanded too.
     */
    private void filterVisibleNode() {
        // The list is rebuilt from scratch on every toggle, so ListView positions shift as
        // branches open or close.
        mVisibleNodes.clear();
        for (Node node : mAllNodes) {
            if (node.isRoot() || node.isParentExpand()) {
                mVisibleNodes.add(node);
            }
        }
    }

    private void expandOrCollapse(int position) {
        // position indexes the visible list, not mAllNodes, matching what getItem returns for the
        // same row.
        Node node = mVisibleNodes.get(position);
        if (node.isLeaf()) {
            // A leaf has nothing to open, so tapping its row ticks it instead.
            node.setChecked(!node.isChecked());
        } else {
            // Only the tapped node's flag flips; which rows appear or vanish is worked out by the
            // refilter that follows.
            node.setExpand(!node.isExpand());
            filterVisibleNode();
        }
        // This is needed in both branches: the leaf case changes a checkbox, and the branch case
        // changes the row count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVisibleNodes.size();
    }

    @Override
    public Node getItem(int position) {
        return mVisibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_tree, parent, false);
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.item_tree_iv_icon);
            holder.cb_check = (CheckBox) convertView.findViewById(R.id.item_tree_cb_check);
            holder.tv_label = (TextView) convertView.findViewById(R.id.item_tree_tv_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Node node = mVisibleNodes.get(position);
        // Padding is reset on every bind, because a recycled row may have shown a node at another
        // depth.
        convertView.setPadding(node.getLevel() * mIndent, 0, 0, 0);
        if (node.isLeaf()) {
            // INVISIBLE rather than GONE keeps the icon's space, so leaf labels line up with
            // branch labels at the same level.
            holder.iv_icon.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_icon.setVisibility(View.VISIBLE);
            // Uses the platform's up arrow for an open branch and its down arrow for a closed one.
            holder.iv_icon.setImageResource(node.isExpand()
                    ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        }
        holder.tv_label.setText(node.getName());
        // setChecked does not fire the OnClickListener, so restoring the box on bind never changes
        // any node.
        holder.cb_check.setChecked(node.isChecked());
        // The listener is set on every bind, so a recycled row ticks the node it shows now.
        holder.cb_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled by the time this runs, so its new state is copied
                // into the node.
                node.setChecked(holder.cb_check.isChecked());
            }
        });
        return convertView;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    static class ViewHolder {
        ImageView iv_icon;
        CheckBox cb_check;
        TextView tv_label;
    }
}
