/*
 * First level of a province, city and area picker. It holds a province's name and code and its
 * list of cities.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 省份对象（assets/province.json），地址选择器第一级
 */
public class AddressInfo {

    /** 省份名称 */
    private String name;
    /** 省份编码 */
    private String code;
    /** 该省的城市 */
    private List<CityBean> city;

    public String getCode() {
        return code;
    }

    public List<CityBean> getCity() {
        return city;
    }

    /**
     * 选择器显示的文字
     */
    public String getPickerViewText() {
        return name;
    }

    @Override
    public String toString() {
        // toString and getPickerViewText both return the name, so a province shows by name
        // wherever it is turned into text.
        return name;
    }
}
