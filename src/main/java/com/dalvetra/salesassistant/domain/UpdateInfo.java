/*
 * Version update details: version, download location and description. Unlike the other domain
 * classes here, every field has a setter, so an instance can be filled step by step.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 版本更新信息
 */
public class UpdateInfo {

    /** 版本号 */
    private String version;
    /** 下载地址 */
    private String url;
    /** 更新说明 */
    private String description;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
