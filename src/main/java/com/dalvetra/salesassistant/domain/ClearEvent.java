/*
 * Wraps a single int tag in an object; it is set at construction and can be read or replaced
 * afterwards.
 */
package com.dalvetra.salesassistant.domain;

public class ClearEvent {
    private int clearTag;

    public ClearEvent(int clearTag) {
        this.clearTag = clearTag;
    }

    public int getClearTag() {
        return clearTag;
    }

    public void setClearTag(int clearTag) {
        this.clearTag = clearTag;
    }
}
