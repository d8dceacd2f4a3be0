/*
 * Bundles an int code with a HelpOption so both travel together as one event object. The
 * constructor requires both, and setters can replace either afterwards.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 选择帮助事件对象
 */
public class OptionEvent {

    private int code;
    private HelpOption helpOption;

    public OptionEvent(int code, HelpOption helpOption) {
        this.code = code;
        this.helpOption = helpOption;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public HelpOption getHelpOption() {
        return helpOption;
    }

    public void setHelpOption(HelpOption helpOption) {
        this.helpOption = helpOption;
    }
}
