/*
 * Carries the result of a single-choice dialog: the chosen text, its list position and,
 * optionally, the row that opened the dialog.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 单选对话框选择事件
 */
public class ChoiceEvent {

    /** 选中的值 */
    private String value;
    /** 选中的位置 */
    private int position;
    /** 发起选择的行 */
    private int index;

    /**
     * Leaves index at its default 0, so a receiver cannot tell this from a choice made for row 0.
     */
    public ChoiceEvent(String value, int position) {
        this.value = value;
        this.position = position;
    }

    public ChoiceEvent(String value, int position, int index) {
        this.value = value;
        this.position = position;
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public int getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }
}
