/*
 * Read-only bank account record. Nothing in the class sets its fields, so they stay null unless
 * filled by reflection.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 银行账户对象（account/queryGrid）
 */
public class Account {

    private String id;
    /** 账户名称 */
    private String name;
    /** 账号 */
    private String accountNo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccountNo() {
        return accountNo;
    }
}
