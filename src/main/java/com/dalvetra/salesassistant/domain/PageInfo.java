/*
 * Carries paging state for a report request: the total row count, page size and requested page
 * number, plus a list of summary entries. Each summary entry pairs a field name and display name
 * with a double summary value. Page count and offsets are not computed here; the class stores the
 * numbers only.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

public class PageInfo {
    /**
     * Stored as given. With totalcount 45 and pagesize 20 the rows span ceil(45 / 20) = 3 pages,
     * the last holding 5, but no such division happens in this class.
     */
    private int totalcount;

    /**
     * 初始化时赋值，每页几条
     */
    private int pagesize;

    /**
     * 初始化时赋值，第几页
     */
    private int requestpage;

    /**
     * Null until setReportSummaryInfo is called, and that setter stores the list reference without
     * copying it.
     */
    private List<ReportSummaryInfoBean> reportSummaryInfo;

    public List<ReportSummaryInfoBean> getReportSummaryInfo() {
        return reportSummaryInfo;
    }

    public void setReportSummaryInfo(List<ReportSummaryInfoBean> reportSummaryInfo) {
        this.reportSummaryInfo = reportSummaryInfo;
    }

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

    public static class ReportSummaryInfoBean {
        /**
         * fieldDispalyName : 标签的显示名称
         * summaryValue : 汇总值，千万不可以转换成int
         * fieldName:label
         */

        private String fieldDispalyName;
        /**
         * Held as double, so a fractional total such as 12.5 keeps its fraction; casting it to int
         * would truncate it to 12.
         */
        private double summaryValue;
        private String fieldName;

        public String getFieldDispalyName() {
            return fieldDispalyName;
        }

        public void setFieldDispalyName(String fieldDispalyName) {
            this.fieldDispalyName = fieldDispalyName;
        }

        public double getSummaryValue() {
            return summaryValue;
        }

        public void setSummaryValue(double summaryValue) {
            this.summaryValue = summaryValue;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
    }
}
