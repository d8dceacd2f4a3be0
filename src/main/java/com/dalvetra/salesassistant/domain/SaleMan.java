/*
 * Read-only user entry: an id, a real name and a store name, exposed through getters only.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 用户（业务员）对象（user/queryGrid）
 */
public class SaleMan {

    private String id;
    private String realName;
    private String companyName;

    public String getId() {
        return id;
    }

    public String getRealName() {
        return realName;
    }

    public String getCompanyName() {
        return companyName;
    }
}
