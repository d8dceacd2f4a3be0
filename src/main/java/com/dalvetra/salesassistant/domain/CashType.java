/*
 * Pairs an id with a cash name; being Serializable, instances can be put into Intent extras or
 * Bundles.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

public class CashType implements Serializable{
    private String cashName;
    private String id;

    public String getCashName() {
        return cashName;
    }

    public void setCashName(String cashName) {
        this.cashName = cashName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
