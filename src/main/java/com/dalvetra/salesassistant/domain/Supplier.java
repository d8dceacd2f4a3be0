/*
 * Carries one supplier record as plain fields with paired getters and setters; nothing is computed
 * or validated, and as a Serializable bean it can be passed whole between components.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

//供应商信息
public class Supplier implements Serializable {
    private String id;
    private String name;
    private String channelAreaName;
    private int isNeedInvioces;//是否需要开票
    private String marketSalesName;
    /**
     * marketSalesId and marketSalesName are kept as separate strings, and nothing here keeps them
     * consistent with each other.
     */
    private String marketSalesId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChannelAreaName() {
        return channelAreaName;
    }

    public void setChannelAreaName(String channelAreaName) {
        this.channelAreaName = channelAreaName;
    }

    public int getIsNeedInvioces() {
        return isNeedInvioces;
    }

    public void setIsNeedInvioces(int isNeedInvioces) {
        this.isNeedInvioces = isNeedInvioces;
    }

    public String getMarketSalesName() {
        return marketSalesName;
    }

    public void setMarketSalesName(String marketSalesName) {
        this.marketSalesName = marketSalesName;
    }

    public String getMarketSalesId() {
        return marketSalesId;
    }

    public void setMarketSalesId(String marketSalesId) {
        this.marketSalesId = marketSalesId;
    }
}
