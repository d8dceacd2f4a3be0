/*
 * Carries each item's checked state from a multi-choice dialog; the array passed in is stored and
 * returned as is.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 多选对话框选择事件
 */
public class MultiChoiceEvent {

    /** 各项是否选中 */
    private boolean[] checks;

    public MultiChoiceEvent(boolean[] checks) {
        this.checks = checks;
    }

    public boolean[] getChecks() {
        return checks;
    }
}
