/*
 * One option in a multi-select help list, with optional product details such as full name, code,
 * IMEI and stock-in date. The constructors cover three cases: empty, name only, or id and name.
 * Other fields stay null, and the selected flag is the only mutable state.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 多选帮助选项对象
 */
public class HelpOption implements Serializable {

    private String id;
    private String name;
    /** 商品全称 */
    private String fullName;
    /** 助记码 */
    private String helpCode;
    private String imei;
    /** 入库日期 */
    private String purDate;
    /** 是否选中 */
    private boolean selected;

    public HelpOption() {
    }

    /**
     * Leaves id null, so code that keys on getId must handle options built this way.
     */
    public HelpOption(String name) {
        this.name = name;
    }

    public HelpOption(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getHelpCode() {
        return helpCode;
    }

    public String getImei() {
        return imei;
    }

    public String getPurDate() {
        return purDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
