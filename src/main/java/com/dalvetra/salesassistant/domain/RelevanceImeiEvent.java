/*
 * Immutable event that links an IMEI to a row. The code says which kind of row started the
 * selection. All fields are set in the constructor and have no setters.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 关联串号选择事件
 * code：42 套餐，43 分期，44 保险
 */
public class RelevanceImeiEvent {

    private int code;
    /** 发起选择的行 */
    private int index;
    /** 关联串号 */
    private String imei;

    public RelevanceImeiEvent(int code, int index, String imei) {
        this.code = code;
        this.index = index;
        this.imei = imei;
    }

    public int getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }

    public String getImei() {
        return imei;
    }
}
