/*
 * Help-selection event whose constructors each fill a different subset of fields; any field a
 * constructor skips keeps its default, null for the array and 0 for the ints.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 帮助选择事件对象
 * code 区分选择项；strings[0] 为ID，strings[1] 为编码或值，strings[2] 为显示名称；
 * index 为发起选择的行，option 为同一行内的选项
 */
public class MessageEvent {

    private int code;
    private String[] strings;
    private int index;
    private int option;

    public MessageEvent(int code, String[] strings) {
        this.code = code;
        this.strings = strings;
    }

    public MessageEvent(int code, String[] strings, int index) {
        this.code = code;
        this.strings = strings;
        this.index = index;
    }

    /**
     * Takes the array first and the code second, the reverse of the other constructors, so
     * argument order matters at call sites.
     */
    public MessageEvent(String[] strings, int code, int index, int option) {
        this.strings = strings;
        this.code = code;
        this.index = index;
        this.option = option;
    }

    /**
     * strings stays null here, so receivers must check it before indexing.
     */
    public MessageEvent(int code, int index) {
        this.code = code;
        this.index = index;
    }

    public int getCode() {
        return code;
    }

    public String[] getStrings() {
        return strings;
    }

    public int getIndex() {
        return index;
    }

    public int getOption() {
        return option;
    }
}
