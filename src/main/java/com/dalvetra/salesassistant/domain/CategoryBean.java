/*
 * Category tree data whose three fields are marked for SimpleTreeAdapter as id, parent id and
 * label.
 */
package com.dalvetra.salesassistant.domain;

import com.dalvetra.salesassistant.domain.tree.TreeNodeId;
import com.dalvetra.salesassistant.domain.tree.TreeNodeLabel;
import com.dalvetra.salesassistant.domain.tree.TreeNodePid;

/**
 * 类别树节点数据，字段由注解标出，供 SimpleTreeAdapter 反射读取
 */
public class CategoryBean {

    /**
     * There are no getters, so these values are reached only by reflection on the annotations.
     */
    @TreeNodeId
    private String id;
    @TreeNodePid
    private String parentId;
    @TreeNodeLabel
    private String name;

    /**
     * SimpleTreeAdapter links this bean as a child of whichever bean's id equals its parentId.
     */
    public CategoryBean(String id, String parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }
}
