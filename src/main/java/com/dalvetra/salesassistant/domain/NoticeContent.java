/*
 * Body of an announcement: its id, HTML content, and a list of attachments, each with a name and a
 * URL.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 公告内容（notice/getNoticeContent）
 */
public class NoticeContent {

    private String id;
    /** HTML 内容 */
    private String content;
    /** 附件 */
    private List<BillAttachmentsBean> billAttachments;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public List<BillAttachmentsBean> getBillAttachments() {
        return billAttachments;
    }

    public static class BillAttachmentsBean {

        private String name;
        /**
         * The URL is kept as a plain string and is not validated here.
         */
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
