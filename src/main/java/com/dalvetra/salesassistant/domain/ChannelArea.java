/*
 * Read-only channel area record with an id, a code and a name, none of which the class sets
 * itself.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 渠道地区对象（channelArea/queryGrid）
 */
public class ChannelArea {

    private String id;
    private String code;
    private String name;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
