/*
 * Holds one subscription row: a config id and name, a type string and an int message count, filled
 * either all at once through the four-argument constructor or one field at a time through setters
 * after the no-arg constructor.
 */
package com.dalvetra.salesassistant.domain;

public class Subscribe {
    private String rssConfigId;
    private int msgCnt;
    private String rssType;
    private String rssConfigName;

    public Subscribe() {
        super();
    }

    /**
     * Stores the arguments in the order given with no checks, so null strings and a negative
     * msgCnt are kept as they are.
     */
    public Subscribe(String rssConfigId, int msgCnt, String rssType, String rssConfigName) {
        this.rssConfigId = rssConfigId;
        this.msgCnt = msgCnt;
        this.rssType = rssType;
        this.rssConfigName = rssConfigName;
    }

    public String getRssConfigId() {
        return rssConfigId;
    }

    public void setRssConfigId(String rssConfigId) {
        this.rssConfigId = rssConfigId;
    }

    public int getMsgCnt() {
        return msgCnt;
    }

    public void setMsgCnt(int msgCnt) {
        this.msgCnt = msgCnt;
    }

    public String getRssType() {
        return rssType;
    }

    public void setRssType(String rssType) {
        this.rssType = rssType;
    }

    public String getRssConfigName() {
        return rssConfigName;
    }

    public void setRssConfigName(String rssConfigName) {
        this.rssConfigName = rssConfigName;
    }
}
