/*
 * Company used as an invoicing title, made Serializable so its id, code and name can travel
 * between screens in a Bundle.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 公司对象（company/queryGrid），作为开票抬头在界面间传递
 */
public class Company implements Serializable {

    private String id;
    /** 公司代码 */
    private String gsdm;
    private String name;

    public String getId() {
        return id;
    }

    public String getGsdm() {
        return gsdm;
    }

    public String getName() {
        return name;
    }
}
