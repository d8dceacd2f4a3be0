/*
 * Read-only record of one commission scheme with its id, name, category, start and end dates, and
 * remark.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 佣金方案对象
 */
public class CommissionScheme {

    private String id;
    /** 方案名称 */
    private String name;
    /** 方案类别 */
    private String ccName;
    /** 开始日期 */
    private String dateStart;
    /** 结束日期 */
    private String dateEnd;
    private String remark;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCcName() {
        return ccName;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getRemark() {
        return remark;
    }
}
