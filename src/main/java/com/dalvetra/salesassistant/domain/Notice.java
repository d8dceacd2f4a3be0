/*
 * Announcement message for lists and details: id, title, content, sender, publish time, and the
 * linked bill id and type. The three-argument constructor fills only title, sender and time. Id,
 * content, time and the bill fields have setters, so a summary object can be filled in step by
 * step.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 公告消息对象
 */
public class Notice implements Serializable {

    private String id;
    private String title;
    private String content;
    /** 发送人 */
    private String createrName;
    /** 发布时间 */
    private String createTime;
    private String billId;
    private String billType;

    public Notice() {
    }

    /**
     * Leaves id, content and the bill fields null until their setters are called.
     */
    public Notice(String title, String createrName, String createTime) {
        this.title = title;
        this.createrName = createrName;
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreaterName() {
        return createrName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
