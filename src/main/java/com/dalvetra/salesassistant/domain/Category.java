/*
 * Read-only product category row with an id, a parent id, a code and a name, none of which the
 * class sets itself.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 商品类别对象（category/queryGrid）
 */
public class Category {

    private String id;
    /** 上级类别ID */
    private String parentId;
    /** 类别编码 */
    private String categoryCode;
    private String name;

    public String getId() {
        return id;
    }

    /**
     * The hierarchy comes from matching this value against other categories' ids; it is not
     * resolved here.
     */
    public String getParentId() {
        return parentId;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getName() {
        return name;
    }
}
