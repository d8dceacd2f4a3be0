/*
 * Immutable selection event for the data board: a code, a value and a selected position. All three
 * are set once in the constructor, and no setters exist.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 数据看板商品选择事件
 */
public class ProductEvent {

    private int code;
    private String value;
    /** 选中的位置，-1 为未选 */
    private int position;

    public ProductEvent(int code, String value, int position) {
        this.code = code;
        this.value = value;
        this.position = position;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }
}
