/*
 * Describes one function-menu entry: id and parent id, parent name, code, display name, an int
 * icon id, a remark, a Class reference held in c, an inclusion flag, and two positions linking it
 * to other menu lists. Several constructors cover different field combinations, and each sets only
 * the fields it takes. The position fields start at -1 and the flag at false. The class implements
 * Serializable, and all its fields are non-transient.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 功能菜单 Menu
 */
public class Menu implements Serializable {

    /**
     * parentId links an entry to its parent by id, while parentName is a separate text field.
     * Nothing keeps the two in step.
     */
    private String id;
    private String parentId;
    /**
     * 父级名称
     */
    private String parentName;
    /**
     * 菜单编码
     */
    private String menuCode;
    /**
     * 菜单名称
     */
    private String menuName;
    /**
     * 图标
     */
    private int imgResId;
    /**
     * 备注
     */
    private String remark;
    /**
     * 目标Class
     */
    private Class c;
    /**
     * 相关联菜单中的位置
     */
    private int relevanceUseMenuPos = -1;
    /**
     * 相关联 所有 菜单中的位置
     */
    private int relevanceAllMenuPos = -1;

    /**
     * Leaves every reference null, imgResId 0, isInclude false and both positions at -1.
     */
    public Menu() {
    }

    public Menu(int imgResId, Class c) {
        this.imgResId = imgResId;
        this.c = c;
    }

    /**
     * Sets only the name; id, code, icon and c stay unset.
     */
    public Menu(String menuName) {
        this.menuName = menuName;
    }

    public Menu(String parentName, int imgResId, Class c) {
        this.parentName = parentName;
        this.imgResId = imgResId;
        this.c = c;
    }

    public Menu(String parentName, String menuName) {
        this.parentName = parentName;
        this.menuName = menuName;
    }

    public Menu(String parentName, String menuCode, String menuName, int imgResId) {
        this.parentName = parentName;
        this.menuCode = menuCode;
        this.menuName = menuName;
        this.imgResId = imgResId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getImgResId() {
        return imgResId;
    }

    public void setImgResId(int imgResId) {
        this.imgResId = imgResId;
    }

    public Class getC() {
        return c;
    }

    public void setC(Class c) {
        this.c = c;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Prints id, parentId, parentName, menuCode, menuName, remark, imgResId and c. The inclusion
     * flag and both position fields are left out, so two entries that differ only in those print
     * the same.
     */
    @Override
    public String toString() {
        return "Menu{" +
                "id='" + id + '\'' +
                ", parentId='" + parentId + '\'' +
                ", parentName='" + parentName + '\'' +
                ", menuCode='" + menuCode + '\'' +
                ", menuName='" + menuName + '\'' +
                ", remark='" + remark + '\'' +
                ", imgResId=" + imgResId +
                ", c=" + c +
                '}';
    }

    /**
     * 在左侧使用菜单中是否包含
     */
    private boolean isInclude;

    /**
     * isInclude is declared after toString but is an ordinary instance field that starts false.
     * setInclude names its parameter include, so its assignment reaches the field without this.
     */
    public boolean isInclude() {
        return isInclude;
    }

    public void setInclude(boolean include) {
        isInclude = include;
    }

    /**
     * Returns -1 until set, because the field is initialised to -1. That lets a caller tell an
     * unset position from index 0.
     */
    public int getRelevanceUseMenuPos() {
        return relevanceUseMenuPos;
    }

    public void setRelevanceUseMenuPos(int relevanceUseMenuPos) {
        this.relevanceUseMenuPos = relevanceUseMenuPos;
    }

    public int getRelevanceAllMenuPos() {
        return relevanceAllMenuPos;
    }

    public void setRelevanceAllMenuPos(int relevanceAllMenuPos) {
        this.relevanceAllMenuPos = relevanceAllMenuPos;
    }
}
