/*
 * Marks one subscribed message as read, carrying both its list position and its id so the list
 * entry and the message itself can be located.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 订阅消息已读事件
 */
public class MsgSubscribe {

    /** 消息在列表中的位置 */
    private int position;
    /** 消息ID */
    private String id;

    public MsgSubscribe(int position, String id) {
        this.position = position;
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public String getId() {
        return id;
    }
}
