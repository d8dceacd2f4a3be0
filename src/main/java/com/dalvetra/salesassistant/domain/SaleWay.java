/*
 * Read-only sale-way dictionary entry: an id, a display value and a default flag.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 销售方式字典（dictionary/getDictListByTypeName）
 */
public class SaleWay {

    private String id;
    private String dictValue;
    /** 1 为默认 */
    private int isDefault;

    public String getId() {
        return id;
    }

    public String getDictValue() {
        return dictValue;
    }

    public int getIsDefault() {
        return isDefault;
    }
}
