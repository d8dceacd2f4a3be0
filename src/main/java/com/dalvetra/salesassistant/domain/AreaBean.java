/*
 * Third level of the address picker: an area's name and code, shown by name when turned into text.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 地区对象，地址选择器第三级
 */
public class AreaBean {

    /** 地区名称 */
    private String name;
    /** 地区编码 */
    private String code;

    /**
     * Leaves both fields null until they are set by reflection.
     */
    public AreaBean() {
    }

    public AreaBean(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
