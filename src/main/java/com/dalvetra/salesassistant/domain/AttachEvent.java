/*
 * Pairs a list of URIs with an optional bill type as one object that can be passed around.
 */
package com.dalvetra.salesassistant.domain;

import android.net.Uri;

import java.util.List;

public class AttachEvent {
    private String billType;
    private List<Uri> uris;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<Uri> getUris() {
        return uris;
    }

    public void setUris(List<Uri> uris) {
        this.uris = uris;
    }

    public AttachEvent(String billType, List<Uri> uris) {
        this.billType = billType;
        this.uris = uris;
    }

    /**
     * Leaves billType null, so receivers must handle an event without a bill type.
     */
    public AttachEvent(List<Uri> uris){
        this.uris = uris;
    }
}
