/*
 * Tree node holding an id, a parent id, a label, expand and check flags, and direct links to its
 * parent and children. Level and visibility are computed by walking up the parent links, not
 * stored. Collapsing a node collapses its whole subtree recursively. The parent and child links
 * are set separately, so whoever builds the tree must keep both sides in step.
 */
package com.dalvetra.salesassistant.domain.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点，由 SimpleTreeAdapter 根据 @TreeNodeId、@TreeNodePid、@TreeNodeLabel 标出的字段生成
 */
public class Node {

    private String id;
    /** 父节点ID，根节点的父节点在数据中不存在 */
    private String pId;
    private String name;
    /** 是否展开 */
    private boolean isExpand;
    /** 是否选中 */
    private boolean isChecked;
    private Node parent;
    /**
     * Starts as an empty mutable list. getChildren returns this list itself, so adding to it
     * changes the node.
     */
    private List<Node> children = new ArrayList<>();

    public Node(String id, String pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * 收起时一并收起所有子节点
     */
    public void setExpand(boolean isExpand) {
        // Expanding affects only this node. Collapsing recurses, so collapsing a root, for
        // example, also collapses its children and grandchildren.
        this.isExpand = isExpand;
        if (!isExpand) {
            for (Node node : children) {
                node.setExpand(false);
            }
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        // Does not add this node to the parent's children. The caller must also add it through
        // parent.getChildren().
        this.parent = parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * 层级，根节点为 0
     */
    public int getLevel() {
        // Recurses up to the root. A root returns 0, its child 1 and a grandchild 2.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /**
     * 父节点是否展开，根节点视为展开
     */
    public boolean isParentExpand() {
        // Checks only the direct parent. Because collapsing cascades down, any node under a
        // collapsed ancestor is collapsed as well, unless it was expanded again later.
        return parent == null || parent.isExpand();
    }
}
