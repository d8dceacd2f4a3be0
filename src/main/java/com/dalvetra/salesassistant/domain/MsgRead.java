/*
 * Read-notification event that pairs a message category with the number of messages marked read;
 * both values are fixed at construction.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 消息已读事件
 * type：1 公告，2 订阅消息，3 审批；num 为已读条数
 */
public class MsgRead {

    private int type;
    private int num;

    public MsgRead(int type, int num) {
        this.type = type;
        this.num = num;
    }

    public int getType() {
        return type;
    }

    public int getNum() {
        return num;
    }
}
