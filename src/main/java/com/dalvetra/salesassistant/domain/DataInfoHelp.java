/*
 * Pairs an id with a display name as one category choice on the data board; both are fixed at
 * construction, and the class is Serializable for passing between screens.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 数据看板类别选择项
 */
public class DataInfoHelp implements Serializable {

    private String id;
    private String name;

    public DataInfoHelp(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
