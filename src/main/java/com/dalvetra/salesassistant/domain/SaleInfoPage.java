/*
 * Holds one page of a summary report: the total row count, page size, requested page and a list of
 * summary entries. Each entry describes one field's caption, name, sequence number, summary kind
 * and value. The class is marked deprecated, so each use of it draws a compiler deprecation
 * warning. The int paging values default to 0 and the list to null when nothing sets them.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

@Deprecated
public class SaleInfoPage {

    private int totalcount;
    private int pagesize;
    private int requestpage;
    /**
     * Stored and returned as the same list reference; it is null when never set, so callers
     * iterating it must check first.
     */
    private List<ReportSummaryInfoBean> reportSummaryInfo;

    public int getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(int totalcount) {
        this.totalcount = totalcount;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getRequestpage() {
        return requestpage;
    }

    public void setRequestpage(int requestpage) {
        this.requestpage = requestpage;
    }

    public List<ReportSummaryInfoBean> getReportSummaryInfo() {
        return reportSummaryInfo;
    }

    public void setReportSummaryInfo(List<ReportSummaryInfoBean> reportSummaryInfo) {
        this.reportSummaryInfo = reportSummaryInfo;
    }

    /**
     * Static, so entries exist without a SaleInfoPage; each pairs a numeric summaryValue with a
     * text summaryInfo and a format string, none of which this class combines or applies.
     */
    public static class ReportSummaryInfoBean {

        private String fieldDispalyName;
        private String fieldName;
        /**
         * Defaults to 0 when never set, so several entries can carry the same number; nothing here
         * sorts or checks them.
         */
        private int fieldSeqNo;
        private String summaryFieldName;
        private String summaryInfo;
        private String summaryType;
        private double summaryValue;
        private String format;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldDispalyName() {
            return fieldDispalyName;
        }

        public void setFieldDispalyName(String fieldDispalyName) {
            this.fieldDispalyName = fieldDispalyName;
        }

        public String getSummaryType() {
            return summaryType;
        }

        public void setSummaryType(String summaryType) {
            this.summaryType = summaryType;
        }

        public String getSummaryFieldName() {
            return summaryFieldName;
        }

        public void setSummaryFieldName(String summaryFieldName) {
            this.summaryFieldName = summaryFieldName;
        }

        public double getSummaryValue() {
            return summaryValue;
        }

        public void setSummaryValue(double summaryValue) {
            this.summaryValue = summaryValue;
        }

        public int getFieldSeqNo() {
            return fieldSeqNo;
        }

        public void setFieldSeqNo(int fieldSeqNo) {
            this.fieldSeqNo = fieldSeqNo;
        }

        public String getSummaryInfo() {
            return summaryInfo;
        }

        public void setSummaryInfo(String summaryInfo) {
            this.summaryInfo = summaryInfo;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }
}
