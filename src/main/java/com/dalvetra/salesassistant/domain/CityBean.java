/*
 * Second level of the address picker: a city with its code and its list of areas.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 城市对象，地址选择器第二级
 */
public class CityBean {

    /** 城市名称 */
    private String name;
    /** 城市编码 */
    private String code;
    /** 该城市的地区 */
    private List<AreaBean> area;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public List<AreaBean> getArea() {
        return area;
    }

    /**
     * Returns the name alone, so any view that renders items through toString shows the city name.
     */
    @Override
    public String toString() {
        return name;
    }
}
